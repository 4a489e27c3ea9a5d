/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSName;

/** A PDF name. Equality is by value. */
public class PdfName extends PdfObject implements Comparable<PdfName> {

    /**
     * Only these names are predefined as constants in this stub, whereas iText's PdfName declares
     * many more.
     */
    public static final PdfName Annots = new PdfName("Annots");
    public static final PdfName ArtBox = new PdfName("ArtBox");
    public static final PdfName BleedBox = new PdfName("BleedBox");
    public static final PdfName ColorSpace = new PdfName("ColorSpace");
    public static final PdfName Contents = new PdfName("Contents");
    public static final PdfName CropBox = new PdfName("CropBox");
    public static final PdfName Encrypt = new PdfName("Encrypt");
    public static final PdfName Form = new PdfName("Form");
    public static final PdfName FreeText = new PdfName("FreeText");
    public static final PdfName Highlight = new PdfName("Highlight");
    public static final PdfName Image = new PdfName("Image");
    public static final PdfName Mask = new PdfName("Mask");
    public static final PdfName MediaBox = new PdfName("MediaBox");
    public static final PdfName P = new PdfName("P");
    public static final PdfName SMask = new PdfName("SMask");
    public static final PdfName Square = new PdfName("Square");
    public static final PdfName Squiggly = new PdfName("Squiggly");
    public static final PdfName StrikeOut = new PdfName("StrikeOut");
    public static final PdfName Subtype = new PdfName("Subtype");
    public static final PdfName Text = new PdfName("Text");
    public static final PdfName TrimBox = new PdfName("TrimBox");
    public static final PdfName Underline = new PdfName("Underline");
    public static final PdfName XObject = new PdfName("XObject");

    /** A name from its text, without the leading slash. */
    public PdfName(String value) {
        this(COSName.getPDFName(value));
    }

    /** Bridge: wraps a COS name. */
    public PdfName(COSName name) {
        super(name);
    }

    /** Bridge: the wrapped COS name. */
    @Override
    public COSName getCOSObject() {
        return (COSName) base;
    }

    /** The name text without the slash. */
    public String getValue() {
        return getCOSObject().getName();
    }

    @Override
    public int compareTo(PdfName other) {
        return getValue().compareTo(other.getValue());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfName && ((PdfName) o).getValue().equals(getValue());
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public String toString() {
        return "/" + getValue();
    }
}
