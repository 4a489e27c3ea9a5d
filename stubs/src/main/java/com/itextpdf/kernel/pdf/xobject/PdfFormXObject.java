/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.xobject;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;

/** A form XObject. */
public class PdfFormXObject extends PdfXObject {

    private static final PdfName RESOURCES = new PdfName("Resources");

    public PdfFormXObject(PdfStream pdfObject) {
        super(pdfObject);
    }

    /** The form's own /Resources, or null. */
    public PdfResources getResources() {
        PdfDictionary resources = getPdfObject().getAsDictionary(RESOURCES);
        return resources == null ? null : new PdfResources(resources);
    }
}
