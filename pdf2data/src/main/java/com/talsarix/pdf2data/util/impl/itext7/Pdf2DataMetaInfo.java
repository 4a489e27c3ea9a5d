/*
 * Holds one shared meta-info instance that IText7DocumentHelper attaches to each document it
 * opens.
 */
package com.talsarix.pdf2data.util.impl.itext7;

import com.itextpdf.kernel.counter.event.IMetaInfo;

public class Pdf2DataMetaInfo implements IMetaInfo {

    private static final Pdf2DataMetaInfo INSTANCE = new Pdf2DataMetaInfo();

    public static Pdf2DataMetaInfo getSimpleInstance() {
        return INSTANCE;
    }

}
