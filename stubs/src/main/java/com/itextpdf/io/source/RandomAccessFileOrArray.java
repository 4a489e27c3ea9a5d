/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.io.source;

/** A byte source read sequentially with a movable position. */
public class RandomAccessFileOrArray {
    private final IRandomAccessSource source;
    private long position;

    public RandomAccessFileOrArray(IRandomAccessSource source) {
        this.source = source;
    }

    /** The next byte (0-255), or -1 at the end. */
    public int read() {
        int b = source.get(position);
        if (b >= 0) {
            position++;
        }
        return b;
    }

    /** The next byte without consuming it, or -1 at the end. */
    public int peek() {
        return source.get(position);
    }

    public long getPosition() {
        return position;
    }

    public void seek(long pos) {
        position = Math.max(0, Math.min(pos, source.length()));
    }

    public long length() {
        return source.length();
    }
}
