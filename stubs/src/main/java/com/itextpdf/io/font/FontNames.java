/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.io.font;

/** Names and style flags of a font. */
public class FontNames {

    private final String fontName;
    private final boolean bold;
    private final boolean italic;
    private final int fontWeight;

    public FontNames(String fontName, boolean bold, boolean italic, int fontWeight) {
        this.fontName = fontName;
        this.bold = bold;
        this.italic = italic;
        this.fontWeight = fontWeight;
    }

    /** The PostScript name (BaseFont) without a subset tag, or null when the font has none. */
    public String getFontName() {
        return fontName;
    }

    /** The ForceBold flag of the font descriptor. */
    public boolean isBold() {
        return bold;
    }

    /** The Italic flag of the font descriptor. */
    public boolean isItalic() {
        return italic;
    }

    /** The /FontWeight of the font descriptor (400 normal, 700 bold), or 0 when not given. */
    public int getFontWeight() {
        return fontWeight;
    }
}
