/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSNumber;

/** A PDF number (integer or real). Equality is by value. */
public class PdfNumber extends PdfObject {

    /** Bridge: wraps a COS number. */
    public PdfNumber(COSNumber number) {
        super(number);
    }

    public PdfNumber(int value) {
        super(COSInteger.get(value));
    }

    public PdfNumber(double value) {
        // A double is kept only at float precision in this stub, unlike iText's PdfNumber, which
        // stores the double value as given.
        super(new COSFloat((float) value));
    }

    /** Bridge: the wrapped COS number. */
    @Override
    public COSNumber getCOSObject() {
        return (COSNumber) base;
    }

    public float floatValue() {
        return getCOSObject().floatValue();
    }

    public double doubleValue() {
        COSNumber n = getCOSObject();
        return n instanceof COSInteger ? n.longValue() : Double.parseDouble(Float.toString(n.floatValue()));
    }

    public int intValue() {
        return (int) getCOSObject().longValue();
    }

    public long longValue() {
        return getCOSObject().longValue();
    }

    public double getValue() {
        return doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfNumber && ((PdfNumber) o).doubleValue() == doubleValue();
    }

    @Override
    public int hashCode() {
        return Double.hashCode(doubleValue());
    }

    @Override
    public String toString() {
        return getCOSObject() instanceof COSInteger ? Long.toString(longValue()) : Float.toString(floatValue());
    }
}
