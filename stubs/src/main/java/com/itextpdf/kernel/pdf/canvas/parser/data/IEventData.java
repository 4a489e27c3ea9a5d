/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser.data;

/** Marker for the data passed with a parser event. */
public interface IEventData {
}
