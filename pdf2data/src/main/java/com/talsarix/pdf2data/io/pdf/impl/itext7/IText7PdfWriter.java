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
import com.itextpdf.kernel.colors.ColorConstants;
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
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for writing results in output PDF.
 */
public class IText7PdfWriter extends PdfWriter {
    /**
     * Selectors for showRectangles; their values only need to be distinct. Any other value draws
     * nothing, as the switch has no default.
     */
    private static final int ROTATED_0 = 1000;
    private static final int ROTATED_PLUS_PI2 = 1001;
    private static final int ROTATED_MINUS_PI2 = 1002;

    private static final Logger logger = LoggerFactory.getLogger(IText7PdfWriter.class);

    /**
     * Writes recognized data to the source document.
     *
     * @param input   source document
     * @param output  full names of the output document
     * @param results recognized data by documentType->pages->elements
     */
    @Override
    public void writeResultsToPDF(DocumentSource input, String output, Map<String, List<List<TPIGroup>>> results)
            throws IOException {
        writeResults(input, output, results);
    }

    /**
     * Writes recognized data to the source document.
     *
     * @param input   source document
     * @param output  the output stream the result pdf will be written to
     * @param results recognized data by documentType->pages->elements
     */
    @Override
    public void writeResultsToPDF(DocumentSource input, OutputStream output, Map<String, List<List<TPIGroup>>> results)
            throws IOException {
        writeResults(input, output, results);
    }

    /**
     * Writes recognized data to the source document.
     *
     * @param input  source document
     * @param output full names of the output document
     * @param result recognized data by documentType->pages->data fields
     */
    @Override
    public void writeResultsToPDF(DocumentSource input, String output, ParsingResult result) throws IOException {
        writeResults(input, output, result);
    }

    /**
     * Writes recognized data to the source document.
     *
     * @param input  source document
     * @param output the output stream the result pdf will be written to
     * @param result recognized data by documentType -> pages -> data fields
     */
    @Override
    public void writeResultsToPDF(DocumentSource input, OutputStream output, ParsingResult result) throws IOException {
        writeResults(input, output, result);
    }

    /**
     * Writes recognized data to the source document.
     *
     * @param input   source document
     * @param output  full name of the output document (String) OR output stream the
     *                result pdf will be written to (OutputStream)
     * @param results recognized data by documentType -> pages -> table + data
     *                fields(ParsingResult)
     */
    private void writeResults(DocumentSource input, Object output, Object results) throws IOException {
        new IText7PermissionProcessor().checkForAnnotations(input);

        // IOException is logged and rethrown. The document, and with it the output, is written
        // when this try closes it.
        try (PdfDocument pdfDocument = getPdfDocument(input, output)) {
            writeResults(results, pdfDocument);
            logger.info("Recognized data was written to {}", output);
        } catch (IOException exception) {
            logger.error("Can not open a file: {}", exception.getMessage());
            throw exception;
        }
    }

    /**
     * A String output is taken as a file name; anything else is cast to OutputStream. Opening with
     * both a reader and a writer keeps the original content and adds the results to it.
     */
    private PdfDocument getPdfDocument(DocumentSource input, Object output) throws IOException {
        PdfReader reader = getPdfReader(input);
        try {
            return output instanceof String
                    ? new PdfDocument(reader, new com.itextpdf.kernel.pdf.PdfWriter((String) output))
                    : new PdfDocument(reader, new com.itextpdf.kernel.pdf.PdfWriter((OutputStream) output));
        } catch (IOException | RuntimeException exception) {
            try {
                reader.close();
            } catch (IOException closeException) {
                exception.addSuppressed(closeException);
            }
            throw exception;
        }
    }

    /**
     * A source without bytes is read from its file name, otherwise from its bytes in memory.
     */
    private PdfReader getPdfReader(DocumentSource input) throws IOException {
        new IText7PermissionProcessor().checkForAnnotations(input);

        if (input.withoutBytes()) {
            return new PdfReader(input.getFileName());
        } else {
            return new PdfReader(new ByteArrayInputStream(input.getBytes()));
        }
    }

    /**
     * Any object that is not a Map is cast to ParsingResult.
     */
    private void writeResults(Object results, PdfDocument pdfDocument) {
        if (results instanceof Map) {
            writeResults((Map<String, List<List<TPIGroup>>>) results, pdfDocument);
        } else {
            writeResults((ParsingResult) results, pdfDocument);
        }
    }

    /**
     * Annotations are written for every document type first, then all answer rectangles in one
     * pass over the pages.
     */
    private void writeResults(Map<String, List<List<TPIGroup>>> results, PdfDocument pdfDocument) {
        for (String key: results.keySet()) {
            writeAnnotations(key, results.get(key), pdfDocument);
        }

        // draw rectangles
        drawRectangles(getAnswersRectangles(results), pdfDocument);
    }

    private void writeResults(ParsingResult parsingResult, PdfDocument pdfDocument) {
        // write comments in output document for each data field
        Map<String, List<List<ResultElement>>> results = parsingResult.getAllResults();
        for (String key: results.keySet()) {
            writeAnnotations(results.get(key), key, pdfDocument);
        }
        // draw rectangles for each data field
        drawRectangles(getAnswersRectangles(parsingResult), pdfDocument);
    }

    /**
     * Writes data field, recognized in the processing document like its
     * annotations in the output document.
     *
     * @param results     fields of a filling form on each page
     * @param key         document type
     * @param pdfDocument output document
     */
    private void writeAnnotations(List<List<ResultElement>> results, String key, PdfDocument pdfDocument) {
        if (results != null) {
            // The list index is the zero-based page, so index i goes to page i + 1. A table
            // carries bboxes keyed by page number, so a table spanning pages gets one note per
            // page. A null list writes nothing.
            for (int i = 0; i < results.size(); i++) {
                List<ResultElement> pageResults = results.get(i);
                for (ResultElement element : pageResults) {
                    if (element instanceof ResultTable) {
                        for (Map.Entry<Integer, Rectangle> bbox : ((ResultTable) element).getBboxes().entrySet()) {
                            writeAnnotation(key, pdfDocument, bbox.getKey(), bbox.getValue(), element.toString());
                        }
                    } else {
                        writeAnnotation(key, pdfDocument, i + 1, element.getBbox(), element.toString());
                    }
                }
            }
        }
    }

    /**
     * Writes data field, recognized in the processing document like its
     * annotations in the output document.
     *
     * @param results     fields of a filling form on each page
     * @param key         document type
     * @param pdfDocument output document
     */
    private void writeAnnotations(String key, List<List<TPIGroup>> results, PdfDocument pdfDocument) {
        if (results != null) {
            // Unlike the ResultElement variant, a plain group's page comes from getPage, not from
            // the list index; tables still use their per-page bboxes.
            for (int i = 0; i < results.size(); i++) {
                List<TPIGroup> pageResults = results.get(i);
                for (TPIGroup element : pageResults) {
                    if (element instanceof TPITable) {
                        for (Map.Entry<Integer, Rectangle> bbox : ((TPITable) element).getBboxes().entrySet()) {
                            writeAnnotation(key, pdfDocument, bbox.getKey(), bbox.getValue(), element.toString());
                        }
                    } else {
                        writeAnnotation(key, pdfDocument, element.getPage(), element.getBbox(), element.toString());
                    }
                }
            }
        }
    }

    /**
     * The note is a closed green "Check" icon, 10 by 10, whose lower-left corner sits on the
     * bbox's upper-right corner: a bbox at (100, 200) sized 50x20 puts it at (150, 220). Its title
     * is the document type key. A page that throws NullPointerException on opening is skipped with
     * a warning.
     */
    private void writeAnnotation(String annotationTitle, PdfDocument pdfDocument,
                                 int page, Rectangle bbox, String annotationContent) {
        PdfPage pdfPage;
        try {
            pdfPage = pdfDocument.getPage(page);
        } catch (NullPointerException catched) {
            logger.warn("Couldn't open page #" + page);
            return;
        }

        PdfAnnotation annotation = new PdfTextAnnotation(new com.itextpdf.kernel.geom.Rectangle(
                (float) (bbox.getX() + bbox.getWidth()),
                (float) (bbox.getY() + bbox.getHeight()), 10, 10))
                .setIconName(new PdfName("Check"))
                .setOpen(false)
                .setContents(annotationContent)
                .setColor(ColorConstants.GREEN)
                .setTitle(new PdfString(annotationTitle));

        pdfPage.addAnnotation(annotation);
    }

    /**
     * Draws green rectangle around this data fields(answers of a filling form).
     */
    private void drawRectangles(List<List<Rectangle>> answersRectangles, PdfDocument pdfDocument) {
        // answersRectangles is indexed by page - 1, so it must be empty or hold an entry for every
        // page; a shorter non-empty list throws IndexOutOfBoundsException.
        int pageCount = pdfDocument.getNumberOfPages();
        for (int i = 1; i <= pageCount; i++) {
            PdfPage pdfPage;
            try {
                pdfPage = pdfDocument.getPage(i);
            } catch (NullPointerException catched) {
                logger.warn("Cound't read page #" + i);
                continue;
            }

            double pageSizeX = getPageSize(pdfPage).getWidth();
            double pageSizeY = getPageSize(pdfPage).getHeight();

            // Each page gets its own canvas, so the stroke colour is set again per page.
            // Rectangles are always drawn with ROTATED_0, exactly as given.
            PdfCanvas canvas = new PdfCanvas(pdfPage);
            canvas.setStrokeColor(ColorConstants.GREEN);
            if (!answersRectangles.isEmpty() && !answersRectangles.get(i - 1).isEmpty()) {
                showRectangles(answersRectangles.get(i - 1), canvas, ROTATED_0, pageSizeX, pageSizeY);
            }
        }
    }

    /**
     * Each rectangle is stroked on its own. ROTATED_PLUS_PI2 turns (x, y, w, h) into (y, pageSizeY
     * - x - w, h, w): with pageSizeY 792, (100, 50, 200, 30) becomes (50, 492, 30, 200).
     * ROTATED_MINUS_PI2 gives (pageSizeX - y - h, x, h, w): with pageSizeX 612 that is (532, 100,
     * 30, 200).
     */
    private void showRectangles(Collection<Rectangle> rectangles, PdfCanvas canvas,
                                int showingConstant, double pageSizeX, double pageSizeY) {
        Rectangle curRect;
        switch (showingConstant) {
            case ROTATED_0:
                for (Iterator<Rectangle> rectangle = rectangles.iterator(); rectangle.hasNext(); ) {
                    curRect = rectangle.next();
                    canvas.rectangle(curRect.getX(), curRect.getY(), curRect.getWidth(), curRect.getHeight());
                    canvas.stroke();
                }
                break;
            case ROTATED_PLUS_PI2:
                for (Iterator<Rectangle> rectangle = rectangles.iterator(); rectangle.hasNext(); ) {
                    curRect = rectangle.next();
                    canvas.rectangle(curRect.getY(), pageSizeY - curRect.getX() - curRect.getWidth(),
                            curRect.getHeight(), curRect.getWidth());
                    canvas.stroke();
                }
                break;
            case ROTATED_MINUS_PI2:
                for (Iterator<Rectangle> rectangle = rectangles.iterator(); rectangle.hasNext(); ) {
                    curRect = rectangle.next();
                    canvas.rectangle(pageSizeX - curRect.getY() - curRect.getHeight(), curRect.getX(),
                            curRect.getHeight(), curRect.getWidth());
                    canvas.stroke();
                }
                break;
        }
    }

    /**
     * Returns the MediaBox with its corners sorted, so width and height are never negative:
     * corners (612, 0) and (0, 792) give x 0, y 0, width 612, height 792.
     */
    private com.itextpdf.kernel.geom.Rectangle getPageSize(final PdfPage pdfPage) {
        final com.itextpdf.kernel.geom.Rectangle rect = pdfPage.getMediaBox();

        final PdfArray box = new PdfArray(new float[]{rect.getX(), rect.getY(),
                rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()});
        final PdfNumber llx = box.getAsNumber(0);
        final PdfNumber lly = box.getAsNumber(1);
        final PdfNumber urx = box.getAsNumber(2);
        final PdfNumber ury = box.getAsNumber(3);

        if (llx == null || lly == null || urx == null || ury == null) {
            throw new IllegalArgumentException("MediaBox");
        }

        return new com.itextpdf.kernel.geom.Rectangle(
                Math.min(llx.floatValue(), urx.floatValue()),
                Math.min(lly.floatValue(), ury.floatValue()),
                Math.abs(urx.floatValue() - llx.floatValue()),
                Math.abs(ury.floatValue() - lly.floatValue()));
    }
}
