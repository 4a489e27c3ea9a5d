/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser.listener;

/** A listener that assembles the text of the events it received. */
public interface ITextExtractionStrategy extends IEventListener {

    /** The text of all events received so far. */
    String getResultantText();
}
