/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

/** A content-stream operator, kept as its text. */
public class PdfLiteral extends PdfObject {

    private final String value;

    public PdfLiteral(String value) {
        super(null);
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfLiteral && ((PdfLiteral) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /** The operator text, e.g. "Do". */
    @Override
    public String toString() {
        return value;
    }
}
