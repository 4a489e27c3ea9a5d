/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.colorspace;

import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfObject;

/** A colour space over its PDF object. */
public abstract class PdfColorSpace {

    private final PdfObject pdfObject;

    protected PdfColorSpace(PdfObject pdfObject) {
        this.pdfObject = pdfObject;
    }

    /** An indexed space for [/Indexed ...] (or /I), another kind otherwise. */
    public static PdfColorSpace makeColorSpace(PdfObject pdfObject) {
        if (pdfObject instanceof PdfArray && ((PdfArray) pdfObject).size() > 0) {
            PdfName family = ((PdfArray) pdfObject).getAsName(0);
            if (family != null && ("Indexed".equals(family.getValue()) || "I".equals(family.getValue()))) {
                return new PdfSpecialCs.Indexed(pdfObject);
            }
        }
        return new Other(pdfObject);
    }

    public PdfObject getPdfObject() {
        return pdfObject;
    }

    /** Any colour space without its own class. */
    private static final class Other extends PdfColorSpace {

        Other(PdfObject pdfObject) {
            super(pdfObject);
        }
    }
}
