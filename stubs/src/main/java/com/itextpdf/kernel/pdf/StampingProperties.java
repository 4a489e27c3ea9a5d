/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

/** Options for opening a document for stamping. */
public class StampingProperties extends DocumentProperties {

    public StampingProperties() {
    }
}
