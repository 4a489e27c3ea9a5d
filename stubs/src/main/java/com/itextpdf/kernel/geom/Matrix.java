/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.geom;

import java.util.Arrays;

/** A 3x3 affine matrix [a b 0; c d 0; e f 1], stored row by row; points are row vectors. */
public class Matrix {

    public static final int I11 = 0;
    public static final int I12 = 1;
    public static final int I13 = 2;
    public static final int I21 = 3;
    public static final int I22 = 4;
    public static final int I23 = 5;
    public static final int I31 = 6;
    public static final int I32 = 7;
    public static final int I33 = 8;

    private final float[] vals;

    /** The identity. */
    public Matrix() {
        this(1, 0, 0, 1, 0, 0);
    }

    /** A translation. */
    public Matrix(float tx, float ty) {
        this(1, 0, 0, 1, tx, ty);
    }

    public Matrix(float a, float b, float c, float d, float e, float f) {
        vals = new float[] {a, b, 0, c, d, 0, e, f, 1};
    }

    public Matrix(float e11, float e12, float e13, float e21, float e22, float e23, float e31, float e32, float e33) {
        vals = new float[] {e11, e12, e13, e21, e22, e23, e31, e32, e33};
    }

    public float get(int index) {
        return vals[index];
    }

    /** this x by (apply this, then by). */
    public Matrix multiply(Matrix by) {
        float[] a = vals;
        float[] b = by.vals;
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
            }
        }
        return new Matrix(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
    }

    public Matrix add(Matrix arg) {
        float[] r = new float[9];
        for (int i = 0; i < 9; i++) {
            r[i] = vals[i] + arg.vals[i];
        }
        return new Matrix(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
    }

    public Matrix subtract(Matrix arg) {
        float[] r = new float[9];
        for (int i = 0; i < 9; i++) {
            r[i] = vals[i] - arg.vals[i];
        }
        return new Matrix(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
    }

    public float getDeterminant() {
        return vals[I11] * vals[I22] * vals[I33] + vals[I12] * vals[I23] * vals[I31] + vals[I13] * vals[I21] * vals[I32]
                - vals[I11] * vals[I23] * vals[I32] - vals[I12] * vals[I21] * vals[I33] - vals[I13] * vals[I22] * vals[I31];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Matrix && Arrays.equals(vals, ((Matrix) o).vals);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(vals);
    }

    @Override
    public String toString() {
        return vals[0] + "\t" + vals[1] + "\t" + vals[2] + "\n" + vals[3] + "\t" + vals[4] + "\t" + vals[5] + "\n"
                + vals[6] + "\t" + vals[7] + "\t" + vals[8];
    }
}
