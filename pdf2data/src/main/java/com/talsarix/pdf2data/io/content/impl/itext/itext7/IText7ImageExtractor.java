/*
 * Extracts raster images from chosen pages of a PDF with iText 7 and stores them in the inherited
 * per-page images list. The constructor opens the document, runs the extraction permission check,
 * and then walks the template's page ranges. Each page that has no images yet is parsed by
 * CustomPdfCanvasProcessor with a fresh listener. The listener turns each image render event into
 * an Image whose box is the unit square mapped through the image matrix. It flags images with
 * masks or an indexed color space for rendering, derives a rotation or flip from the matrix signs,
 * and keeps only visible images that overlap the page cropbox.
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
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.impl.itext7.IText7DocumentHelper;
import com.itextpdf.kernel.geom.AffineTransform;
import com.itextpdf.kernel.geom.Matrix;
import com.itextpdf.kernel.geom.NoninvertibleTransformException;
import com.itextpdf.kernel.geom.Point;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.canvas.parser.EventType;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;
import com.itextpdf.kernel.pdf.canvas.parser.data.ImageRenderInfo;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IEventListener;
import com.itextpdf.kernel.pdf.colorspace.PdfColorSpace;
import com.itextpdf.kernel.pdf.colorspace.PdfSpecialCs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7ImageExtractor extends ImageExtractor {

    private static final Logger logger = LoggerFactory.getLogger(IText7ImageExtractor.class);

    /**
     * The document is open only inside the try block, so all parsing happens in init before it
     * closes. An IOException is logged by its message and rethrown unchanged.
     */
    public IText7ImageExtractor(DocumentSource src, Template template) throws IOException, DocumentExtractionDeniedException, InterruptedException {
        try (PdfDocument pdfDoc = IText7DocumentHelper.getPdfDocument(src)) {
            // This check runs before init, so page content is read only after it returns.
            new IText7PermissionProcessor().checkForExtraction(pdfDoc);
            init(pdfDoc, template);
        } catch (IOException ex) {
            logger.error(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Pages are numbered from 1 and slots from 0, hence every slot access uses i - 1. One empty
     * list per page is created first so that any page can be set by index.
     */
    private void init(PdfDocument pdfDocument, Template template) throws InterruptedException {
        int numberOfPages = pdfDocument.getNumberOfPages();
        for (int i=0; i < numberOfPages; i++) {
            images.add(new ArrayList<>());
        }
        List<int[]> list = template.getPages();
        for (int[] pageRange : list) {
            // An empty range array is skipped before it is resolved.
            if (pageRange.length == 0) {
                continue;
            }
            Pair<Integer, Integer> pageIndexes = ArithmeticUtil.getPages(pageRange, numberOfPages);
            int firstPage = pageIndexes.getKey();
            int lastPage = pageIndexes.getValue();
            // A range that runs past the page count, or ends before it starts, is dropped whole
            // rather than clamped. For example, with 10 pages a range resolving to 8..12 yields
            // nothing.
            if (firstPage <= numberOfPages
                    && lastPage <= numberOfPages
                    && firstPage <= lastPage) {
                for (int i = firstPage; i <= lastPage; i++) {
                    // Checked once per page so that an interrupted thread stops between pages.
                    PortUtil.checkThreadForInterruption();
                    // Only empty slots are parsed, so a page named by two ranges is read once,
                    // while a page that produced no images is read again.
                    if (images.get(i - 1).isEmpty()) {
                        final MyIEventListener listener = new MyIEventListener(i);
                        PdfCanvasProcessor processor = new CustomPdfCanvasProcessor(listener);
                        try {
                            processor.processPageContent(pdfDocument.getPage(i));
                            images.set(i - 1, listener.getImages());
                        } catch (NullPointerException ex) {
                            logger.warn("Couldn't read page #" + i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the images of one page. A new instance per page keeps its list and cropbox from
     * being shared between pages.
     */
    private class MyIEventListener implements IEventListener {

        List<TPIGroup> images = new ArrayList<>();
        Rectangle cropbox;
        int page;

        MyIEventListener(int page) {
            // PageProperties is indexed from 0. When no cropbox is recorded, the fallback box
            // spans all doubles, so the overlap test passes for any image.
            this.cropbox = PageProperties.getInstance().getCropbox(page - 1);
            if (cropbox == null) {
                this.cropbox = new Rectangle(-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            }
            this.page = page;
        }

        @Override
        public void eventOccurred(IEventData data, EventType type) {
            switch (type) {
                case RENDER_IMAGE:
                    ImageRenderInfo renderInfo = (ImageRenderInfo) data;
                    Matrix imageCtm = renderInfo.getImageCtm();
                    Rectangle bbox = calcImageRect(imageCtm);
                    Image image = new Image(renderInfo.getImage().getImageBytes(), bbox);
                    PdfStream imageObject = renderInfo.getImage().getPdfObject();
                    // Soft masks, masks and Indexed color spaces all set needRendering, and only
                    // in that case is the page number stored on the image.
                    final boolean hasSoftMask = imageObject.containsKey(PdfName.SMask);
                    final boolean hasMask = imageObject.containsKey(PdfName.Mask);
                    boolean hasSpecificColorSpace = false;
                    if (imageObject.containsKey(PdfName.ColorSpace)) {
                        PdfColorSpace colorSpace = PdfColorSpace.makeColorSpace(imageObject.get(PdfName.ColorSpace));
                        hasSpecificColorSpace = colorSpace instanceof PdfSpecialCs.Indexed;
                    }
                    final boolean needRendering = hasSoftMask || hasMask || hasSpecificColorSpace;
                    if (needRendering) {
                        image.needRendering(true);
                        image.setPage(this.page);
                    }

                    // A zero a entry means a quarter turn: a=0 with c=-50 gives PI/2, and c=50
                    // gives 3PI/2. Opposite signs of a and d mean a mirror, marked as inverted Y
                    // only when d is negative. A negative a with d not positive gives a half turn.
                    if (imageCtm.get(Matrix.I11) == 0) {
                        if (imageCtm.get(Matrix.I21) < 0) {
                            image.setAngle(Math.PI / 2);
                        } else {
                            image.setAngle((Math.PI * 3) / 2);
                        }
                    } else if (imageCtm.get(Matrix.I11) * imageCtm.get(Matrix.I22) < 0) {
                        if (imageCtm.get(Matrix.I22) < 0)
                            image.setInvertY();
                    } else if (imageCtm.get(Matrix.I11) < 0) {
                        image.setAngle(Math.PI);
                    }

                    // Invisible images and images wholly outside the cropbox are dropped after all
                    // flags are set.
                    if (bbox.isVisible() && cropbox.overlaps(bbox)) {
                        this.images.add(image);
                    }
                break;
            }
        }

        @Override
        public Set<EventType> getSupportedEvents() {
            // In iText 7 a null set delivers every event type to the listener; only RENDER_IMAGE
            // is handled in the switch.
            return null;
        }

        List<TPIGroup> getImages() {
            return this.images;
        }
        
        private double getWidth(Matrix m) {
            return Math.sqrt(Math.pow(m.get(Matrix.I11), 2) + Math.pow(m.get(Matrix.I21), 2));
        }
        
        private double getHeight(Matrix m) {
            return Math.sqrt(Math.pow(m.get(Matrix.I12), 2) + Math.pow(m.get(Matrix.I22), 2));
        }
        
        /**
         * Maps the unit square's corners through the image matrix. For example, a=100, b=0, c=0,
         * d=50, e=10, f=20 gives corners (10,20), (10,70), (110,20) and (110,70), hence the box
         * 10,20 to 110,70.
         */
        private Rectangle calcImageRect(Matrix ctm) {
            if (ctm == null)
                return null;
            Point[] points = transformPoints(ctm, false,
                    new Point(0, 0),
                    new Point(0, 1),
                    new Point(1, 0),
                    new Point(1, 1));
            return getAsRectangle(points[0], points[1], points[2], points[3]);
        }

        /**
         * Takes the axis-aligned bounds of the four corners, so a rotated or skewed image gets an
         * enclosing box. Values are narrowed to float before the Rectangle is built.
         */
        private Rectangle getAsRectangle(Point a, Point b, Point c, Point d) {
            List<Double> xCoords = Arrays.asList(a.getX(), b.getX(), c.getX(), d.getX());
            List<Double> yCoords = Arrays.asList(a.getY(), b.getY(), c.getY(), d.getY());
            final double left = Collections.min(xCoords);
            final double bottom = Collections.min(yCoords);
            final double right = Collections.max(xCoords);
            final double top = Collections.max(yCoords);

            return new Rectangle((float) left, (float) bottom, (float) right, (float) top);
        }

        /**
         * Builds the affine map x' = a*x + c*y + e, y' = b*x + d*y + f from the matrix entries.
         * With inverse set, the inverted map is used, and a singular matrix raises a
         * RuntimeException.
         */
        private Point[] transformPoints(Matrix transformationMatrix, boolean inverse, Point... points) {
            AffineTransform transform =
                    new AffineTransform(transformationMatrix.get(Matrix.I11), transformationMatrix.get(Matrix.I12),
                            transformationMatrix.get(Matrix.I21), transformationMatrix.get(Matrix.I22),
                            transformationMatrix.get(Matrix.I31), transformationMatrix.get(Matrix.I32));
            Point[] transformed = new Point[points.length];
            if (inverse) {
                try {
                    transform = transform.createInverse();
                } catch (NoninvertibleTransformException ex) {
                    throw new RuntimeException("Exception during effective image rectangle calculation", ex);
                }
            }
            transform.transform(points, 0, transformed, 0, points.length);
            return transformed;
        }

    }

}
