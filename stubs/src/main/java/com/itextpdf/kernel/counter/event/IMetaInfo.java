/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.counter.event;

/** Marker for meta information attached to counted events. */
public interface IMetaInfo {
}
