/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.annot;

import com.itextpdf.kernel.pdf.PdfDictionary;

/** A text markup annotation: /Underline, /Highlight, /StrikeOut or /Squiggly. */
public class PdfTextMarkupAnnotation extends PdfAnnotation {

    public PdfTextMarkupAnnotation(PdfDictionary pdfObject) {
        super(pdfObject);
    }
}
