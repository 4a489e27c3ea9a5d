/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser;

/** Kinds of events a {@link PdfCanvasProcessor} sends to its listener. */
public enum EventType {
    /** The data is a {@code TextRenderInfo}: one string shown by a text operator. */
    RENDER_TEXT,
    /** The data is an {@code ImageRenderInfo}: one image XObject or inline image drawn. */
    RENDER_IMAGE
}
