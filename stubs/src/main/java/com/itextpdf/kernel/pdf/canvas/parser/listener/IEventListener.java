/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser.listener;

import com.itextpdf.kernel.pdf.canvas.parser.EventType;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;

import java.util.Set;

/** Receives the events of a content-stream processor, in content order. */
public interface IEventListener {

    /** Called once per event. The data object is an immutable snapshot and may be kept. */
    void eventOccurred(IEventData data, EventType type);

    /** The event types wanted, or {@code null} for all of them. */
    Set<EventType> getSupportedEvents();
}
