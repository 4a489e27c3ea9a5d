/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.colorspace;

import com.itextpdf.kernel.pdf.PdfObject;

/** Special colour spaces. */
public abstract class PdfSpecialCs extends PdfColorSpace {

    protected PdfSpecialCs(PdfObject pdfObject) {
        super(pdfObject);
    }

    /** An /Indexed colour space. */
    public static class Indexed extends PdfSpecialCs {

        public Indexed(PdfObject pdfObject) {
            super(pdfObject);
        }
    }
}
