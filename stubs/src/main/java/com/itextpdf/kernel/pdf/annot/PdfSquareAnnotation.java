/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.annot;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;

/** A /Square annotation. */
public class PdfSquareAnnotation extends PdfAnnotation {

    public PdfSquareAnnotation(Rectangle rect) {
        super(rect, PdfName.Square);
    }

    public PdfSquareAnnotation(PdfDictionary pdfObject) {
        super(pdfObject);
    }
}
