/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDResources;

/** A resource dictionary. */
public class PdfResources {

    private final PDResources resources;

    /** Bridge: wraps PDFBox resources. */
    public PdfResources(PDResources resources) {
        this.resources = resources;
    }

    public PdfResources(PdfDictionary dictionary) {
        this(new PDResources(dictionary.getCOSObject()));
    }

    /** Bridge: the wrapped PDFBox resources. */
    public PDResources getPDResources() {
        return resources;
    }

    public PdfDictionary getPdfObject() {
        return new PdfDictionary(resources.getCOSObject());
    }

    /** The sub-dictionary of the given kind (e.g. /XObject); an empty detached one if absent. */
    public PdfDictionary getResource(PdfName resType) {
        COSBase sub = resources.getCOSObject().getDictionaryObject(resType.getCOSObject());
        return sub instanceof COSDictionary ? new PdfDictionary((COSDictionary) sub) : new PdfDictionary();
    }
}
