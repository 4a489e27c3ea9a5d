/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSObject;

/** The reference of an indirect object. Equal when object and generation numbers match. */
public class PdfIndirectReference {

    private final COSObject object;

    /** Bridge: wraps a COS indirect object. */
    public PdfIndirectReference(COSObject object) {
        this.object = object;
    }

    /** Bridge: the wrapped COS indirect object. */
    public COSObject getCOSObject() {
        return object;
    }

    public int getObjNumber() {
        return (int) object.getObjectNumber();
    }

    public int getGenNumber() {
        return object.getGenerationNumber();
    }

    /** The referenced object. */
    public PdfObject getRefersTo() {
        return PdfObject.wrap(object.getObject());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PdfIndirectReference)) {
            return false;
        }
        COSObject other = ((PdfIndirectReference) o).object;
        if (other == object) {
            return true;
        }
        return object.getObjectNumber() > 0 && other.getObjectNumber() == object.getObjectNumber()
                && other.getGenerationNumber() == object.getGenerationNumber();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(object.getObjectNumber()) * 31 + object.getGenerationNumber();
    }

    @Override
    public String toString() {
        return getObjNumber() + " " + getGenNumber() + " R";
    }
}
