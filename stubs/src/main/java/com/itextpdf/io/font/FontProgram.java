/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.io.font;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

/** Names and metrics of a font, read from its font dictionary and descriptor. */
public class FontProgram {

    private final FontNames fontNames;
    private final FontMetrics fontMetrics;

    /** Bridge: the program of a PDFBox font. */
    public FontProgram(PDFont font) {
        PDFontDescriptor descriptor = font.getFontDescriptor();
        String name = font instanceof PDType3Font ? null : font.getName();
        if (name != null && name.length() > 7 && name.charAt(6) == '+' && name.substring(0, 6).matches("[A-Z]{6}")) {
            name = name.substring(7);
        }
        boolean bold = descriptor != null && descriptor.isForceBold();
        boolean italic = descriptor != null && descriptor.isItalic();
        int weight = descriptor != null ? Math.round(descriptor.getFontWeight()) : 0;
        this.fontNames = new FontNames(name, bold, italic, weight);
        this.fontMetrics = new FontMetrics(descriptor != null ? descriptor.getItalicAngle() : 0);
    }

    public FontNames getFontNames() {
        return fontNames;
    }

    public FontMetrics getFontMetrics() {
        return fontMetrics;
    }
}
