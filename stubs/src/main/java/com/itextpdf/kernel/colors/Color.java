/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.colors;

import java.util.Arrays;

/** An RGB colour, components 0..1. */
public class Color {

    private final float[] colorValue;

    public Color(float red, float green, float blue) {
        this.colorValue = new float[] {red, green, blue};
    }

    /** The RGB components. */
    public float[] getColorValue() {
        return colorValue.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && Arrays.equals(((Color) o).colorValue, colorValue);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(colorValue);
    }
}
