/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.counter.event.IMetaInfo;

/** Options for opening a document; only carries event-counting meta info, which is not used. */
public class DocumentProperties {

    protected IMetaInfo metaInfo;

    public DocumentProperties() {
    }

    public DocumentProperties setEventCountingMetaInfo(IMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }
}
