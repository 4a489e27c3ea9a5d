/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.tagging;

import com.itextpdf.kernel.pdf.PdfDictionary;

import org.apache.pdfbox.cos.COSDictionary;

/** A reference from the structure tree to marked content (or to an object) on a page. */
public class PdfMcr implements IStructureNode {

    private final int mcid;
    private final COSDictionary page;

    PdfMcr(int mcid, COSDictionary page) {
        this.mcid = mcid;
        this.page = page;
    }

    /** The MCID, or -1 for an object reference. */
    public int getMcid() {
        return mcid;
    }

    /** The page dictionary the content is on (its own /Pg or the element's), or null. */
    public PdfDictionary getPageObject() {
        return page == null ? null : new PdfDictionary(page);
    }
}
