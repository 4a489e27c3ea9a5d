/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.geom;

/** An affine transform: x' = a*x + c*y + e, y' = b*x + d*y + f. */
public class AffineTransform {

    /**
     * The six coefficients are final in this stub, so a transform never changes after it is built,
     * unlike iText's AffineTransform, which has methods such as translate and concatenate that
     * change it in place.
     */
    private final double a;
    private final double b;
    private final double c;
    private final double d;
    private final double e;
    private final double f;

    public AffineTransform() {
        this(1, 0, 0, 1, 0, 0);
    }

    public AffineTransform(double a, double b, double c, double d, double e, double f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public AffineTransform(float[] matrix) {
        this(matrix[0], matrix[1], matrix[2], matrix[3], matrix.length > 4 ? matrix[4] : 0, matrix.length > 5 ? matrix[5] : 0);
    }

    public double getScaleX() {
        return a;
    }

    public double getShearY() {
        return b;
    }

    public double getShearX() {
        return c;
    }

    public double getScaleY() {
        return d;
    }

    public double getTranslateX() {
        return e;
    }

    public double getTranslateY() {
        return f;
    }

    public double getDeterminant() {
        return a * d - b * c;
    }

    /** Maps src; fills and returns dst, or a new point when dst is null. */
    public Point transform(Point src, Point dst) {
        double x = a * src.getX() + c * src.getY() + e;
        double y = b * src.getX() + d * src.getY() + f;
        if (dst == null) {
            return new Point(x, y);
        }
        dst.setLocation(x, y);
        return dst;
    }

    /** Maps n points; null destination slots are allocated. */
    public void transform(Point[] src, int srcOff, Point[] dst, int dstOff, int length) {
        for (int i = 0; i < length; i++) {
            Point p = transform(src[srcOff + i], null);
            if (dst[dstOff + i] == null) {
                dst[dstOff + i] = p;
            } else {
                dst[dstOff + i].setLocation(p.getX(), p.getY());
            }
        }
    }

    public AffineTransform createInverse() throws NoninvertibleTransformException {
        double det = getDeterminant();
        if (Math.abs(det) < 1E-10) {
            throw new NoninvertibleTransformException("Determinant is zero");
        }
        return new AffineTransform(d / det, -b / det, -c / det, a / det, (c * f - d * e) / det, (b * e - a * f) / det);
    }

    @Override
    public String toString() {
        return "AffineTransform[[" + a + ", " + c + ", " + e + "], [" + b + ", " + d + ", " + f + "]]";
    }
}
