/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.tagging;

import com.itextpdf.kernel.pdf.PdfName;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDObjectReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;

/** A structure element (a tag such as Table, TR or TD). */
public class PdfStructElem implements IStructureNode {

    private final PDStructureElement element;

    /** Bridge: wraps a PDFBox structure element. */
    public PdfStructElem(PDStructureElement element) {
        this.element = element;
    }

    /** The structure type (/S) as written, without role mapping. */
    public PdfName getRole() {
        String type = element.getStructureType();
        return new PdfName(type == null ? "" : type);
    }

    /**
     * The children in order: structure elements, and marked-content references for MCIDs, MCR
     * dictionaries and object references (the latter with MCID -1).
     */
    public List<IStructureNode> getKids() {
        return toNodes(element.getKids(), pageOf(element.getCOSObject()));
    }

    static List<IStructureNode> toNodes(List<Object> kids, COSDictionary page) {
        List<IStructureNode> nodes = new ArrayList<>(kids.size());
        for (Object kid : kids) {
            if (kid instanceof PDStructureElement) {
                nodes.add(new PdfStructElem((PDStructureElement) kid));
            } else if (kid instanceof Integer) {
                nodes.add(new PdfMcr((Integer) kid, page));
            } else if (kid instanceof PDMarkedContentReference) {
                PDMarkedContentReference mcr = (PDMarkedContentReference) kid;
                COSDictionary own = mcr.getCOSObject().getCOSDictionary(COSName.PG);
                nodes.add(new PdfMcr(mcr.getMCID(), own != null ? own : page));
            } else if (kid instanceof PDObjectReference) {
                COSDictionary own = ((PDObjectReference) kid).getCOSObject().getCOSDictionary(COSName.PG);
                nodes.add(new PdfMcr(-1, own != null ? own : page));
            }
        }
        return nodes;
    }

    /** The /Pg of the element or of its nearest ancestor that has one, or null. */
    private static COSDictionary pageOf(COSDictionary element) {
        COSDictionary node = element;
        for (int depth = 0; node != null && depth < 512; depth++) {
            COSDictionary page = node.getCOSDictionary(COSName.PG);
            if (page != null) {
                return page;
            }
            node = node.getCOSDictionary(COSName.P);
        }
        return null;
    }
}
