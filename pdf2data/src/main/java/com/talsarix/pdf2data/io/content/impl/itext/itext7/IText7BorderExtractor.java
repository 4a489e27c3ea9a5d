/*
 * Extracts table border line segments from PDF pages with iText 7 and stores one PageTableBorders
 * per page. The constructor opens the document, checks extraction permission, and then calls init.
 * init processes every page, or only the pages the template names. For each page, a fresh
 * MyCanvasProcessor replays the content stream and turns rectangle, line-to and close-path
 * operators into device-space Line objects with transformed widths. Each line is handed to
 * checkAndAdd with the horizontal and vertical lists. The result is then passed through
 * pdfRenderer.removeInvisibleLines and VisibleLinesExtractor.collectParts. pdfRenderer is closed
 * when the constructor finishes, whether it succeeds or fails.
 */
package com.talsarix.pdf2data.io.content.impl.itext.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.rendering.VisibleLinesExtractor;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.impl.itext7.IText7DocumentHelper;
import com.itextpdf.kernel.geom.AffineTransform;
import com.itextpdf.kernel.geom.Matrix;
import com.itextpdf.kernel.geom.Point;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfLiteral;
import com.itextpdf.kernel.pdf.PdfNumber;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.canvas.parser.EventType;
import com.itextpdf.kernel.pdf.canvas.parser.IContentOperator;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7BorderExtractor extends BorderExtractor {
    private static final Logger logger = LoggerFactory.getLogger(IText7TPIExtractor.class);

    public IText7BorderExtractor(DocumentSource source, Template template) throws IOException, InterruptedException {
        super(source);

        // try-with-resources closes the document before the finally block closes pdfRenderer; an
        // IOException is logged with its message only and then rethrown to the caller.
        try (PdfDocument document = IText7DocumentHelper.getPdfDocument(source)) {
            new IText7PermissionProcessor().checkForExtraction(document);
            init(document, template);
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw e;
        } finally {
            pdfRenderer.close();
        }
    }

    private void init(PdfDocument document, Template template) throws InterruptedException {
        // Every slot starts as null so that set(i - 1, ...) works for any page, and a null slot
        // means the page has not yet produced borders. Pages that are never processed, or that
        // fail, stay null.
        listOfBorderLists = new ArrayList<PageTableBorders>();
        numberOfPages = document.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            listOfBorderLists.add(null);
        }

        if (template == null) {
            // Without a template, pages 1 to numberOfPages are processed in order, with an
            // interrupt check before each page.
            for (int i = 1; i <= numberOfPages; i++) {
                PortUtil.checkThreadForInterruption();
                getLines(document, i);
            }
        } else {
            List<int[]> list = template.getPages();
            for (int[] pages : list) {
                // An empty page spec is skipped before it reaches ArithmeticUtil.getPages.
                if (pages.length == 0)
                    continue;

                // Resolves the spec against the page count into a one-based first and last page.
                Pair<Integer, Integer> pageIndexes = ArithmeticUtil.getPages(pages, document.getNumberOfPages());
                int firstPage = pageIndexes.getKey();
                int lastPage = pageIndexes.getValue();

                // Skips ranges that start past the end or are reversed, for example first page 5
                // in a 3-page document.
                if (firstPage > numberOfPages || firstPage > lastPage)
                    continue;

                // The end is clamped to the page count, so a range 2..10 on a 4-page document
                // processes pages 2, 3 and 4.
                int minPageIdx = Math.min(lastPage, numberOfPages);
                for (int i = firstPage; i <= minPageIdx; ++i) {
                    // A page named by several ranges is processed once, because its slot is no
                    // longer null after a success. A page whose slot stayed null after a caught
                    // failure is tried again by a later range.
                    if (listOfBorderLists.get(i - 1) == null) {
                        PortUtil.checkThreadForInterruption();
                        getLines(document, i);
                    }
                }
            }
        }
    }

    /**
     * Builds the borders for one-based page i and stores them in slot i - 1.
     */
    private void getLines(PdfDocument document, int i) {
        PageTableBorders tablesList = processContent(document, i);
        // processContent runs outside this try, so its exceptions propagate. Only a
        // NullPointerException during filtering or merging is caught; it is logged as an
        // unreadable page and leaves the slot null.
        try {
            pdfRenderer.removeInvisibleLines(tablesList, i - 1);
            Rectangle rect = document.getPage(i).getPageSizeWithRotation();
            // Merging uses the page size after rotation, so a 90-degree rotated portrait page
            // passes its width and height swapped.
            PageTableBorders collectParts = VisibleLinesExtractor.collectParts(tablesList, rect.getWidth(), rect.getHeight());
            listOfBorderLists.set(i - 1, collectParts);
        } catch (NullPointerException e) {
            logger.warn("Couldn't read page #" + i);
        }
    }

    private PageTableBorders processContent(PdfDocument document, int index) {
        List<Line> horizontalLines = new ArrayList<Line>();
        List<Line> verticalLines = new ArrayList<Line>();

        fetchTableBorders(horizontalLines, verticalLines, document, index);

        return new PageTableBorders(horizontalLines, verticalLines);
    }

    private void fetchTableBorders(List<Line> horizontalLines, List<Line> verticalLines, PdfDocument document, int index) {
        // A new processor per page keeps the collected lines, the current point and the subpath
        // start from carrying over between pages.
        MyCanvasProcessor canvasProcessor = new MyCanvasProcessor();
        // getPage takes the same one-based index as the caller. Only the page's own content bytes
        // and resources are replayed.
        canvasProcessor.processContent(document.getPage(index).getContentBytes(), document.getPage(index).getResources());
        List<Line> unfilteredLines = canvasProcessor.getLines();

        for (int i = 0; i < unfilteredLines.size(); ++i) {
            Line currentLine = unfilteredLines.get(i);
            checkAndAdd(currentLine, horizontalLines, verticalLines);
        }
    }

    /**
     * Custom PdfCanvasProcessor that collects line segments drawn by path operators
     */
    private static class MyCanvasProcessor extends PdfCanvasProcessor {
        /**
         * True at the start and after re or h. While it is set, the next m, c, v or y also records
         * the subpath start.
         */
        boolean firstTime = true;
        private List<Line> lines;
        /**
         * previous is the current point and subpathStart is the point h returns to; both are kept
         * in untransformed user-space coordinates.
         */
        private Point previous = new Point();
        private Point subpathStart = new Point();

        MyCanvasProcessor() {
            // The listener takes no action for any event; lines are collected by the registered
            // operators instead.
            super(new IEventListener() {
                @Override
                public void eventOccurred(IEventData data, EventType type) {
                    switch (type) {
                        case RENDER_TEXT:
                            break;
                        default:
                            return;
                    }
                }

                @Override
                public Set<EventType> getSupportedEvents() {
                    return null;
                }
            });

            lines = new ArrayList<Line>();
        }

        public List<Line> getLines() {
            return this.lines;
        }

        @Override
        protected void populateOperators() {
            // Registered after the defaults, so these handlers replace iText's own handlers for
            // path construction and painting.
            super.populateOperators();
            registerContentOperator("re", new MyRectangleOperator());
            // Curves are not turned into lines: c, v and y only move the current point to the
            // curve's end point, just as m does.
            registerContentOperator("c", new MoveToOrCurveOperator());
            registerContentOperator("v", new MoveToOrCurveOperator());
            registerContentOperator("y", new MoveToOrCurveOperator());
            registerContentOperator("m", new MoveToOrCurveOperator());
            registerContentOperator("l", new MyLineToOperator());
            registerContentOperator("h", new MyCloseSubpathOperator());
            // Stroke, fill and end-path operators are ignored, so a path yields lines whether it
            // is stroked, filled or discarded with n.
            registerContentOperator("S", new MyIgnoreOperator());
            registerContentOperator("s", new MyIgnoreOperator());
            registerContentOperator("f", new MyIgnoreOperator());
            registerContentOperator("F", new MyIgnoreOperator());
            registerContentOperator("f*", new MyIgnoreOperator());
            registerContentOperator("B", new MyIgnoreOperator());
            registerContentOperator("B*", new MyIgnoreOperator());
            registerContentOperator("b", new MyIgnoreOperator());
            registerContentOperator("b*", new MyIgnoreOperator());
            registerContentOperator("n", new MyIgnoreOperator());
        }

        AffineTransform getAffineTransform(PdfCanvasProcessor processor) {
            Matrix transformationMatrix = processor.getGraphicsState().getCtm();
            // Copies the six CTM entries (a, b, c, d, e, f) into an AffineTransform so that points
            // and widths can be mapped to device space.
            return new AffineTransform(transformationMatrix.get(Matrix.I11), transformationMatrix.get(Matrix.I12), transformationMatrix.get(Matrix.I21), transformationMatrix.get(Matrix.I22), transformationMatrix.get(Matrix.I31), transformationMatrix.get(Matrix.I32));
        }

        /**
         * for horizontal lines
         *
         * @param transform current transformation matrix
         * @param processor processor
         * @return transformed line width
         */
        double getLineWidth(AffineTransform transform, PdfCanvasProcessor processor) {
            // Maps (0,0) and (width,0) through the transform and measures the distance between
            // them. A width of 2 under a uniform scale of 1.5 gives 3, and a 90-degree rotation
            // keeps it at 2.
            double width = processor.getGraphicsState().getLineWidth();
            Point widthSP = new Point(0, 0);
            Point widthFP = new Point(width, 0);
            widthSP = transform.transform(widthSP, null);
            widthFP = transform.transform(widthFP, null);
            return widthSP.distance(widthFP);
        }

        List<Float> getSegmentData(List<PdfObject> operands) {
            List<Float> list = new ArrayList<Float>();

            // The last operand is skipped, and every remaining operand must be a PdfNumber.
            for (int i = 0; i < operands.size() - 1; ++i) {
                list.add(((PdfNumber) operands.get(i)).floatValue());
            }
            return list;
        }

        private void rectangleToLines(double x, double y, double width, double height, AffineTransform currentMatrix, double lineWidth) {
            // If both sides exceed MIN_RECT_SIZE in user space, the four edges are emitted as
            // left, bottom, right and top. Otherwise a side that is below MIN_RECT_SIZE after
            // transformation makes the rectangle a single centre line whose width is the scaled
            // thickness. Width is tested before height. If neither transformed side is that thin,
            // nothing is added.
            if (Math.abs(width) > MIN_RECT_SIZE && Math.abs(height) > MIN_RECT_SIZE) {
                double x1 = x + width;
                double y1 = y + height;

                lines.add(lineFromTransform(x, y, x, y1, currentMatrix, lineWidth));
                lines.add(lineFromTransform(x, y, x1, y, currentMatrix, lineWidth));
                lines.add(lineFromTransform(x1, y, x1, y1, currentMatrix, lineWidth));
                lines.add(lineFromTransform(x, y1, x1, y1, currentMatrix, lineWidth));
            } else if (Math.abs(width) * Math.hypot(currentMatrix.getScaleX(), currentMatrix.getShearY()) < MIN_RECT_SIZE) {
                // For example, x 10, y 20, width 0.5 and height 100 under the identity matrix,
                // with 0.5 below MIN_RECT_SIZE, give a line from (10.25, 20) to (10.25, 120) with
                // width 0.5.
                double w = width * currentMatrix.getScaleX() / 2.0;
                lines.add(lineFromTransform(x + width / 2.0, y, x + width / 2.0, y + height, currentMatrix, 2 * w));
            } else if (Math.abs(height) * Math.hypot(currentMatrix.getShearX(), currentMatrix.getScaleY()) < MIN_RECT_SIZE) {
                double h = height * currentMatrix.getScaleY() / 2.0;
                lines.add(lineFromTransform(x, y + height / 2.0, x + width, y + height / 2.0, currentMatrix, 2 * h));
            }
        }

        /**
         * Both endpoints go through the transform into device space. lineWidth is stored as given,
         * since callers pass a width that is already transformed.
         */
        private Line lineFromTransform(double x0, double y0, double x1, double y1, AffineTransform currentTransform, double lineWidth) {
            Point dest1 = new Point();
            Point dest2 = new Point();
            Point prev = new Point();
            Point cur = new Point();
            prev.setLocation(x0, y0);
            cur.setLocation(x1, y1);

            currentTransform.transform(prev, dest1);
            currentTransform.transform(cur, dest2);

            Line line = new Line(dest1.getX(), dest1.getY(), dest2.getX(), dest2.getY());
            line.setWidth(lineWidth);
            return line;
        }

        private class MyRectangleOperator implements IContentOperator {

            /**
             * @see IContentOperator#invoke(PdfCanvasProcessor, PdfLiteral, List)
             */
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
                float x = ((PdfNumber) operands.get(0)).floatValue();
                float y = ((PdfNumber) operands.get(1)).floatValue();
                float w = ((PdfNumber) operands.get(2)).floatValue();
                float h = ((PdfNumber) operands.get(3)).floatValue();
                AffineTransform t = getAffineTransform(processor);
                rectangleToLines(x, y, w, h, t, getLineWidth(t, processor));
                // re starts a new subpath, so the next move or curve sets a new subpath start.
                firstTime = true;
            }
        }

        /**
         * moveTo/c/y
         */
        private class MoveToOrCurveOperator implements IContentOperator {

            /**
             * @see IContentOperator#invoke(PdfCanvasProcessor, PdfLiteral, List)
             */
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
                List<Float> data = getSegmentData(operands);
                // The last two numbers are always the end point (x y for m, x3 y3 for c, x3 y3 for
                // v and y), which becomes the current point.
                previous.setLocation(data.get(data.size() - 2).floatValue(), data.get(data.size() - 1).floatValue());
                // A curve right after re or h also sets the subpath start, because no m has been
                // seen since.
                if (firstTime || "m".equals(operator.toString())) {
                    subpathStart.setLocation(data.get(data.size() - 2).floatValue(), data.get(data.size() - 1).floatValue());
                    firstTime = false;
                }
            }
        }

        /**
         * lineTo
         */
        private class MyLineToOperator implements IContentOperator {

            /**
             * @see IContentOperator#invoke(PdfCanvasProcessor, PdfLiteral, List)
             */
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
                List<Float> data = getSegmentData(operands);
                AffineTransform t = getAffineTransform(processor);

                // Emits a segment from the current point to the new point, using the CTM and line
                // width in effect at this lineTo, and then advances the current point.
                lines.add(lineFromTransform(previous.getX(), previous.getY(), data.get(data.size() - 2).floatValue(), data.get(data.size() - 1).floatValue(), t, getLineWidth(t, processor)));
                previous.setLocation(data.get(data.size() - 2).floatValue(), data.get(data.size() - 1).floatValue());
            }
        }

        /**
         * closepath
         */
        private class MyCloseSubpathOperator implements IContentOperator {

            /**
             * @see IContentOperator#invoke(PdfCanvasProcessor, PdfLiteral, List)
             */
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
                AffineTransform t = getAffineTransform(processor);
                // Always adds the closing segment, which has zero length if the current point is
                // already at the subpath start. The current point then returns to the start.
                lines.add(lineFromTransform(previous.getX(), previous.getY(), subpathStart.getX(), subpathStart.getY(), t, getLineWidth(t, processor)));
                previous.setLocation(subpathStart.getX(), subpathStart.getY());
                firstTime = true;
            }
        }

        /**
         * Used for painting operators, so they change neither the collected lines nor the current
         * point.
         */
        private class MyIgnoreOperator implements IContentOperator {

            @Override
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
                // ignored
            }
        }
    }

}
