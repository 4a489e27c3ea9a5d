/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.geom;

/** A segment between two points. */
public class LineSegment {

    private final Vector startPoint;
    private final Vector endPoint;

    public LineSegment(Vector startPoint, Vector endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public Vector getStartPoint() {
        return startPoint;
    }

    public Vector getEndPoint() {
        return endPoint;
    }

    public float getLength() {
        return endPoint.subtract(startPoint).length();
    }

    /** Axis-aligned bounds: x and y are the minimums. */
    public Rectangle getBoundingRectangle() {
        float x1 = startPoint.get(Vector.I1);
        float y1 = startPoint.get(Vector.I2);
        float x2 = endPoint.get(Vector.I1);
        float y2 = endPoint.get(Vector.I2);
        return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Both points mapped by the matrix ([x y 1] . M). */
    public LineSegment transformBy(Matrix m) {
        return new LineSegment(startPoint.cross(m), endPoint.cross(m));
    }
}
