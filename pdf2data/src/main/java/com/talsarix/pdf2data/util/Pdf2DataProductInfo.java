/*
 * Holds product name and version constants; the private constructor blocks instantiation.
 */
package com.talsarix.pdf2data.util;

public class Pdf2DataProductInfo {

    public static final String PRODUCT_NAME = "pdf2Data";
    public static final String MAJOR_VERSION = "2";
    public static final String MINOR_VERSION = "1";

    private Pdf2DataProductInfo() {}
}
