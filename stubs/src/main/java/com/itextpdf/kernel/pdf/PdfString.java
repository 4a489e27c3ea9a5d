/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.apache.pdfbox.cos.COSString;

/** A PDF string. Equality is by content. */
public class PdfString extends PdfObject {

    /** Bridge: wraps a COS string. */
    public PdfString(COSString string) {
        super(string);
    }

    /** A text string (PDFDocEncoding where possible, otherwise UTF-16BE with a byte-order mark). */
    public PdfString(String value) {
        super(new COSString(value));
    }

    /** A string in the given encoding; "UnicodeBig" writes UTF-16BE with a byte-order mark. */
    public PdfString(String value, String encoding) {
        super(encode(value, encoding));
    }

    public PdfString(byte[] bytes) {
        super(new COSString(bytes));
    }

    private static COSString encode(String value, String encoding) {
        if (encoding == null || encoding.isEmpty() || "PDF".equals(encoding)) {
            return new COSString(value);
        }
        if ("UnicodeBig".equalsIgnoreCase(encoding) || "UTF-16BE".equalsIgnoreCase(encoding)) {
            byte[] text = value.getBytes(StandardCharsets.UTF_16BE);
            byte[] bytes = new byte[text.length + 2];
            bytes[0] = (byte) 0xFE;
            bytes[1] = (byte) 0xFF;
            System.arraycopy(text, 0, bytes, 2, text.length);
            return new COSString(bytes);
        }
        return new COSString(value.getBytes(Charset.forName(encoding)));
    }

    /** Bridge: the wrapped COS string. */
    @Override
    public COSString getCOSObject() {
        return (COSString) base;
    }

    /** Decoded text: UTF-16 when it starts with a byte-order mark, otherwise PDFDocEncoding. */
    public String toUnicodeString() {
        return getCOSObject().getString();
    }

    public String getValue() {
        return toUnicodeString();
    }

    /** The raw bytes. */
    public byte[] getValueBytes() {
        return getCOSObject().getBytes();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfString && java.util.Arrays.equals(((PdfString) o).getValueBytes(), getValueBytes());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(getValueBytes());
    }

    @Override
    public String toString() {
        return toUnicodeString();
    }
}
