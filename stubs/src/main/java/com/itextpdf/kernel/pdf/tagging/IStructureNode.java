/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.tagging;

/** A node of the structure tree: a structure element or a marked-content reference. */
public interface IStructureNode {
}
