/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.io.source;

/** Creates byte sources. */
public class RandomAccessSourceFactory {

    public RandomAccessSourceFactory() {
    }

    /** A source over the given array (not copied). */
    public IRandomAccessSource createSource(byte[] data) {
        return new ArraySource(data);
    }

    private static final class ArraySource implements IRandomAccessSource {
        private final byte[] data;

        ArraySource(byte[] data) {
            // A null array becomes an empty source in this stub, while iText's array source throws
            // on null.
            this.data = data == null ? new byte[0] : data;
        }

        @Override
        public int get(long position) {
            return position < 0 || position >= data.length ? -1 : data[(int) position] & 0xff;
        }

        @Override
        public int get(long position, byte[] bytes, int off, int len) {
            if (position < 0 || position >= data.length) {
                return -1;
            }
            int n = (int) Math.min(len, data.length - position);
            System.arraycopy(data, (int) position, bytes, off, n);
            return n;
        }

        @Override
        public long length() {
            return data.length;
        }
    }
}
