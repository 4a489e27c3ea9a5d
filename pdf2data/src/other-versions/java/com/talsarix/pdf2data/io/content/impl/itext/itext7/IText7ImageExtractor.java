/*
 * Extracts the images drawn on selected pages of a PDF into the inherited per-page `images` list,
 * using iText7 content-stream parsing. The constructor opens the document, checks extraction
 * permission and runs `init`. `init` walks the template's page ranges and, for each page whose
 * slot is still empty, runs a fresh `MyIEventListener` through a `CustomPdfCanvasProcessor`. The
 * listener turns each image render event into an `Image` whose box, angle and rendering flag come
 * from the image's transformation matrix. It keeps only images that are visible and overlap the
 * page crop box.
 */
package com.talsarix.pdf2data.io.content.impl.itext.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.content.ImageExtractor;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.structure.Image;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.talsarix.pdf2data.util.PageProperties;
import com.talsarix.pdf2data.util.Pair;
import com.itextpdf.kernel.geom.Matrix;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.canvas.parser.EventType;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;
import com.itextpdf.kernel.pdf.canvas.parser.data.ImageRenderInfo;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IEventListener;
import com.itextpdf.kernel.pdf.colorspace.PdfColorSpace;
import com.itextpdf.kernel.pdf.colorspace.PdfSpecialCs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ImageExtractor} implementation based on iText7.
 */
public class IText7ImageExtractor extends ImageExtractor {

    private static final Logger logger = LoggerFactory.getLogger(IText7ImageExtractor.class);

    /**
     * The `PdfDocument` is closed by try-with-resources when this block ends, so all parsing must
     * finish inside it; an `IOException` from opening or parsing is logged and rethrown unchanged.
     */
    public IText7ImageExtractor(DocumentSource source, Template template) throws IOException,
            DocumentExtractionDeniedException {

        try (PdfDocument pdfDocument = getPdfDocument(source)) {
            new IText7PermissionProcessor().checkForExtraction(pdfDocument);
            init(pdfDocument, template);
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * In-memory sources are read from their bytes, file sources by their file name.
     */
    private PdfDocument getPdfDocument(DocumentSource source) throws IOException {
        if (!source.isFile()) {
            return new PdfDocument(new PdfReader(new ByteArrayInputStream(source.getBytes())));
        } else {
            return new PdfDocument(new PdfReader(source.getFileName()));
        }
    }

    /**
     * Slot i-1 of `images` holds the images of page i; every page first gets an empty list, so
     * pages outside the template ranges stay empty rather than missing.
     */
    private void init(PdfDocument pdfDocument, Template template) {
        int numberOfPages = pdfDocument.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            images.add(new ArrayList<>());
        }

        // Each `int[]` is a range spec resolved by `ArithmeticUtil.getPages` into first and last
        // 1-based pages; empty specs are skipped, and so are ranges that run past the page count
        // or are inverted, rather than being clamped.
        List<int[]> list = template.getPages();
        for (int[] pages : list) {
            if (pages.length == 0) {
                continue;
            }
            Pair<Integer, Integer> pageIndexes = ArithmeticUtil.getPages(pages, numberOfPages);
            int firstPage = pageIndexes.getKey();
            int lastPage = pageIndexes.getValue();
            if (firstPage > numberOfPages || lastPage > numberOfPages || firstPage > lastPage) {
                continue;
            }

            for (int i = firstPage; i <= lastPage; i++) {
                // A page covered by several ranges is parsed only once, since its slot is no
                // longer empty after the first pass; a page that yielded no images stays empty and
                // is parsed again if another range covers it.
                if (images.get(i - 1).isEmpty()) {
                    IEventListener listener = new MyIEventListener(i);
                    PdfCanvasProcessor processor = new CustomPdfCanvasProcessor(listener);
                    processor.processPageContent(pdfDocument.getPage(i));
                    images.set(i - 1, ((MyIEventListener) listener).getImages());
                }
            }
        }
    }

    /**
     * Collects the images of one page; a new instance per page keeps the list and crop box from
     * mixing pages.
     */
    private class MyIEventListener implements IEventListener {

        List<TPIGroup> images = new ArrayList<>();
        Rectangle cropbox;
        int page;

        MyIEventListener(int page) {
            // Crop boxes are looked up by zero-based page index; without one, a rectangle spanning
            // the whole double range is used, so the overlap test passes for any finite box.
            cropbox = PageProperties.getInstance().getCropbox(page - 1);
            if (cropbox == null) {
                cropbox = new Rectangle(-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            }
            this.page = page;
        }

        /**
         * Only `RENDER_IMAGE` is handled; any other event type falls through the switch with no
         * effect.
         */
        public void eventOccurred(IEventData data, EventType type) {

            switch (type) {
                case RENDER_IMAGE:
                    ImageRenderInfo renderInfo = (ImageRenderInfo) data;
                    Matrix imageCtm = renderInfo.getImageCtm();

                    Rectangle bbox;
                    // The unit box extends downward, with height -1, when matrix entry 0 is
                    // positive and entry 4 negative, and upward otherwise.
                    if (imageCtm.get(0) > 0 && imageCtm.get(4) < 0) {
                        bbox = new Rectangle(0, 0, 1, -1);
                    } else {
                        bbox = new Rectangle(0, 0, 1, 1);
                    }
                    Image image = new Image(renderInfo.getImage().getImageBytes(), bbox);

                    // Images with a soft mask, a mask or an Indexed color space are flagged as
                    // needing rendering, and only these are given their page number.
                    PdfStream imageObject = (PdfStream) renderInfo.getImage().getPdfObject();
                    boolean hasSoftMask = imageObject.containsKey(PdfName.SMask);
                    boolean hasMask = imageObject.containsKey(PdfName.Mask);
                    boolean hasSpecificColorSpace = false;
                    if (imageObject.containsKey(PdfName.ColorSpace)) {
                        PdfColorSpace colorSpace = PdfColorSpace.makeColorSpace(imageObject.get(PdfName.ColorSpace));
                        hasSpecificColorSpace = colorSpace instanceof PdfSpecialCs.Indexed;
                    }
                    boolean needRendering = hasSoftMask || hasMask || hasSpecificColorSpace;
                    if (needRendering) {
                        image.needRendering(true);
                        image.setPage(page);
                    }

                    // Entry 0 being zero means a quarter turn: π/2 when entry 3 is negative, 3π/2
                    // otherwise. Opposite signs of entries 0 and 4 set inverted Y only when entry
                    // 4 is negative. Entries 0 and 4 both negative give π. With both positive no
                    // angle is set.
                    if (imageCtm.get(0) == 0) {
                        if (imageCtm.get(3) < 0) { // 1, 2
                            image.setAngle(Math.PI / 2);
                        } else { // 3, 4
                            image.setAngle(3 * Math.PI / 2);
                        }
                    } else {
                        if (imageCtm.get(0) * imageCtm.get(4) < 0) { // 2, 3
                            if (imageCtm.get(4) < 0) { // 2
                                image.setInvertY();
                            }
                        } else {
                            if (imageCtm.get(0) < 0) {
                                image.setAngle(Math.PI);
                            }
                        }
                    }

                    // The box is rotated by the chosen angle, scaled to the drawn size and moved
                    // by the matrix translation; for a=200, b=0, c=0, d=100, e=50, f=70 the box
                    // (0,0,1,1) is scaled by 200 and 100 and moved by (50,70).
                    bbox.rotate(image.getAngle());
                    bbox.scale(getWidth(imageCtm), getHeight(imageCtm));
                    bbox.move(imageCtm.get(Matrix.I31), imageCtm.get(Matrix.I32));

                    // Invisible images and those wholly outside the crop box are dropped; kept
                    // boxes are normalized before the image is stored.
                    if (bbox.isVisible() && cropbox.overlaps(bbox)) {
                        bbox.normalize();
                        images.add(image);
                    }

                    break;
            }
        }

        /**
         * Returning null makes iText deliver every event type, so the switch in `eventOccurred`
         * does the filtering.
         */
        public Set<EventType> getSupportedEvents() {
            return null;
        }

        List<TPIGroup> getImages() {
            return images;
        }

        /**
         * Width is the length of the (I11, I21) pair and height that of (I12, I22), so a rotated
         * image still gets its drawn size; for a=0, b=100, c=-200, d=0 the width is 200 and the
         * height 100.
         */
        private double getWidth(Matrix m) {
            return Math.sqrt(Math.pow(m.get(Matrix.I11), 2) + Math.pow(m.get(Matrix.I21), 2));
        }

        private double getHeight(Matrix m) {
            return Math.sqrt(Math.pow(m.get(Matrix.I12), 2) + Math.pow(m.get(Matrix.I22), 2));
        }

    }

}
