/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import java.util.LinkedHashSet;
import java.util.Set;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** A PDF dictionary; reads and writes go through to the wrapped COSDictionary. */
public class PdfDictionary extends PdfObject {

    public PdfDictionary() {
        this(new COSDictionary());
    }

    /** Bridge: wraps a COS dictionary. */
    public PdfDictionary(COSDictionary dictionary) {
        super(dictionary);
    }

    /** Bridge: the wrapped COS dictionary. */
    @Override
    public COSDictionary getCOSObject() {
        return (COSDictionary) base;
    }

    /** The entry (indirections resolved), or null if absent. */
    public PdfObject get(PdfName key) {
        return wrap(getCOSObject().getItem(key.getCOSObject()));
    }

    /** Writes the entry and returns the previous value (null removes the entry). */
    public PdfObject put(PdfName key, PdfObject value) {
        PdfObject old = get(key);
        getCOSObject().setItem(key.getCOSObject(), stored(value));
        return old;
    }

    /** Removes the entry and returns its previous value. */
    public PdfObject remove(PdfName key) {
        PdfObject old = get(key);
        getCOSObject().removeItem(key.getCOSObject());
        return old;
    }

    public boolean containsKey(PdfName key) {
        return getCOSObject().containsKey(key.getCOSObject());
    }

    public int size() {
        return getCOSObject().size();
    }

    public Set<PdfName> keySet() {
        Set<PdfName> keys = new LinkedHashSet<>();
        for (COSName name : getCOSObject().keySet()) {
            keys.add(new PdfName(name));
        }
        return keys;
    }

    public PdfDictionary getAsDictionary(PdfName key) {
        PdfObject o = get(key);
        return o instanceof PdfDictionary ? (PdfDictionary) o : null;
    }

    public PdfStream getAsStream(PdfName key) {
        PdfObject o = get(key);
        return o instanceof PdfStream ? (PdfStream) o : null;
    }

    public PdfArray getAsArray(PdfName key) {
        PdfObject o = get(key);
        return o instanceof PdfArray ? (PdfArray) o : null;
    }

    public PdfName getAsName(PdfName key) {
        PdfObject o = get(key);
        return o instanceof PdfName ? (PdfName) o : null;
    }

    public PdfNumber getAsNumber(PdfName key) {
        PdfObject o = get(key);
        return o instanceof PdfNumber ? (PdfNumber) o : null;
    }

    public PdfString getAsString(PdfName key) {
        PdfObject o = get(key);
        return o instanceof PdfString ? (PdfString) o : null;
    }

    /** The number as a (signed 32-bit) int, or null if absent or not a number. */
    public Integer getAsInt(PdfName key) {
        PdfNumber n = getAsNumber(key);
        return n == null ? null : n.intValue();
    }

    public Float getAsFloat(PdfName key) {
        PdfNumber n = getAsNumber(key);
        return n == null ? null : n.floatValue();
    }
}
