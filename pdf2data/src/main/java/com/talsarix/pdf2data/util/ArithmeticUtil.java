/*
 * Range checks with an optional gap that widens both ends, plus conversion of a page selection
 * given as positive and negative page numbers into a 1-based inclusive range clipped to the
 * document.
 */
package com.talsarix.pdf2data.util;

public class ArithmeticUtil {

    public static boolean isBetween(double min, double value, double max, boolean isStrict) {
        return isBetween(min, value, max, 0, isStrict);
    }

    /**
     * The gap widens the range on both sides: min 5, max 10, gap 1 accepts 4 and 11 when not
     * strict.
     */
    public static boolean isBetween(double min, double value, double max, double gap, boolean isStrict) {
        return isStrict
                ? min - gap < value && value < max + gap
                : min - gap <= value && value <= max + gap;
    }

    public static boolean isBetween(double min, double value, double max) {
        return isBetween(min, value, max, 0, false);
    }

    public static boolean isBetween(double min, double value, double max, double gap) {
        return isBetween(min, value, max, gap, false);
    }

    /**
     * pages holds the first and last positive numbers, then the first and last negative ones; 0
     * means unset and -1 maps to the last page. Example: {0, 0, -3, 0} with 10 pages gives (8,
     * 10).
     */
    public static Pair<Integer, Integer> getPages(int[] pages, int pagesInDocument) {
        int firstPosPage = pages[0], lastPosPage = pages[1], firstNegPage = pages[2], lastNegPage = pages[3];

        if (firstNegPage != 0) {
            firstNegPage = pagesInDocument + firstNegPage + 1;
        }

        if (lastNegPage != 0) {
            lastNegPage = pagesInDocument + lastNegPage + 1;
        }
        // A negative number reaching before page 1 yields the empty range (0, -1); for example,
        // -12 in a 10-page document becomes -1.
        if (firstNegPage < 0 || lastNegPage < 0) {
            return new Pair<>(0, -1);
        }

        int firstPage = firstPosPage == 0
                ? firstNegPage
                : Math.max(firstNegPage, firstPosPage);

        int lastPage = lastNegPage == 0
                ? (lastPosPage == 0 ? pagesInDocument : lastPosPage)
                : lastPosPage == 0
                ? lastNegPage
                : Math.min(lastNegPage, lastPosPage);

        return new Pair<>(Math.max(1, firstPage), Math.min(lastPage, pagesInDocument));
    }
}
