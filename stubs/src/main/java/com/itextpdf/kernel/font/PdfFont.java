/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.font;

import com.itextpdf.io.font.FontProgram;
import com.itextpdf.kernel.pdf.PdfDictionary;

import org.apache.pdfbox.pdmodel.font.PDFont;

/** A font used by page content. */
public class PdfFont {

    private final PDFont font;
    private final PdfDictionary pdfObject;
    private FontProgram fontProgram;

    /** Bridge: a PDFBox font and its dictionary (wrapped with its reference where known). */
    public PdfFont(PDFont font, PdfDictionary pdfObject) {
        this.font = font;
        this.pdfObject = pdfObject;
    }

    /** Names and metrics of the font; never null. */
    public FontProgram getFontProgram() {
        if (fontProgram == null) {
            fontProgram = new FontProgram(font);
        }
        return fontProgram;
    }

    /** The font dictionary. */
    public PdfDictionary getPdfObject() {
        return pdfObject;
    }
}
