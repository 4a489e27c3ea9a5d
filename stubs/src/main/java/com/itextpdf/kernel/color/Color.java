/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.color;

/** The older colour type; accepted wherever the newer one is. */
public class Color extends com.itextpdf.kernel.colors.Color {

    public static final Color GREEN = new Color(0, 1, 0);

    public Color(float red, float green, float blue) {
        super(red, green, blue);
    }
}
