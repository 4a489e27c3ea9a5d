/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.io.codec;

/** Base64 codec. */
public final class Base64 {

    private Base64() {
    }

    /** Standard Base64 with padding, no line breaks. */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
