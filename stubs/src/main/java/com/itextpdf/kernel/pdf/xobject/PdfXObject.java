/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.xobject;

import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfStream;

/** An XObject over its stream. */
public abstract class PdfXObject {

    private final PdfStream pdfObject;

    protected PdfXObject(PdfStream pdfObject) {
        this.pdfObject = pdfObject;
    }

    /** A form XObject for /Subtype /Form, otherwise an image XObject. */
    public static PdfXObject makeXObject(PdfStream stream) {
        if (PdfName.Form.equals(stream.getAsName(PdfName.Subtype))) {
            return new PdfFormXObject(stream);
        }
        return new PdfImageXObject(stream);
    }

    /** The live XObject stream. */
    public PdfStream getPdfObject() {
        return pdfObject;
    }
}
