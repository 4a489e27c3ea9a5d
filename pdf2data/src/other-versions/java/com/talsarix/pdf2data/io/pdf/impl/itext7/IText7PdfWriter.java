/*
 * Marks recognized results on a PDF with iText 7. Each field gets a closed green text note at the
 * top-right corner of every box it occupies, and every box is outlined in green on its page. Each
 * public entry point follows the same order. It checks annotation permission, opens a reader and
 * writer pair, and adds the notes for each result key. It then draws all rectangles, and closing
 * the document writes the output. IOExceptions are logged by message and rethrown.
 */
package com.talsarix.pdf2data.io.pdf.impl.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.pdf.PdfWriter;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.result.ParsingResult;
import com.talsarix.pdf2data.result.ResultElement;
import com.talsarix.pdf2data.result.ResultTable;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.itextpdf.kernel.color.Color;
import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfNumber;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfTextAnnotation;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements PdfWriter to iText 7 PDF libs
 *
 */
public class IText7PdfWriter extends PdfWriter {
    /**
     * Selects how showRectangles maps result coordinates onto the page: unrotated, or swapped for
     * a page turned by plus or minus a quarter turn.
     */
    private static final int ROTATED_0 = 1000;
    private static final int ROTATED_PLUS_PI2 = 1001;
    private static final int ROTATED_MINUS_PI2 = 1002;
    private static final Logger logger = LoggerFactory.getLogger(IText7PdfWriter.class);

    @Override
    public void writeResultsToPDF(String src, String dest, Map<String, List<List<TPIGroup>>> results) throws IOException {
        try {
            // Closing the document in try-with-resources is what writes the annotated PDF to dest.
            // An IOException thrown while closing is also caught, logged and rethrown below.
            try (PdfDocument pdfDocument = getPdfDocument(src, dest)) {
                writeResults(results, pdfDocument);
                logger.info("Recognized data was written to {}", dest);
            }
        } catch (IOException e) {
            logger.error("Can not open a file: {}", e.getMessage());
            throw e;
        }
    }

    @Override
    public void writeResultsToPDF(InputStream inputStream, OutputStream outputStream, Map<String, List<List<TPIGroup>>> results) throws IOException {
        try {
            try (PdfDocument pdfDocument = getPdfDocument(inputStream, outputStream)) {
                writeResults(results, pdfDocument);
                logger.info("Recognized data was written to output stream.");
            }
        } catch (IOException e) {
            logger.error("Can not open a file: {}", e.getMessage());
            throw e;
        }
    }

    @Override
    public void writeResultsToPDF(String src, String dest, ParsingResult result) throws IOException {
        try {
            try (PdfDocument pdfDocument = getPdfDocument(src, dest)) {
                writeResults(result, pdfDocument);
                logger.info("Recognized data was written to {}", dest);
            }
        } catch (IOException e) {
            logger.error("Can not open a file: {}", e.getMessage());
            throw e;
        }
    }

    @Override
    public void writeResultsToPDF(InputStream inputStream, OutputStream outputStream, ParsingResult result) throws IOException {
        try {
            try (PdfDocument pdfDocument = getPdfDocument(inputStream, outputStream)) {
                writeResults(result, pdfDocument);
                logger.info("Recognized data was written to output stream.");
            }
        } catch (IOException e) {
            logger.error("Can not open a file: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * All annotations for every key are added first. The per-page rectangles are built from the
     * whole map afterwards and drawn in a single pass.
     */
    private void writeResults(Map<String, List<List<TPIGroup>>> results, PdfDocument pdfDocument) {
        for (String key : results.keySet()) {
            writeAnnotations(key, results.get(key), pdfDocument);
        }
        drawRectangles(getAnswersRectangles(results), pdfDocument);
    }

    private void writeResults(ParsingResult result, PdfDocument pdfDocument) {
        Map<String, List<List<ResultElement>>> results = result.getAllResults();
        for (String key : results.keySet()) {
            writeAnnotations(results.get(key), key, pdfDocument);
        }
        drawRectangles(getAnswersRectangles(result), pdfDocument);
    }

    /**
     * Annotation permission is checked on a DocumentSource for the path before iText opens it for
     * reading and writing.
     */
    private PdfDocument getPdfDocument(String src, String dest) throws IOException {
        new IText7PermissionProcessor().checkForAnnotations(new DocumentSource(src));
        return new PdfDocument(new PdfReader(src), new com.itextpdf.kernel.pdf.PdfWriter(dest));
    }

    private PdfDocument getPdfDocument(InputStream inputStream, OutputStream outputStream) throws IOException {
            // The input stream is wrapped in a DocumentSource. That source serves both the
            // permission check and the reader, which reads from the source's getBytes().
            DocumentSource source = new DocumentSource(inputStream);
            new IText7PermissionProcessor().checkForAnnotations(source);
            PdfReader reader = new PdfReader(new ByteArrayInputStream(source.getBytes()));
            PdfDocument pdfDocument = new PdfDocument(reader, new com.itextpdf.kernel.pdf.PdfWriter(outputStream));
        return pdfDocument;
    }

    /**
     * Unlike the TPIGroup overload, a non-table element takes its page from its position in the
     * outer list, so index 0 means page 1. Table elements use their own one-based page keys.
     */
    private void writeAnnotations(List<List<ResultElement>> results, String key, PdfDocument document) {
        for (int page = 0; page < results.size(); page++) {
            for (ResultElement group : results.get(page)) {
                if(group instanceof ResultTable){
                    for (Map.Entry<Integer, Rectangle> entry : ((ResultTable)group).getBboxes().entrySet()) {
                        writeAnnotation(key, document, entry.getKey(), entry.getValue(), group.toString());
                    }
                }
                else {
                    writeAnnotation(key, document, page + 1, group.getBbox(), group.toString());
                }
            }
        }
    }

    private void writeAnnotations(String key, List<List<TPIGroup>> results, PdfDocument document) {
        for (int page = 0; page < results.size(); page++) {
            for (TPIGroup group : results.get(page)) {
                if(group instanceof TPITable){
                    for (Map.Entry<Integer, Rectangle> entry : ((TPITable)group).getBboxes().entrySet()) {
                        writeAnnotation(key, document, entry.getKey(), entry.getValue(), group.toString());
                    }
                }
                else {
                    // A TPIGroup carries its own page number, so its outer list position is not
                    // used here.
                    writeAnnotation(key, document, group.getPage(), group.getBbox(), group.toString());
                }
            }
        }
    }

    private void writeAnnotation(String key, PdfDocument document, int page, Rectangle rect, String content) {
        // The note is a 10 by 10 square anchored at the box's top-right corner. A box at x 100, y
        // 200 with width 50 and height 20 puts it at (150, 220). The result key becomes its title
        // and the element's toString its contents.
        PdfAnnotation annotation = new PdfTextAnnotation(new com.itextpdf.kernel.geom.Rectangle((float) (rect.getX() + rect.getWidth()), (float) (rect.getY()
                + rect.getHeight()), 10F, 10F))
                .setIconName(new PdfName("Check"))
                .setContents(content)
                .setOpen(false)
                .setColor(Color.GREEN)
                .setTitle(new PdfString(key));
        // A page number outside 1 to the document's page count makes getPage fail.
        document.getPage(page).addAnnotation(annotation);
    }

    private void drawRectangles(List<List<Rectangle>> areas, PdfDocument document) {
       // Every page gets a canvas with a green stroke whether or not it has boxes. An empty areas
       // list skips drawing entirely. Otherwise areas needs one list per page, since page i reads
       // areas.get(i - 1).
       for (int i = 1; i <= document.getNumberOfPages(); i++) {
           // The page width and height only matter to the rotated cases of showRectangles. Each is
           // read from a normalized copy of the media box.
           double pageSizeX = getPageSize(document.getPage(i)).getWidth();
           double pageSizeY = getPageSize(document.getPage(i)).getHeight();
           PdfCanvas canvas = new PdfCanvas(document.getPage(i));
           canvas.setStrokeColor(Color.GREEN);
           if (!areas.isEmpty() && !areas.get(i - 1).isEmpty()) {
                // Boxes are always drawn with ROTATED_0, so they are stroked at their stored
                // coordinates.
                showRectangles(areas.get(i-1), canvas, ROTATED_0, pageSizeX, pageSizeY);
           }
       }
    }

    /**
     * Each rectangle is stroked separately. An unknown showingConstant matches no case and draws
     * nothing.
     */
    private void showRectangles(Collection<Rectangle> collection, PdfCanvas canvas, int showingConstant, double pageSizeX, double pageSizeY) {

        Rectangle curRect;
        switch (showingConstant) {
            case ROTATED_0:
                for (Rectangle collectionRectangle : collection) {
                    curRect = collectionRectangle;
                    canvas.rectangle(curRect.getX(), curRect.getY(), curRect.getWidth(), curRect.getHeight());
                    canvas.stroke();
                }
                break;
            case ROTATED_PLUS_PI2:
                for (Rectangle collectionRectangle : collection) {
                    curRect = collectionRectangle;
                    // For a plus quarter turn, x and y swap, and so do width and height. The new y
                    // is measured down from the page height. On an 800-high page, x 100, y 50, w
                    // 200, h 30 becomes (50, 500, 30, 200).
                    canvas.rectangle(curRect.getY(), pageSizeY - curRect.getX() - curRect.getWidth(), curRect.getHeight(), curRect.getWidth());
                    canvas.stroke();
                }
                break;
            case ROTATED_MINUS_PI2:
                for (Rectangle collectionRectangle : collection) {
                    curRect = collectionRectangle;
                    // For a minus quarter turn, the new x is measured in from the page width. On a
                    // 600-wide page, x 100, y 50, w 200, h 30 becomes (520, 100, 30, 200).
                    canvas.rectangle(pageSizeX - curRect.getY() - curRect.getHeight(), curRect.getX(), curRect.getHeight(), curRect.getWidth());
                    canvas.stroke();
                }
                break;
        }
    }

    /**
     * Turns the media box into a rectangle whose origin is the lower-left corner, using the
     * smaller coordinates. Width and height are absolute differences, so corners given in either
     * order give the same size.
     */
    private com.itextpdf.kernel.geom.Rectangle getPageSize(PdfPage page) {
        com.itextpdf.kernel.geom.Rectangle rect = page.getMediaBox();
        PdfArray box = new PdfArray(new float[] {rect.getX(), rect.getY(), rect.getX()+rect.getWidth(), rect.getY()+rect.getHeight()});
        PdfNumber llx = box.getAsNumber(0);
        PdfNumber lly = box.getAsNumber(1);
        PdfNumber urx = box.getAsNumber(2);
        PdfNumber ury = box.getAsNumber(3);

        // When any of the four corner numbers is missing, an IllegalArgumentException naming
        // MediaBox is thrown in place of a size.
        if (llx != null && lly != null && urx != null && ury != null) {
            return new com.itextpdf.kernel.geom.Rectangle(Math.min(llx.floatValue(), urx.floatValue()),
                    Math.min(lly.floatValue(), ury.floatValue()),
                    Math.abs(urx.floatValue() - llx.floatValue()),
                    Math.abs(ury.floatValue() - lly.floatValue()));
        } else {
            throw new IllegalArgumentException("MediaBox");
        }
    }
}
