/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser;

import com.itextpdf.kernel.PdfException;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfType3Font;
import com.itextpdf.kernel.geom.Matrix;
import com.itextpdf.kernel.geom.Path;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfLiteral;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.kernel.pdf.canvas.CanvasTag;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;
import com.itextpdf.kernel.pdf.canvas.parser.data.ImageRenderInfo;
import com.itextpdf.kernel.pdf.canvas.parser.data.TextRenderInfo;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IEventListener;
import com.itextpdf.kernel.pdf.xobject.PdfImageXObject;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.util.Vector;

/**
 * Processes content streams and reports what they draw to an {@link IEventListener}: one
 * {@link EventType#RENDER_TEXT} event per string shown (with per-glyph infos) and one
 * {@link EventType#RENDER_IMAGE} per image, in content order, including the content of form
 * XObjects. Every operator is dispatched through the {@link IContentOperator} registered for it, so
 * subclasses can replace operators in {@link #populateOperators()}; the built-in handlers run the
 * operator over PDFBox's graphics engine. Path construction fills {@link #currentPath} and every
 * painting operator calls {@link #paintPath(int, int)}. Coordinates are in user space: processing
 * starts from an identity CTM.
 */
public class PdfCanvasProcessor {

    /** Painting operations passed to {@link #paintPath(int, int)} (bit flags). */
    protected static final int NO_OP = 0;
    protected static final int STROKE = 1;
    protected static final int FILL = 2;
    /** Filling rules passed to {@link #paintPath(int, int)}. */
    protected static final int NONZERO_WINDING = 1;
    protected static final int EVEN_ODD = 2;

    private static final List<String> BUILT_IN_OPERATORS = Arrays.asList(
            "w", "J", "j", "M", "d", "ri", "i", "gs", "q", "Q", "cm",
            "m", "l", "c", "v", "y", "h", "re", "S", "s", "f", "F", "f*", "B", "B*", "b", "b*", "n", "W", "W*",
            "BT", "ET", "Tc", "Tw", "Tz", "TL", "Tf", "Tr", "Ts", "Td", "TD", "Tm", "T*", "Tj", "TJ", "'", "\"",
            "d0", "d1", "CS", "cs", "SC", "SCN", "sc", "scn", "G", "g", "RG", "rg", "K", "k", "sh",
            "BI", "ID", "EI", "Do", "MP", "DP", "BMC", "BDC", "EMC", "BX", "EX");

    /** Set by the clipping operators W and W*; the clip is applied when the path is painted. */
    protected boolean isClip;
    /** The path under construction, in user space. */
    protected Path currentPath = new Path();

    private final IEventListener eventListener;
    private final Map<String, IContentOperator> operators = new HashMap<>();
    private final Engine engine = new Engine();
    private final Map<COSDictionary, FontData> fonts = new IdentityHashMap<>();
    private final Map<COSDictionary, COSObject> fontReferences = new IdentityHashMap<>();
    private List<CanvasTag> tagHierarchy = Collections.emptyList();
    private int clipRule = NONZERO_WINDING;
    private Operator rawOperator;
    private List<COSBase> rawOperands;

    public PdfCanvasProcessor(IEventListener eventListener) {
        this.eventListener = eventListener;
        populateOperators();
    }

    /**
     * Registers the handler of every operator. Called by the constructor; subclasses that override
     * it call {@code super.populateOperators()} first and then replace handlers.
     */
    protected void populateOperators() {
        IContentOperator builtIn = new BuiltInOperator();
        for (String name : BUILT_IN_OPERATORS) {
            registerContentOperator(name, builtIn);
        }
    }

    /** Sets the handler of an operator; returns the previous one, or null. */
    public IContentOperator registerContentOperator(String operatorString, IContentOperator operator) {
        return operators.put(operatorString, operator);
    }

    /** The current graphics state (CTM and line width) during processing. */
    public ParserGraphicsState getGraphicsState() {
        // This stub builds a new snapshot that holds only the CTM and the line width. Outside
        // processing it gives an identity CTM and a width of 1. iText instead returns the live
        // state object from its graphics-state stack, which carries the full graphics state, so
        // changes made through it would not reach the engine here.
        PDGraphicsState state = engine.getGraphicsState();
        if (state == null) {
            return new ParserGraphicsState(new Matrix(), 1);
        }
        return new ParserGraphicsState(toMatrix(state.getCurrentTransformationMatrix()), state.getLineWidth());
    }

    /** Processes the page's content streams with the page's resources. */
    public void processPageContent(PdfPage page) {
        PDPage pdPage = page.getPDPage();
        reset();
        try {
            engine.processPage(pdPage);
        } catch (IOException e) {
            throw new PdfException("Cannot process the page content.", e);
        }
    }

    /** Processes the given (decoded) content bytes with the given resources. */
    public void processContent(byte[] contentBytes, PdfResources resources) {
        reset();
        PDResources pdResources = resources == null ? new PDResources() : resources.getPDResources();
        try {
            engine.processBytes(contentBytes, pdResources);
        } catch (IOException e) {
            throw new PdfException("Cannot process the content stream.", e);
        }
    }

    /**
     * Called for each painting operator (S, s, f, F, f*, B, B*, b, b*, n) with a combination of
     * {@link #STROKE} and {@link #FILL} (or {@link #NO_OP}) and the filling rule. Applies a pending
     * clip and starts a new {@link #currentPath}.
     */
    protected void paintPath(int operation, int rule) {
        // No event is sent here. iText's paintPath reports the painted path as a RENDER_PATH event
        // and a changed clip as a CLIP_PATH_CHANGED event, but neither event type exists in this
        // stub. This version only applies a pending clip and starts a new path.
        if (isClip) {
            isClip = false;
            engine.applyClip(clipRule);
        }
        currentPath = new Path();
    }

    private void reset() {
        tagHierarchy = Collections.emptyList();
        isClip = false;
        currentPath = new Path();
        fontReferences.clear();
    }

    private void eventOccurred(IEventData data, EventType type) {
        Set<EventType> supported = eventListener.getSupportedEvents();
        if (supported == null || supported.contains(type)) {
            eventListener.eventOccurred(data, type);
        }
    }

    /** Runs the current operator with PDFBox's own handling. */
    private void runBuiltIn() throws IOException {
        String name = rawOperator.getName();
        switch (name) {
            case "BMC":
                beginMarkedContent(null);
                break;
            case "BDC":
                beginMarkedContent(rawOperands.size() < 2 ? null : rawOperands.get(1));
                break;
            case "EMC":
                if (!tagHierarchy.isEmpty()) {
                    tagHierarchy = Collections.unmodifiableList(new ArrayList<>(tagHierarchy.subList(1, tagHierarchy.size())));
                }
                break;
            case "Tf":
                rememberFontReference();
                engine.processBuiltIn(rawOperator, rawOperands);
                break;
            default:
                engine.processBuiltIn(rawOperator, rawOperands);
                break;
        }
    }

    /** Opens a marked-content sequence with the given property list (inline or named), if any. */
    private void beginMarkedContent(COSBase properties) {
        COSDictionary dict = null;
        if (properties instanceof COSObject) {
            properties = ((COSObject) properties).getObject();
        }
        if (properties instanceof COSDictionary) {
            dict = (COSDictionary) properties;
        } else if (properties instanceof COSName && engine.getResources() != null) {
            COSDictionary list = engine.getResources().getCOSObject().getCOSDictionary(COSName.PROPERTIES);
            COSBase resolved = list == null ? null : list.getDictionaryObject((COSName) properties);
            dict = resolved instanceof COSDictionary ? (COSDictionary) resolved : null;
        }
        List<CanvasTag> hierarchy = new ArrayList<>(tagHierarchy.size() + 1);
        hierarchy.add(new CanvasTag(dict));
        hierarchy.addAll(tagHierarchy);
        tagHierarchy = Collections.unmodifiableList(hierarchy);
    }

    /** Keeps the indirect reference of the font selected by Tf, so PdfFont.getPdfObject() has it. */
    private void rememberFontReference() {
        if (rawOperands.isEmpty() || !(rawOperands.get(0) instanceof COSName) || engine.getResources() == null) {
            return;
        }
        COSDictionary fontDict = engine.getResources().getCOSObject().getCOSDictionary(COSName.FONT);
        COSBase item = fontDict == null ? null : fontDict.getItem((COSName) rawOperands.get(0));
        if (item instanceof COSObject && ((COSObject) item).getObject() instanceof COSDictionary) {
            fontReferences.put((COSDictionary) ((COSObject) item).getObject(), (COSObject) item);
        }
    }

    private FontData fontData(PDFont font) {
        return fonts.computeIfAbsent(font.getCOSObject(), d -> new FontData(font, fontReferences.get(d)));
    }

    static Matrix toMatrix(org.apache.pdfbox.util.Matrix m) {
        return new Matrix(m.getValue(0, 0), m.getValue(0, 1), m.getValue(1, 0), m.getValue(1, 1), m.getValue(2, 0), m.getValue(2, 1));
    }

    private static int toRule(int windingRule) {
        return windingRule == GeneralPath.WIND_EVEN_ODD ? EVEN_ODD : NONZERO_WINDING;
    }

    /** The handler of operators that PDFBox's engine runs as usual. */
    private static final class BuiltInOperator implements IContentOperator {
        @Override
        public void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands) {
            try {
                // The operator and operands passed to invoke are ignored. The stub reruns
                // whichever operator the engine is currently processing, using its original
                // operands, so a wrapping handler that edits the list before delegating here
                // changes nothing. In iText, the built-in handlers act on the operands passed to
                // them.
                processor.runBuiltIn();
            } catch (IOException e) {
                throw new PdfException("Cannot process operator " + operator + ".", e);
            }
        }
    }

    /** Per-font values, in text space for a font size of 1. */
    private static final class FontData {
        final PdfFont font;
        final float ascent;
        final float descent;
        final float spaceWidth;

        FontData(PDFont pdFont, COSObject reference) {
            PdfDictionary dict = reference != null ? (PdfDictionary) PdfObject.wrap(reference) : new PdfDictionary(pdFont.getCOSObject());
            font = pdFont instanceof PDType3Font ? new PdfType3Font((PDType3Font) pdFont, dict) : new PdfFont(pdFont, dict);
            boolean type3 = pdFont instanceof PDType3Font;
            float scaleX = type3 ? pdFont.getFontMatrix().getScaleX() : 0.001f;
            float scaleY = type3 ? pdFont.getFontMatrix().getScaleY() : 0.001f;
            PDFontDescriptor descriptor = pdFont.getFontDescriptor();
            float a = descriptor != null ? descriptor.getAscent() : 0;
            float d = descriptor != null ? descriptor.getDescent() : 0;
            if (a == 0 && d == 0) {
                try {
                    BoundingBox box = pdFont.getBoundingBox();
                    a = box.getUpperRightY();
                    d = box.getLowerLeftY();
                } catch (IOException | RuntimeException e) {
                    a = 0;
                    d = 0;
                }
            }
            if (a == 0 && d == 0) {
                ascent = 0.8f;
                descent = -0.2f;
            } else {
                ascent = a * scaleY;
                descent = -Math.abs(d * scaleY);
            }
            float space;
            try {
                space = pdFont.getSpaceWidth();
                if (space <= 0) {
                    space = pdFont.getAverageFontWidth();
                }
            } catch (RuntimeException e) {
                space = 0;
            }
            spaceWidth = space > 0 ? space * scaleX : 0.25f;
        }
    }

    /** Content bytes with their resources, as PDFBox's content stream. */
    private static final class BytesContentStream implements PDContentStream {
        private final byte[] bytes;
        private final PDResources resources;

        BytesContentStream(byte[] bytes, PDResources resources) {
            this.bytes = bytes;
            this.resources = resources;
        }

        @Override
        public InputStream getContents() {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public PDResources getResources() {
            return resources;
        }

        @Override
        public PDRectangle getBBox() {
            return null;
        }

        @Override
        public org.apache.pdfbox.util.Matrix getMatrix() {
            return new org.apache.pdfbox.util.Matrix();
        }
    }

    /** PDFBox's graphics engine, reporting back to the processor. */
    private final class Engine extends PDFGraphicsStreamEngine {
        private final GeneralPath linePath = new GeneralPath();
        private List<byte[]> codes;
        private int codeIndex;
        private List<TextRenderInfo> glyphs;

        Engine() {
            super(null);
        }

        void processBytes(byte[] bytes, PDResources resources) throws IOException {
            PDPage page = new PDPage();
            page.setResources(resources);
            processChildStream(new BytesContentStream(bytes, resources), page);
        }

        @Override
        public PDGraphicsState getGraphicsState() {
            return getGraphicsStackSize() == 0 ? null : super.getGraphicsState();
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            IContentOperator handler = operators.get(operator.getName());
            if (handler == null) {
                return;
            }
            Operator savedOperator = rawOperator;
            List<COSBase> savedOperands = rawOperands;
            rawOperator = operator;
            rawOperands = operands;
            try {
                if (handler instanceof BuiltInOperator) {
                    runBuiltIn();
                } else {
                    PdfLiteral literal = new PdfLiteral(operator.getName());
                    List<PdfObject> list = new ArrayList<>(operands.size() + 1);
                    for (COSBase operand : operands) {
                        list.add(PdfObject.wrap(operand));
                    }
                    list.add(literal);
                    handler.invoke(PdfCanvasProcessor.this, literal, list);
                }
            } finally {
                rawOperator = savedOperator;
                rawOperands = savedOperands;
            }
        }

        void processBuiltIn(Operator operator, List<COSBase> operands) throws IOException {
            super.processOperator(operator, operands);
        }

        void applyClip(int rule) {
            GeneralPath clip = (GeneralPath) linePath.clone();
            clip.setWindingRule(rule == EVEN_ODD ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
            PDGraphicsState state = getGraphicsState();
            if (state != null) {
                state.intersectClippingPath(clip);
            }
        }

        private void paint(int operation, int rule) {
            paintPath(operation, rule);
            linePath.reset();
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
            moveTo((float) p0.getX(), (float) p0.getY());
            lineTo((float) p1.getX(), (float) p1.getY());
            lineTo((float) p2.getX(), (float) p2.getY());
            lineTo((float) p3.getX(), (float) p3.getY());
            closePath();
        }

        @Override
        public void moveTo(float x, float y) {
            linePath.moveTo(x, y);
            currentPath.moveTo(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            linePath.lineTo(x, y);
            currentPath.lineTo(x, y);
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            linePath.curveTo(x1, y1, x2, y2, x3, y3);
            currentPath.curveTo(x1, y1, x2, y2, x3, y3);
        }

        @Override
        public Point2D getCurrentPoint() {
            return linePath.getCurrentPoint();
        }

        @Override
        public void closePath() {
            if (linePath.getCurrentPoint() != null) {
                linePath.closePath();
            }
            currentPath.closeSubpath();
        }

        @Override
        public void endPath() {
            paint(NO_OP, NONZERO_WINDING);
        }

        @Override
        public void strokePath() {
            paint(STROKE, NONZERO_WINDING);
        }

        @Override
        public void fillPath(int windingRule) {
            paint(FILL, toRule(windingRule));
        }

        @Override
        public void fillAndStrokePath(int windingRule) {
            paint(FILL | STROKE, toRule(windingRule));
        }

        @Override
        public void clip(int windingRule) {
            isClip = true;
            clipRule = toRule(windingRule);
        }

        @Override
        public void shadingFill(COSName shadingName) {
            // Shadings are not reported.
        }

        @Override
        public void drawImage(PDImage pdImage) {
            Matrix ctm = toMatrix(super.getGraphicsState().getCurrentTransformationMatrix());
            eventOccurred(new ImageRenderInfo(ctm, new PdfImageXObject(pdImage)), EventType.RENDER_IMAGE);
        }

        @Override
        protected void showText(byte[] string) throws IOException {
            PDFont font = super.getGraphicsState().getTextState().getFont();
            if (font == null) {
                font = PDType1Font.HELVETICA;
            }
            // The bytes of each character code, so that every glyph gets its own raw string.
            List<byte[]> split = new ArrayList<>();
            InputStream in = new ByteArrayInputStream(string);
            int offset = 0;
            while (in.available() > 0) {
                font.readCode(in);
                int next = string.length - in.available();
                split.add(Arrays.copyOfRange(string, offset, next));
                offset = next;
            }
            codes = split;
            codeIndex = 0;
            glyphs = new ArrayList<>();
            try {
                super.showText(string);
                if (!glyphs.isEmpty()) {
                    eventOccurred(new TextRenderInfo(glyphs, new PdfString(string)), EventType.RENDER_TEXT);
                }
            } finally {
                codes = null;
                glyphs = null;
            }
        }

        @Override
        protected void showGlyph(org.apache.pdfbox.util.Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
                throws IOException {
            if (glyphs == null) {
                return;
            }
            byte[] bytes = codeIndex < codes.size() ? codes.get(codeIndex++) : new byte[0];
            PDGraphicsState state = super.getGraphicsState();
            PDTextState textState = state.getTextState();
            float fontSize = textState.getFontSize();
            float charSpacing = textState.getCharacterSpacing();
            float wordSpacing = textState.getWordSpacing();
            float scaling = textState.getHorizontalScaling();
            boolean isWordSpace = bytes.length == 1 && code == 32;
            org.apache.pdfbox.util.Matrix textToUser = new org.apache.pdfbox.util.Matrix(1, 0, 0, 1, 0, textState.getRise())
                    .multiply(state.getTextMatrix()).multiply(state.getCurrentTransformationMatrix());
            float advance = displacement.getX() * fontSize * scaling / 100f;
            float width = (displacement.getX() * fontSize + charSpacing + (isWordSpace ? wordSpacing : 0)) * scaling / 100f;
            FontData data = fontData(font);
            float spaceWidth = (data.spaceWidth * fontSize + charSpacing + wordSpacing) * scaling / 100f;
            glyphs.add(new TextRenderInfo(toMatrix(textToUser), new PdfString(bytes), unicode(font, code), data.font,
                    fontSize, charSpacing, wordSpacing, scaling, advance, width, data.ascent * fontSize,
                    data.descent * fontSize, spaceWidth, tagHierarchy));
        }

        private String unicode(PDFont font, int code) throws IOException {
            String text = font.toUnicode(code);
            if (text != null) {
                return text;
            }
            return font instanceof PDSimpleFont ? String.valueOf((char) code) : "\uFFFD";
        }
    }
}
