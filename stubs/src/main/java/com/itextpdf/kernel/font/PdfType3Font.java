/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.font;

import com.itextpdf.kernel.pdf.PdfDictionary;

import org.apache.pdfbox.pdmodel.font.PDType3Font;

/** A Type 3 font (glyphs drawn by content procedures). */
public class PdfType3Font extends PdfFont {

    /** Bridge: a PDFBox Type 3 font and its dictionary. */
    public PdfType3Font(PDType3Font font, PdfDictionary pdfObject) {
        super(font, pdfObject);
    }
}
