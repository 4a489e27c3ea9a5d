/*
 * Rewrites a document's bytes through iText, either stripping page annotations (and optionally
 * images) or folding each page's rotation into its content so the page reads upright with rotation
 * 0. Both paths open the source into an in-memory stream and let the document close, so the stream
 * holds the full output, before they replace the source bytes. For rotation, rotateBox swaps the
 * page box sizes, applyRotation prepends one matrix per 90-degree step, and rotateDataFieldPoint
 * applies the same mapping to annotation rectangles so they stay over the same content.
 */
package com.talsarix.pdf2data.io.pdf.impl.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.pdf.PdfPreprocessor;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.util.impl.itext7.IText7DocumentHelper;
import com.itextpdf.kernel.crypto.BadPasswordException;
import com.itextpdf.kernel.geom.AffineTransform;
import com.itextpdf.kernel.geom.Point;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7PdfPreprocessor implements PdfPreprocessor {
    private static Logger logger = LoggerFactory.getLogger(IText7PdfPreprocessor.class);

    /**
     * Removes all annotations in the document.
     *
     * @param source the document to process
     */
    @Override
    public void removeAnnotations(DocumentSource source) {
        remove(source, true, false);
    }

    /**
     * Removes all annotations and images in the document.
     *
     * @param source the document to process
     */
    @Override
    public void removeAnnotationsAndImages(DocumentSource source) {
        remove(source, true, true);
    }

    /**
     * Rotate document's pages into "up-right" state.
     *
     * @param source the document to process
     */
    @Override
    public void rotate(DocumentSource source) {
        // Annotation rectangles are left where they are, so on rotated pages they no longer sit
        // over the content they marked.
        rotate(source, false);
    }

    /**
     * Rotate document's pages into "up-right" state.
     *
     * @param source the document to process
     */
    @Override
    public void rotate(DocumentSource source, boolean rotateAnnotations) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            boolean rotate = false;

            // The document writes into baos, which is read only after this try block has closed
            // the document and flushed the output.
            try (PdfDocument pdfDocument = IText7DocumentHelper.getPdfDocument(source, baos)) {
                new IText7PermissionProcessor().checkForAnnotations(pdfDocument);

                int pageCount = pdfDocument.getNumberOfPages();
                for (int i = 1; i <= pageCount; i++) {
                    PdfPage pdfPage = pdfDocument.getPage(i);
                    int rotation = pdfPage.getRotation();

                    // Each box is resized before the media box is read back below, so the matrix
                    // offset uses the swapped size.
                    rotateBox(pdfPage, PdfName.MediaBox, pdfPage.getMediaBox(), rotation);
                    rotateBox(pdfPage, PdfName.CropBox, pdfPage.getCropBox(), rotation);
                    rotateBox(pdfPage, PdfName.BleedBox, pdfPage.getBleedBox(), rotation);
                    rotateBox(pdfPage, PdfName.TrimBox, pdfPage.getTrimBox(), rotation);
                    rotateBox(pdfPage, PdfName.ArtBox, pdfPage.getArtBox(), rotation);

                    Rectangle rotatedMediaBox = pdfPage.getMediaBox();

                    // The new stream goes before the existing content, so the matrix applies to
                    // everything the page already draws.
                    PdfStream stream = pdfPage.newContentStreamBefore();
                    PdfCanvas canvas = new PdfCanvas(stream, pdfPage.getResources(), pdfDocument);
                    if (applyRotation(rotation, canvas, rotatedMediaBox)) {
                        // Rotation is cleared because the turn is now part of the content; leaving
                        // it set would turn the page a second time.
                        pdfPage.setRotation(0);
                        rotate = true;
                    }

                    if (rotateAnnotations) {
                        rotateAnnotations(pdfPage, rotatedMediaBox, rotation);
                    }
                }
            } catch (NullPointerException | BadPasswordException catched) {
                logger.warn("Couldn't rotate a document, incorrect recognition is possible.");
            }

            // Bytes are replaced only when some page had a nonzero rotation; a document that is
            // already upright keeps its original bytes.
            if (rotate) {
                source.setBytes(baos.toByteArray());
            }
        } catch (IOException exception) {
            logger.error(exception.getMessage());
        }
    }

    /**
     * Changes the passed rectangle in place and writes it back only when the key is in the page's
     * own dictionary. Each 90-degree step swaps width and height, so 90 and 270 swap, 180 leaves
     * the size as it was, and x and y never move; a 612x792 box at 270 ends as 792x612.
     */
    private void rotateBox(PdfPage pdfPage, PdfName boxName, Rectangle rectangle, int rotation) {
        if (pdfPage.getPdfObject().get(boxName) != null) {
            int curRot = rotation;
            while (curRot > 0) {
                double tmpHeight = rectangle.getHeight();
                rectangle.setHeight(rectangle.getWidth());
                rectangle.setWidth((float) tmpHeight);
                curRot -= 90;
            }
            pdfPage.getPdfObject().put(boxName, new PdfArray(rectangle));
        }
    }

    private void rotateAnnotations(PdfPage pdfPage, Rectangle rotatedMediaBox, int rotation) {
        // Annotation rectangles are read as lower-left and upper-right corners and both are
        // mapped. Min and max rebuild the rectangle because the turn swaps the corners: at 90 on a
        // box now 792x612, (10,20)-(110,70) maps to (20,602) and (70,502), stored as
        // [20,502,70,602].
        if (rotation > 0) {
            for (PdfAnnotation pdfAnnotation : pdfPage.getAnnotations()) {
                List<Double> borders = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    borders.add(pdfAnnotation.getRectangle().getAsNumber(i).doubleValue());
                }

                Point lb = new Point(borders.get(0), borders.get(1));
                Point rt = new Point(borders.get(2), borders.get(3));

                Point newLB = rotateDataFieldPoint(lb, rotation, rotatedMediaBox.getWidth(), rotatedMediaBox.getHeight());
                Point newRT = rotateDataFieldPoint(rt, rotation, rotatedMediaBox.getWidth(), rotatedMediaBox.getHeight());

                pdfAnnotation.setRectangle(new PdfArray(new double[]{Math.min(newLB.getX(), newRT.getX()),
                        Math.min(newLB.getY(), newRT.getY()),
                        Math.max(newLB.getX(), newRT.getX()),
                        Math.max(newLB.getY(), newRT.getY())}));
            }
        }
    }

    /**
     * Maps (x, y) to (y, offset - x) once per 90 degrees, the same steps applyRotation writes into
     * the content, applied last-written first with the offset taking height and width in turn. For
     * a 612x792 page at 90 the swapped box has height 612, so (0, 0) goes to (0, 612).
     */
    private Point rotateDataFieldPoint(Point point, int rotation, double width, double height) {
        Point newPoint = new Point(point);
        AffineTransform transform;

       // Counts 90-degree steps rounding up, so a rotation of 100 gives two steps, the same count
       // as rotateBox and applyRotation.
       int steps = 0;
       int curRot = rotation;
       while (curRot > 0) {
           steps++;
           curRot -= 90;
       }
       while (steps > 0) {
           transform = new AffineTransform(0, -1, 1, 0, 0, steps % 2 == 1 ? height : width);
           newPoint = transform.transform(newPoint, null);
           steps--;
       }
       return newPoint;
    }

    /**
     * Removes annotations or images from the document.
     */
    private void remove(DocumentSource source, boolean removeAnnotations, boolean removeImages) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (PdfDocument pdfDocument = IText7DocumentHelper.getPdfDocument(source, baos)) {
                new IText7PermissionProcessor().checkForAnnotations(pdfDocument);

                // Image removal runs once over the whole document before the per-page loop.
                if (removeImages) {
                    new IText7PdfObjectsFilter(pdfDocument).removeImages();
                }

                int pageCount = pdfDocument.getNumberOfPages();
                for (int i = 1; i <= pageCount; i++) {
                    PdfPage pdfPage = null;
                    // A page that cannot be opened is skipped and the loop goes on to the next
                    // one.
                    try {
                        pdfPage = pdfDocument.getPage(i);
                    } catch (NullPointerException catched) {
                        logger.warn("Couldn't open page #" + i);
                        continue;
                    }
                    if (removeAnnotations) {
                        removeAnnotations(pdfPage);
                    }
                }
            } catch (NullPointerException catched) {
                logger.warn("Couldn't process a document, incorrect recognition is possible.");
                // Returning here leaves the source bytes unchanged.
                return;
            }

            source.setBytes(baos.toByteArray());
        } catch (IOException exception) {
            logger.error(exception.getMessage());
        }
    }

    private void removeAnnotations(PdfPage pdfPage) {
        // Drops the whole annotation array from the page dictionary.
        pdfPage.getPdfObject().remove(PdfName.Annots);
    }

    /**
     * Each step turns the size to the unrotated page and uses its width as the offset in (x, y) to
     * (y, offset - x). For a 612x792 page at 90, the box passed in is 792x612, the step gives
     * width 612, and content point (612,792) lands at (792,0). Returns false for rotation 0, so
     * the caller leaves that page's rotation as it is.
     */
    private boolean applyRotation(int rotation, PdfCanvas canvas, Rectangle rectangle) {
        boolean rotate = false;
        int curRot = rotation;
        while (curRot > 0) {
            curRot -= 90;
            rectangle = new Rectangle(rectangle.getHeight(), rectangle.getWidth());
            canvas.concatMatrix(0, -1, 1, 0, 0, rectangle.getWidth());
            rotate = true;
        }

        return rotate;
    }
}
