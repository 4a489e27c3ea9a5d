/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;

/** A PDF array; changes go through to the wrapped COSArray. */
public class PdfArray extends PdfObject {

    public PdfArray() {
        this(new COSArray());
    }

    /** Bridge: wraps a COS array. */
    public PdfArray(COSArray array) {
        super(array);
    }

    /** [x y x+w y+h]. */
    public PdfArray(Rectangle rectangle) {
        this(new float[] {rectangle.getLeft(), rectangle.getBottom(), rectangle.getRight(), rectangle.getTop()});
    }

    public PdfArray(float[] values) {
        this();
        for (float v : values) {
            getCOSObject().add(new COSFloat(v));
        }
    }

    public PdfArray(double[] values) {
        this();
        for (double v : values) {
            getCOSObject().add(new COSFloat((float) v));
        }
    }

    /** Bridge: the wrapped COS array. */
    @Override
    public COSArray getCOSObject() {
        return (COSArray) base;
    }

    public void add(PdfObject object) {
        getCOSObject().add(stored(object));
    }

    public int size() {
        return getCOSObject().size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /** Element i (indirections resolved). */
    public PdfObject get(int index) {
        return wrap(getCOSObject().get(index));
    }

    public PdfNumber getAsNumber(int index) {
        PdfObject o = get(index);
        return o instanceof PdfNumber ? (PdfNumber) o : null;
    }

    public PdfName getAsName(int index) {
        PdfObject o = get(index);
        return o instanceof PdfName ? (PdfName) o : null;
    }

    public PdfArray getAsArray(int index) {
        PdfObject o = get(index);
        return o instanceof PdfArray ? (PdfArray) o : null;
    }

    public PdfDictionary getAsDictionary(int index) {
        PdfObject o = get(index);
        return o instanceof PdfDictionary ? (PdfDictionary) o : null;
    }

    public PdfString getAsString(int index) {
        PdfObject o = get(index);
        return o instanceof PdfString ? (PdfString) o : null;
    }

    /** [llx lly urx ury] as a normalized rectangle. */
    public Rectangle toRectangle() {
        // A missing or non-numeric entry here throws a raw NullPointerException or index error,
        // where iText wraps the failure in a PdfException.
        float x1 = getAsNumber(0).floatValue();
        float y1 = getAsNumber(1).floatValue();
        float x2 = getAsNumber(2).floatValue();
        float y2 = getAsNumber(3).floatValue();
        return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public float[] toFloatArray() {
        float[] result = new float[size()];
        for (int i = 0; i < result.length; i++) {
            PdfNumber n = getAsNumber(i);
            // This stub turns a non-numeric entry into 0, where iText throws a PdfException for
            // the whole conversion.
            result[i] = n == null ? 0 : n.floatValue();
        }
        return result;
    }
}
