/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.tagging;

import java.util.List;

import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;

/** The root of a tagged document's structure tree. */
public class PdfStructTreeRoot {

    private final PDStructureTreeRoot root;

    /** Bridge: wraps the PDFBox structure tree root. */
    public PdfStructTreeRoot(PDStructureTreeRoot root) {
        this.root = root;
    }

    /** The top-level structure elements, in document order. */
    public List<IStructureNode> getKids() {
        return PdfStructElem.toNodes(root.getKids(), null);
    }
}
