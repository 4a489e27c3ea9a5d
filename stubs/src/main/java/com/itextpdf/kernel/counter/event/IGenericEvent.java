/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.counter.event;

/** An event that can be counted. */
public interface IGenericEvent {

    String getOriginId();

    String getEventType();
}
