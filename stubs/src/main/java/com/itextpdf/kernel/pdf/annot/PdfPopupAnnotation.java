/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.annot;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;

/** A /Popup annotation. */
public class PdfPopupAnnotation extends PdfAnnotation {

    public PdfPopupAnnotation(PdfDictionary pdfObject) {
        super(pdfObject);
    }

    /** The /Parent annotation, typed by its /Subtype, or null. */
    public PdfAnnotation getParent() {
        return makeAnnotation(getPdfObject().getAsDictionary(new PdfName("Parent")));
    }
}
