/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSBoolean;

/** A PDF boolean. */
public class PdfBoolean extends PdfObject {

    public PdfBoolean(COSBoolean cos) {
        super(cos);
    }

    public PdfBoolean(boolean value) {
        super(COSBoolean.getBoolean(value));
    }

    public boolean getValue() {
        return ((COSBoolean) base).getValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfBoolean && ((PdfBoolean) o).getValue() == getValue();
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(getValue());
    }
}
