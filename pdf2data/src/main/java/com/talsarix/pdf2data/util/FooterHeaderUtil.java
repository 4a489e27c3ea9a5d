/*
 * Estimates the header and footer heights shared by a document's rendered pages by comparing each
 * pair of consecutive pages in horizontal bands, from the top for the header and from the bottom
 * for the footer. Each pair scans only up to the limit left by the previous pair, so the result
 * reflects rows that match across all pairs seen. Comparison of a side stops once its limit is 0
 * or the page widths differ. fit must run before the getters, and it clears the renderer
 * afterwards even when it fails.
 */
package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.structure.ImageWrapper;

public class FooterHeaderUtil {
    /**
     * After fit, this is the number of rows from the bottom edge that repeat on the compared
     * pages; it is set to 0 when page widths differ.
     */
    private int footer; // distance from the bottom of the page
    /**
     * Counted from the top while scanning, then converted by fit into a distance from the bottom.
     */
    private int header;

    public void fit(PdfRenderer pdfRenderer, boolean calculateFooter, boolean calculateHeader) throws InterruptedException {
        try {
            ImageWrapper firstPage = pdfRenderer.getImage(0);

            // Both limits start at the full page height, so the first pair may scan the whole
            // page.
            footer = firstPage.getHeight();
            header = firstPage.getHeight();

            int h = firstPage.getHeight();
            for (int i = 0; i < pdfRenderer.size() - 1 && (calculateFooter || calculateHeader); ++i) {
                ImageWrapper leftImage = pdfRenderer.getImage(i);
                ImageWrapper rightImage = pdfRenderer.getImage(i + 1);
                // A missing page ends the scan at once; the header conversion below still runs.
                // The finally block still clears the renderer.
                if (leftImage == null || rightImage == null) {
                    break;
                }
                if (calculateFooter) {
                    calculateFooter = calculateFooter(leftImage, rightImage);
                }
                if (calculateHeader) {
                    calculateHeader = calculateHeader(leftImage, rightImage);
                }
            }
            // Converts the top-based header depth into a distance from the bottom. With height
            // 1000, 80 matching rows give 920, no matching rows give 1000, and a single-page
            // document gives 0. A width mismatch leaves Integer.MAX_VALUE unconverted.
            if (calculateHeader || header == 0) {
                header = h - header;
            }
        } finally {
            pdfRenderer.clear();
        }
    }

    public void fit(PdfRenderer pdfRenderer) throws InterruptedException {
        fit(pdfRenderer, true, true);
    }

    public int getFooter() {
        return footer;
    }

    public int getHeader() {
        return header;
    }

    /**
     * Returning false stops further header comparisons. Otherwise it scans 10-row bands downward
     * from the top and sets header to the start row of the first band that differs.
     */
    private boolean calculateHeader(ImageWrapper leftImage, ImageWrapper rightImage) {
        if (header == 0) {
            return false;
        }

        if (leftImage.getWidth() != rightImage.getWidth()) {
            header = Integer.MAX_VALUE;
            return false;
        }

        final double THRESHOLD_CONSTANT = 0.02;
        final int STEP_FOR_ALGORITHM = 10;
        final int SHRINK_CONSTANT = 16;

        int localHeaderBottom = -STEP_FOR_ALGORITHM;
        boolean thresholdFlag = false;

        while (localHeaderBottom < header) {
            // take next line (to the bottom)
            localHeaderBottom += STEP_FOR_ALGORITHM;

            // thresholding
            double bad_pixels = 0;

            int pageHeight = Math.min(leftImage.getHeight(), rightImage.getHeight());

            for (int x = 0; x < leftImage.getWidth(); ++x)
                for (int y = localHeaderBottom; y < Math.min(localHeaderBottom + STEP_FOR_ALGORITHM, pageHeight); ++y) {
                    int leftPixel = leftImage.getRGB(x, y);
                    int rightPixel = rightImage.getRGB(x, y);
                    bad_pixels += isBadPixels(SHRINK_CONSTANT, leftPixel, rightPixel);
                }

            // Fraction of differing pixels in the band: width 600 gives 6000 pixels, so fewer than
            // 120 differing pixels pass the 0.02 threshold.
            bad_pixels = (bad_pixels * 1.0) / STEP_FOR_ALGORITHM / leftImage.getWidth();

            thresholdFlag = bad_pixels < THRESHOLD_CONSTANT;
            if (!thresholdFlag) {
                break;
            }
        }

        // The band start can step past the current limit; if every band matched, the limit is kept
        // instead.
        if (localHeaderBottom >= header && thresholdFlag) {
            localHeaderBottom = header;
        }

        header = localHeaderBottom;
        return true;
    }

    /**
     * Mirrors calculateHeader on 5-row bands counted up from the bottom, so footer is a row count
     * from the bottom edge.
     */
    private boolean calculateFooter(ImageWrapper leftImage, ImageWrapper rightImage) {
        if (footer == 0) {
            return false;
        }

        if (leftImage.getWidth() != rightImage.getWidth()) {
            footer = 0;
            return false;
        }

        final double THRESHOLD_CONSTANT = 0.02;
        final int STEP_FOR_ALGORITHM = 5;
        final int SHRINK_CONSTANT = 16;

        int localFooterTop = -STEP_FOR_ALGORITHM;
        boolean thresholdFlag = false;

        while (localFooterTop < footer) {
            // take next line (to the top)
            localFooterTop += STEP_FOR_ALGORITHM;

            // thresholding
            double bad_pixels = 0;

            int pageHeight = Math.min(leftImage.getHeight(), rightImage.getHeight());

            for (int x = 0; x < leftImage.getWidth(); ++x)
                for (int y = localFooterTop; y < Math.min(localFooterTop + STEP_FOR_ALGORITHM, pageHeight); ++y) {
                    // y counts from the bottom, so it maps to height - y - 1 in each image, which
                    // aligns pages of different heights by their bottoms.
                    int leftPixel = leftImage.getRGB(x, leftImage.getHeight() - y - 1);
                    int rightPixel = rightImage.getRGB(x, rightImage.getHeight() - y - 1);
                    bad_pixels += isBadPixels(SHRINK_CONSTANT, leftPixel, rightPixel);
                }

            bad_pixels = (bad_pixels * 1.0) / STEP_FOR_ALGORITHM / leftImage.getWidth();

            thresholdFlag = bad_pixels < THRESHOLD_CONSTANT;
            if (!thresholdFlag) {
                break;
            }
        }

        if (localFooterTop >= footer && thresholdFlag) {
            localFooterTop = footer;
        }

        footer = localFooterTop;
        return true;
    }

    /**
     * Quantizes each 8-bit channel into 16 buckets and returns 1 if any bucket differs; alpha is
     * ignored. For example, 100 and 110 share bucket 6, while 111 and 112 fall into buckets 6 and
     * 7.
     */
    private int isBadPixels(int SHRINK_CONSTANT, int leftPixel, int rightPixel) {
        int leftR = (leftPixel >> 16) & 0xff;
        int rightR = (rightPixel >> 16) & 0xff;
        int leftG = (leftPixel >> 8) & 0xff;
        int rightG = (rightPixel >> 8) & 0xff;
        int leftB = leftPixel & 0xff;
        int rightB = rightPixel & 0xff;
        return (leftR / SHRINK_CONSTANT == rightR / SHRINK_CONSTANT &&
                leftG / SHRINK_CONSTANT == rightG / SHRINK_CONSTANT &&
                leftB / SHRINK_CONSTANT == rightB / SHRINK_CONSTANT) ?
                0 : 1;
    }

}
