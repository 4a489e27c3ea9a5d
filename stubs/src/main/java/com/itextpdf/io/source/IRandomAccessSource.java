/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.io.source;

/** Random read access to a sequence of bytes. */
public interface IRandomAccessSource {

    /** The byte at {@code position} (0-255), or -1 past the end. */
    int get(long position);

    /** Copies up to {@code len} bytes from {@code position}; returns the count, or -1 past the end. */
    int get(long position, byte[] bytes, int off, int len);

    /** Number of bytes. */
    long length();
}
