/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser.data;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.LineSegment;
import com.itextpdf.kernel.geom.Matrix;
import com.itextpdf.kernel.geom.Vector;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.kernel.pdf.canvas.CanvasTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One string shown by a text operator, or (from {@link #getCharacterRenderInfos()}) one glyph of
 * it. Immutable. The lines are in user space; widths are in the text space of
 * {@code textToUserSpaceTransformMatrix}, which holds the text matrix, the rise and the CTM but not
 * the font size or the horizontal scaling.
 */
public class TextRenderInfo implements IEventData {

    private final Matrix textToUserSpaceTransformMatrix;
    private final PdfString pdfString;
    private final String text;
    private final PdfFont font;
    private final float fontSize;
    private final float charSpacing;
    private final float wordSpacing;
    private final float horizontalScaling;
    /** Advance including char and word spacing, times the horizontal scaling. */
    private final float unscaledWidth;
    /** Advance of a space glyph in this state. */
    private final float spaceWidth;
    private final List<CanvasTag> canvasTagHierarchy;
    private final List<TextRenderInfo> characters;
    private final LineSegment baseline;
    private final LineSegment ascentLine;
    private final LineSegment descentLine;

    /**
     * Bridge: one glyph. {@code advance} is its width without char and word spacing,
     * {@code unscaledWidth} with them; both include the horizontal scaling. {@code ascent} and
     * {@code descent} (negative below the baseline) and {@code spaceWidth} are in the same text
     * space, font size applied. {@code tags} lists the enclosing marked-content tags, innermost
     * first.
     */
    public TextRenderInfo(Matrix textToUserSpace, PdfString pdfString, String text, PdfFont font, float fontSize,
            float charSpacing, float wordSpacing, float horizontalScaling, float advance, float unscaledWidth,
            float ascent, float descent, float spaceWidth, List<CanvasTag> tags) {
        this.textToUserSpaceTransformMatrix = textToUserSpace;
        this.pdfString = pdfString;
        this.text = text;
        this.font = font;
        this.fontSize = fontSize;
        this.charSpacing = charSpacing;
        this.wordSpacing = wordSpacing;
        this.horizontalScaling = horizontalScaling;
        this.unscaledWidth = unscaledWidth;
        this.spaceWidth = spaceWidth;
        this.canvasTagHierarchy = tags;
        this.characters = null;
        this.baseline = line(0, advance);
        this.ascentLine = line(ascent, advance);
        this.descentLine = line(descent, advance);
    }

    /** Bridge: a whole string made of the given glyphs (at least one). */
    public TextRenderInfo(List<TextRenderInfo> glyphs, PdfString pdfString) {
        TextRenderInfo first = glyphs.get(0);
        TextRenderInfo last = glyphs.get(glyphs.size() - 1);
        StringBuilder sb = new StringBuilder();
        float width = 0;
        for (TextRenderInfo glyph : glyphs) {
            sb.append(glyph.text);
            width += glyph.unscaledWidth;
        }
        this.textToUserSpaceTransformMatrix = first.textToUserSpaceTransformMatrix;
        this.pdfString = pdfString;
        this.text = sb.toString();
        this.font = first.font;
        this.fontSize = first.fontSize;
        this.charSpacing = first.charSpacing;
        this.wordSpacing = first.wordSpacing;
        this.horizontalScaling = first.horizontalScaling;
        this.unscaledWidth = width;
        this.spaceWidth = first.spaceWidth;
        this.canvasTagHierarchy = first.canvasTagHierarchy;
        this.characters = Collections.unmodifiableList(new ArrayList<>(glyphs));
        this.baseline = new LineSegment(first.baseline.getStartPoint(), last.baseline.getEndPoint());
        this.ascentLine = new LineSegment(first.ascentLine.getStartPoint(), last.ascentLine.getEndPoint());
        this.descentLine = new LineSegment(first.descentLine.getStartPoint(), last.descentLine.getEndPoint());
    }

    private LineSegment line(float y, float width) {
        return new LineSegment(new Vector(0, y, 1).cross(textToUserSpaceTransformMatrix),
                new Vector(width, y, 1).cross(textToUserSpaceTransformMatrix));
    }

    /** One info per glyph, in order; a glyph's own list holds just itself. */
    public List<TextRenderInfo> getCharacterRenderInfos() {
        return characters != null ? characters : Collections.singletonList(this);
    }

    /** The Unicode text (a glyph may map to more than one char). */
    public String getText() {
        return text;
    }

    /** The /ActualText of the innermost enclosing marked content that has one, or null. */
    public String getActualText() {
        for (CanvasTag tag : canvasTagHierarchy) {
            String actualText = tag.getActualText();
            if (actualText != null) {
                return actualText;
            }
        }
        return null;
    }

    /** The enclosing marked-content tags, innermost first; one sequence gives one shared instance. */
    public List<CanvasTag> getCanvasTagHierarchy() {
        return canvasTagHierarchy;
    }

    /** The MCID of the innermost enclosing marked content that has one, or -1. */
    public int getMcid() {
        for (CanvasTag tag : canvasTagHierarchy) {
            int mcid = tag.getMcid();
            if (mcid != -1) {
                return mcid;
            }
        }
        return -1;
    }

    /** The baseline in user space, from the glyph origin to the end of its advance. */
    public LineSegment getBaseline() {
        return baseline;
    }

    /** The baseline raised by the font ascent, in user space. */
    public LineSegment getAscentLine() {
        return ascentLine;
    }

    /** The baseline lowered by the font descent, in user space. */
    public LineSegment getDescentLine() {
        return descentLine;
    }

    /** The advance in text space, including char spacing and word spacing, times Th/100. */
    public float getUnscaledWidth() {
        return unscaledWidth;
    }

    /** The width of a space in this font and state, in user space. */
    public float getSingleSpaceWidth() {
        Vector origin = new Vector(0, 0, 1).cross(textToUserSpaceTransformMatrix);
        Vector end = new Vector(spaceWidth, 0, 1).cross(textToUserSpaceTransformMatrix);
        return end.subtract(origin).length();
    }

    public float getCharSpacing() {
        return charSpacing;
    }

    public float getWordSpacing() {
        return wordSpacing;
    }

    /** The Tf size as given (it may be negative). */
    public float getFontSize() {
        return fontSize;
    }

    /** The horizontal scaling as a percentage (100 is normal). */
    public float getHorizontalScaling() {
        return horizontalScaling;
    }

    /** The raw bytes shown. */
    public PdfString getPdfString() {
        return pdfString;
    }

    public PdfFont getFont() {
        return font;
    }
}
