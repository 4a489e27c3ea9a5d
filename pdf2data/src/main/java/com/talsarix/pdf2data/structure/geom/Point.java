package com.talsarix.pdf2data.structure.geom;

import com.talsarix.pdf2data.detector.table.border.LineHelper;

/**
 * A mutable point in PDF coordinates.
 */
public class Point {

    private double x;
    private double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point point) {
        this(point.x, point.y);
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * False for the LineHelper.INFINITY point that stands in a border grid where two lines do not
     * meet.
     */
    public boolean isReal() {
        return x != LineHelper.INFINITY && y != LineHelper.INFINITY;
    }
}
