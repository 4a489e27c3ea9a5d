/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

/** A PDF object: a thin wrapper over a (resolved) COS object. Equality is identity of that object. */
public abstract class PdfObject {

    final COSBase base;
    COSObject indirect;

    PdfObject(COSBase base) {
        this.base = base;
    }

    /** Bridge: the wrapped, resolved COS object. */
    public COSBase getCOSObject() {
        return base;
    }

    /** Bridge: wraps a COS object in the matching subtype, resolving an indirection; null for null. */
    public static PdfObject wrap(COSBase cos) {
        COSObject ref = null;
        if (cos instanceof COSObject) {
            ref = (COSObject) cos;
            cos = ref.getObject();
        }
        PdfObject result;
        if (cos instanceof COSStream) {
            result = new PdfStream((COSStream) cos);
        } else if (cos instanceof COSDictionary) {
            result = new PdfDictionary((COSDictionary) cos);
        } else if (cos instanceof COSArray) {
            result = new PdfArray((COSArray) cos);
        } else if (cos instanceof COSName) {
            result = new PdfName((COSName) cos);
        } else if (cos instanceof COSNumber) {
            result = new PdfNumber((COSNumber) cos);
        } else if (cos instanceof COSString) {
            result = new PdfString((COSString) cos);
        } else if (cos instanceof COSBoolean) {
            result = new PdfBoolean((COSBoolean) cos);
        } else {
            return null;
        }
        result.indirect = ref;
        return result;
    }

    /** The reference of an indirect object, or null if the object is direct (or its reference is unknown). */
    public PdfIndirectReference getIndirectReference() {
        return indirect == null ? null : new PdfIndirectReference(indirect);
    }

    /** The COS value to store when this object is put into a container: the reference if known. */
    COSBase toStored() {
        return indirect != null ? indirect : base;
    }

    static COSBase stored(PdfObject object) {
        return object == null ? null : object.toStored();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfObject && ((PdfObject) o).base == base;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(base);
    }

    @Override
    public String toString() {
        return String.valueOf(base);
    }
}
