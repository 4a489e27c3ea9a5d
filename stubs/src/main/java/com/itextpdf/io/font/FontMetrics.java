/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.io.font;

/** Metrics of a font. */
public class FontMetrics {

    private final float italicAngle;

    public FontMetrics(float italicAngle) {
        this.italicAngle = italicAngle;
    }

    /** Degrees counterclockwise from the vertical; negative for fonts that slope right. */
    public float getItalicAngle() {
        return italicAngle;
    }
}
