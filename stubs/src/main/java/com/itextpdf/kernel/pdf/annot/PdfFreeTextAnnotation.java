/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.annot;

import com.itextpdf.kernel.pdf.PdfDictionary;

/** A /FreeText annotation. */
public class PdfFreeTextAnnotation extends PdfAnnotation {

    public PdfFreeTextAnnotation(PdfDictionary pdfObject) {
        super(pdfObject);
    }
}
