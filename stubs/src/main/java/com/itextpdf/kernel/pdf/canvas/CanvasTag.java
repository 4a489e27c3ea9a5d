/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * One marked-content sequence (BMC or BDC ... EMC). Every piece of content inside the sequence
 * refers to the same instance, so tags can be compared by identity.
 */
public class CanvasTag {

    private final COSDictionary properties;

    /** Bridge: a tag with its (resolved) property list, which is null for BMC. */
    public CanvasTag(COSDictionary properties) {
        this.properties = properties;
    }

    /** The /MCID of the property list, or -1 when there is none. */
    public int getMcid() {
        return properties == null ? -1 : properties.getInt(COSName.MCID, -1);
    }

    /** The /ActualText of the property list, or null. */
    public String getActualText() {
        return properties == null ? null : properties.getString(COSName.ACTUAL_TEXT);
    }
}
