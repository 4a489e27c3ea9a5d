/*
 * Describes an iText generic event; the private constructor limits instances to the shared
 * RECOGNIZE constant.
 */
package com.talsarix.pdf2data.event;

import com.itextpdf.kernel.counter.event.IGenericEvent;

public class Pdf2DataEvent implements IGenericEvent {

    public static final Pdf2DataEvent RECOGNIZE = new Pdf2DataEvent("recognize");

    private String subtype;

    private Pdf2DataEvent(String subtype) {
        this.subtype = subtype;
    }

    @Override
    public String getOriginId() {
        return "com.talsarix.pdf2data";
    }

    @Override
    public String getEventType() {
        // Prefixing the subtype gives RECOGNIZE the type pdf2data-recognize.
        return "pdf2data-" + subtype;
    }
}
