/*
 * Finds the straight segments that a page's content stream draws, for use as table borders. The
 * constructor opens the PDF and checks extraction permission. It then runs MyCanvasProcessor over
 * every page, or only over the template's page ranges. The processor's operators turn re
 * rectangles, l segments and h closes into Lines, mapped through the current transformation
 * matrix; curves only move the current point. Each page's lines are split into horizontal and
 * vertical, pruned by the renderer's visibility test, merged by
 * VisibleLinesExtractor.collectParts, and stored at the page's 0-based index.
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
import com.itextpdf.kernel.geom.AffineTransform;
import com.itextpdf.kernel.geom.Matrix;
import com.itextpdf.kernel.geom.Point;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfLiteral;
import com.itextpdf.kernel.pdf.PdfNumber;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.canvas.parser.EventType;
import com.itextpdf.kernel.pdf.canvas.parser.IContentOperator;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IEventListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7BorderExtractor extends BorderExtractor {

    private static final Logger logger = LoggerFactory.getLogger(IText7TPIExtractor.class);

    /**
     * Wraps the path as a document source with no template, so borders are extracted for every
     * page.
     */
    public IText7BorderExtractor(String src) throws IOException {
        this(new DocumentSource(src), null);
    }

    /**
     * The superclass builds the renderer before the document is opened; getLines needs that
     * renderer for removeInvisibleLines. The document is closed once init returns, and an
     * IOException raised inside the block is logged and rethrown.
     */
    public IText7BorderExtractor(DocumentSource source, Template template) throws IOException {
        super(source, template);
        try (PdfDocument document = createDocument(source)) {
            // Runs before init, so no page content is parsed until the check has returned.
            new IText7PermissionProcessor().checkForExtraction(document);
            init(document, template);
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * In-memory sources are read from their bytes, file sources from their file name.
     */
    private PdfDocument createDocument(DocumentSource source) throws IOException {
        if (!source.isFile()) {
            return new PdfDocument(new PdfReader(new ByteArrayInputStream(source.getBytes())));
        }

        return new PdfDocument(new PdfReader(source.getFileName()));
    }

    private void init(PdfDocument document, Template template) throws IOException {
        // Every slot starts as null so getLines can set pages by 0-based index and init can tell
        // which pages are done. With a template, pages outside every range stay null, and
        // getAllBorders(page) returns null for them.
        listOfBorderLists = new ArrayList<>();
        numberOfPages = document.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            listOfBorderLists.add(null);
        }
        if (template == null) {
            for (int i = 1; i <= numberOfPages; i++) {
                getLines(document, i);
            }
        } else {
            List<int[]> list = template.getPages();
            for (int[] pages : list) {
                if (pages.length == 0) {
                    continue;
                }

                // The pair is used as a 1-based inclusive first and last page. For example, pairs
                // (1,3) then (2,5) on a 4-page document process pages 1, 2 and 3, then only page
                // 4. Page 5 is cut off by the min bound, and pages 2 and 3 are skipped by the null
                // check.
                Pair<Integer, Integer> pageIndexes = ArithmeticUtil.getPages(pages, document.getNumberOfPages());
                int firstPage = pageIndexes.getKey();
                int lastPage = pageIndexes.getValue();

                if (firstPage > numberOfPages || firstPage > lastPage) {
                    continue;
                }

                for (int i = firstPage; i <= Math.min(lastPage, numberOfPages); i++) {
                    if (listOfBorderLists.get(i - 1) == null) {
                        getLines(document, i);
                    }
                }
            }
        }
    }

    /**
     * Takes a 1-based page number, while the renderer and listOfBorderLists use i - 1. Raw lines
     * are first pruned by the renderer's visibility test for that page, then merged by
     * collectParts using the page size with rotation applied. The result replaces the page's null
     * slot.
     */
    private void getLines(PdfDocument document, int i) throws IOException {
        PageTableBorders tablesList = processContent(document, i);
        pdfRenderer.removeInvisibleLines(tablesList, i - 1);
        Rectangle rect = document.getPage(i).getPageSizeWithRotation();
        listOfBorderLists.set(i - 1, VisibleLinesExtractor.collectParts(tablesList, rect.getWidth(), rect.getHeight()));
    }

    /**
     * Collects the page's path segments and splits them into horizontal and vertical lists;
     * segments that are neither are left out.
     */
    private PageTableBorders processContent(PdfDocument document, int index) throws IOException {
        List<Line> horizontalLines = new ArrayList<>();
        List<Line> verticalLines = new ArrayList<>();
        fetchTableBorders(horizontalLines, verticalLines, document, index);

        return new PageTableBorders(horizontalLines, verticalLines);
    }

    private void fetchTableBorders(List<Line> horizontalLines, List<Line> verticalLines, PdfDocument document,
                                   int index) throws IOException {
        // Each MyCanvasProcessor holds its own lines list, which is read right after processing.
        MyCanvasProcessor canvasProcessor = new MyCanvasProcessor();
        // Feeds the raw content bytes with the page resources; the registered operators append to
        // the processor's lines as they are parsed.
        canvasProcessor.processContent(document.getPage(index).getContentBytes(), document.getPage(index).getResources());
        List<Line> unfilteredLines = canvasProcessor.getLines();
        for (Line currentLine : unfilteredLines) {
            checkAndAdd(currentLine, horizontalLines, verticalLines);
        }
    }

    /**
     * Replays path-construction operators and records each straight segment as a Line, after
     * applying the transformation matrix in effect at that operator. previous holds the current
     * point and subpathStart the point an h returns to, both in untransformed operand coordinates.
     * firstTime marks that the next curve operator should also reset subpathStart.
     */
    private static class MyCanvasProcessor extends PdfCanvasProcessor {
        boolean firstTime = true;

        private List<Line> lines;

        private Point previous = new Point();
        private Point subpathStart = new Point();

        MyCanvasProcessor() {
            // The listener ignores every event; results come only from the lines list that the
            // operators fill.
            super(new IEventListener() {
                @Override
                public void eventOccurred(IEventData data, EventType type) {
                    switch (type) {
                        default:
                    }
                }

                @Override
                public Set<EventType> getSupportedEvents() {
                    return null;
                }
            });
            // Assigned after super(...), which registers the operators; they read lines only once
            // processContent runs.
            lines = new ArrayList<>();
        }

        public List<Line> getLines() {
            return lines;
        }

        @Override
        protected void populateOperators() {
            // The defaults are registered first, so the calls below replace the handlers for these
            // names. Other operators such as q, Q and cm keep their default handling, which keeps
            // the graphics state and its matrix current.
            super.populateOperators();
            registerContentOperator("re", new IText7BorderExtractor.MyCanvasProcessor.MyRectangleOperator());
            registerContentOperator("c", new IText7BorderExtractor.MyCanvasProcessor.MoveToOrCurveOperator());
            registerContentOperator("v", new IText7BorderExtractor.MyCanvasProcessor.MoveToOrCurveOperator());
            registerContentOperator("y", new IText7BorderExtractor.MyCanvasProcessor.MoveToOrCurveOperator());
            registerContentOperator("m", new IText7BorderExtractor.MyCanvasProcessor.MoveToOrCurveOperator());
            registerContentOperator("l", new IText7BorderExtractor.MyCanvasProcessor.MyLineToOperator());
            registerContentOperator("h", new IText7BorderExtractor.MyCanvasProcessor.MyCloseSubpathOperator());
            // Painting operators and n do nothing, so segments are kept whether the path is
            // stroked, filled or discarded, and the base painting logic never runs.
            registerContentOperator("S", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
            registerContentOperator("s", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
            registerContentOperator("f", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
            registerContentOperator("F", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
            registerContentOperator("f*", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
            registerContentOperator("B", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
            registerContentOperator("B*", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
            registerContentOperator("b", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
            registerContentOperator("b*", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
            registerContentOperator("n", new IText7BorderExtractor.MyCanvasProcessor.MyIgnoreOperator());
        }

        /**
         * iText's Matrix stores a 3x3 matrix row by row, with entries 0, 1, 3, 4, 6 and 7 holding
         * a, b, c, d, e and f. They are passed in AffineTransform's order, so point (x, y) maps to
         * (a times x plus c times y plus e, b times x plus d times y plus f).
         */
        AffineTransform getAffineTransform(PdfCanvasProcessor renderInfo) {
            Matrix transformationMatrix = renderInfo.getGraphicsState().getCtm();
            float[] coords = new float[]{transformationMatrix.get(0), transformationMatrix.get(1),
                    transformationMatrix.get(3), transformationMatrix.get(4), transformationMatrix.get(6),
                    transformationMatrix.get(7)};
            return new AffineTransform(coords[0], coords[1],
                    coords[2], coords[3],
                    coords[4], coords[5]);
        }

        /**
         * Skips the operator literal, which iText appends as the last operand, and converts the
         * numbers before it. Callers read the endpoint from the last two values, so for c with six
         * numbers only the final x, y pair is used.
         */
        List<Float> getSegmentData(List<PdfObject> operands) {
            List<Float> list = new ArrayList<>();
            for (int i = 0; i < operands.size() - 1; i++) {
                list.add(((PdfNumber) operands.get(i)).floatValue());
            }
            return list;
        }

        /**
         * A rectangle whose untransformed sides both exceed MIN_RECT_SIZE becomes its four edges.
         * Otherwise it is treated as a thin bar. The hypot factors are the lengths of the
         * transformed unit x and y axes, so the tests compare the width and height on the page.
         * For example, re 100 200 0.5 300 under the identity matrix has width 0.5 < 5, giving one
         * line (100,200)-(100,500) along its left side; a thin horizontal bar gives its bottom
         * edge. If neither scaled side is below 5, the rectangle adds nothing.
         */
        private void rectangleToLines(double x, double y, double width, double height, AffineTransform currentMatrix) {
            if (Math.abs(width) > MIN_RECT_SIZE && Math.abs(height) > MIN_RECT_SIZE) {
                double x1 = x + width;
                double y1 = y + height;
                lines.add(lineFromTransform(x, y, x, y1, currentMatrix));
                lines.add(lineFromTransform(x, y, x1, y, currentMatrix));
                lines.add(lineFromTransform(x1, y, x1, y1, currentMatrix));
                lines.add(lineFromTransform(x, y1, x1, y1, currentMatrix));
            } else {
                if (Math.abs(width) * Math.hypot(currentMatrix.getScaleX(), currentMatrix.getShearY()) < MIN_RECT_SIZE) {
                    lines.add(lineFromTransform(x, y, x, y + height, currentMatrix));
                } else if (Math.abs(height) * Math.hypot(currentMatrix.getShearX(), currentMatrix.getScaleY()) < MIN_RECT_SIZE) {
                    lines.add(lineFromTransform(x, y, x + width, y, currentMatrix));
                }
            }
        }

        /**
         * Maps both endpoints through the transform into fresh Points, so the input coordinates
         * and previous are left untouched.
         */
        private Line lineFromTransform(double x0, double y0, double x1, double y1, AffineTransform currentTransform) {
            Point dest1 = new Point();
            Point dest2 = new Point();
            Point prev = new Point();
            Point cur = new Point();

            prev.setLocation(x0, y0);
            cur.setLocation(x1, y1);
            currentTransform.transform(prev, dest1);
            currentTransform.transform(cur, dest2);

            return new Line(dest1.getX(), dest1.getY(), dest2.getX(), dest2.getY());
        }

        /**
         * Handles re: x, y, width and height are the first four operands. Setting firstTime
         * afterwards makes the next c, v or y restart subpathStart.
         */
        private class MyRectangleOperator implements IContentOperator {
            @Override
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
                float x = ((PdfNumber) operands.get(0)).floatValue();
                float y = ((PdfNumber) operands.get(1)).floatValue();
                float w = ((PdfNumber) operands.get(2)).floatValue();
                float h = ((PdfNumber) operands.get(3)).floatValue();

                AffineTransform t = getAffineTransform(processor);
                rectangleToLines(x, y, w, h, t);
                firstTime = true;
            }
        }

        /**
         * Handles m, c, v and y without adding lines. Curves are not recorded as segments; only
         * their endpoint becomes the current point for a following l or h.
         */
        private class MoveToOrCurveOperator implements IContentOperator {
            @Override
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
                List<Float> data = getSegmentData(operands);
                previous.setLocation(data.get(data.size() - 2), data.get(data.size() - 1));
                // Every m sets the subpath start; c, v or y set it only as the first point after re,
                // h or processor creation.
                if (firstTime || "m".equals(operator.toString())) {
                    subpathStart.setLocation(data.get(data.size() - 2), data.get(data.size() - 1));
                    firstTime = false;
                }
            }
        }

        /**
         * Handles l: adds the segment from the current point to the operand point, under the
         * matrix in effect now, then advances the current point. An l with no earlier m on the
         * page starts from (0,0), the initial value of previous.
         */
        private class MyLineToOperator implements IContentOperator {
            @Override
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
                List<Float> data = getSegmentData(operands);
                AffineTransform t = getAffineTransform(processor);
                lines.add(lineFromTransform(previous.getX(), previous.getY(),
                        data.get(data.size() - 2), data.get(data.size() - 1), t));
                previous.setLocation(data.get(data.size() - 2), data.get(data.size() - 1));

            }
        }

        /**
         * Handles h: adds the closing segment back to subpathStart and makes that point current.
         * firstTime lets the next curve operator begin a new subpath.
         */
        private class MyCloseSubpathOperator implements IContentOperator {
            @Override
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
                AffineTransform t = getAffineTransform(processor);
                lines.add(lineFromTransform(previous.getX(), previous.getY(), subpathStart.getX(), subpathStart.getY(), t));
                previous.setLocation(subpathStart.getX(), subpathStart.getY());
                firstTime = true;
            }
        }

        private class MyIgnoreOperator implements IContentOperator {
            @Override
            public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {

            }
        }
    }
}
