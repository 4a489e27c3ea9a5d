/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.geom;

import java.util.Arrays;

/** A three-component vector; z = 1 makes it a point for affine transforms. */
public class Vector {

    public static final int I1 = 0;
    public static final int I2 = 1;
    public static final int I3 = 2;

    private final float[] vals;

    public Vector(float x, float y, float z) {
        vals = new float[] {x, y, z};
    }

    public float get(int index) {
        return vals[index];
    }

    /** This row vector times the matrix. */
    public Vector cross(Matrix by) {
        float x = vals[0] * by.get(Matrix.I11) + vals[1] * by.get(Matrix.I21) + vals[2] * by.get(Matrix.I31);
        float y = vals[0] * by.get(Matrix.I12) + vals[1] * by.get(Matrix.I22) + vals[2] * by.get(Matrix.I32);
        float z = vals[0] * by.get(Matrix.I13) + vals[1] * by.get(Matrix.I23) + vals[2] * by.get(Matrix.I33);
        return new Vector(x, y, z);
    }

    /** The cross product. */
    public Vector cross(Vector with) {
        float x = vals[1] * with.vals[2] - vals[2] * with.vals[1];
        float y = vals[2] * with.vals[0] - vals[0] * with.vals[2];
        float z = vals[0] * with.vals[1] - vals[1] * with.vals[0];
        return new Vector(x, y, z);
    }

    public Vector add(Vector v) {
        return new Vector(vals[0] + v.vals[0], vals[1] + v.vals[1], vals[2] + v.vals[2]);
    }

    public Vector subtract(Vector v) {
        return new Vector(vals[0] - v.vals[0], vals[1] - v.vals[1], vals[2] - v.vals[2]);
    }

    public Vector multiply(float by) {
        return new Vector(vals[0] * by, vals[1] * by, vals[2] * by);
    }

    public float dot(Vector v) {
        return vals[0] * v.vals[0] + vals[1] * v.vals[1] + vals[2] * v.vals[2];
    }

    public float lengthSquared() {
        return dot(this);
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    public Vector normalize() {
        float l = length();
        // This stub returns a zero-length vector unchanged, while iText divides by the zero length
        // and gives NaN components.
        return l == 0 ? new Vector(vals[0], vals[1], vals[2]) : multiply(1 / l);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector && Arrays.equals(vals, ((Vector) o).vals);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(vals);
    }

    @Override
    public String toString() {
        return vals[0] + "," + vals[1] + "," + vals[2];
    }
}
