/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.annot;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;

/** A /Text (note) annotation. */
public class PdfTextAnnotation extends PdfAnnotation {

    public PdfTextAnnotation(Rectangle rect) {
        super(rect, PdfName.Text);
    }

    public PdfTextAnnotation(PdfDictionary pdfObject) {
        super(pdfObject);
    }

    /** /Name, the icon. */
    public PdfTextAnnotation setIconName(PdfName name) {
        put(new PdfName("Name"), name);
        return this;
    }
}
