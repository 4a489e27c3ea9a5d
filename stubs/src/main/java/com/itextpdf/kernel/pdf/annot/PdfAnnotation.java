/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.annot;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfBoolean;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfString;

/** An annotation over its dictionary. Instances made from a page are typed by /Subtype. */
public abstract class PdfAnnotation {

    private static final PdfName TYPE = new PdfName("Type");
    private static final PdfName RECT = new PdfName("Rect");

    private final PdfDictionary pdfObject;

    protected PdfAnnotation(PdfDictionary pdfObject) {
        this.pdfObject = pdfObject;
    }

    /** A new annotation of the given subtype at (x, y, w, h). */
    protected PdfAnnotation(Rectangle rect, PdfName subtype) {
        this(new PdfDictionary());
        pdfObject.put(TYPE, new PdfName("Annot"));
        pdfObject.put(PdfName.Subtype, subtype);
        pdfObject.put(RECT, new PdfArray(rect));
    }

    /** The annotation for a dictionary, typed by its /Subtype; null for anything else. */
    public static PdfAnnotation makeAnnotation(PdfObject object) {
        if (!(object instanceof PdfDictionary)) {
            return null;
        }
        PdfDictionary dictionary = (PdfDictionary) object;
        PdfName subtype = dictionary.getAsName(PdfName.Subtype);
        String name = subtype == null ? "" : subtype.getValue();
        switch (name) {
            case "Text":
                return new PdfTextAnnotation(dictionary);
            case "Square":
                return new PdfSquareAnnotation(dictionary);
            case "Underline":
            case "Highlight":
            case "StrikeOut":
            case "Squiggly":
                return new PdfTextMarkupAnnotation(dictionary);
            case "FreeText":
                return new PdfFreeTextAnnotation(dictionary);
            case "Popup":
                return new PdfPopupAnnotation(dictionary);
            // Any other subtype, such as Link, Widget, Ink or Circle, becomes the generic Other
            // class in this stub. iText's makeAnnotation instead returns its own annotation
            // classes for those subtypes, for example PdfLinkAnnotation and PdfWidgetAnnotation.
            default:
                return new Other(dictionary);
        }
    }

    public PdfDictionary getPdfObject() {
        return pdfObject;
    }

    public PdfName getSubtype() {
        return pdfObject.getAsName(PdfName.Subtype);
    }

    /** /Contents, or null. */
    public PdfString getContents() {
        return pdfObject.getAsString(PdfName.Contents);
    }

    public PdfAnnotation setContents(String contents) {
        return setContents(new PdfString(contents));
    }

    public PdfAnnotation setContents(PdfString contents) {
        return put(PdfName.Contents, contents);
    }

    /** The live /Rect. */
    public PdfArray getRectangle() {
        return pdfObject.getAsArray(RECT);
    }

    public PdfAnnotation setRectangle(PdfArray array) {
        return put(RECT, array);
    }

    /** /C as RGB. */
    public PdfAnnotation setColor(Color color) {
        return put(new PdfName("C"), new PdfArray(color.getColorValue()));
    }

    /** /T. */
    public PdfAnnotation setTitle(PdfString title) {
        return put(new PdfName("T"), title);
    }

    public PdfString getTitle() {
        return pdfObject.getAsString(new PdfName("T"));
    }

    public PdfAnnotation setBorder(PdfArray border) {
        return put(new PdfName("Border"), border);
    }

    /** /Open. */
    public PdfAnnotation setOpen(boolean open) {
        return put(new PdfName("Open"), new PdfBoolean(open));
    }

    public PdfAnnotation put(PdfName key, PdfObject value) {
        pdfObject.put(key, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfAnnotation && ((PdfAnnotation) o).pdfObject.equals(pdfObject);
    }

    @Override
    public int hashCode() {
        return pdfObject.hashCode();
    }

    /** Any subtype without its own class. */
    private static final class Other extends PdfAnnotation {

        Other(PdfDictionary pdfObject) {
            super(pdfObject);
        }
    }
}
