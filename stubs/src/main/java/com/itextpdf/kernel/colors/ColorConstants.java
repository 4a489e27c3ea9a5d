/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.colors;

/** Named RGB colours. */
public final class ColorConstants {

    public static final Color BLUE = new Color(0, 0, 1);
    public static final Color GREEN = new Color(0, 1, 0);

    private ColorConstants() {
    }
}
