package com.talsarix.pdf2data.structure.geom;

/**
 * A segment between two points. A vertical line starts at its upper end and any other line at its
 * left end, so start and finish can be compared across lines. The points are returned live:
 * changing them changes the line.
 * Lines are ordered vertical ones first, left to right, then the others from top to bottom and left
 * to right.
 */
public class Line implements Comparable<Line> {

    private Point startPoint;
    private Point finishPoint;

    private double width;

    public Line() {
        this(0, 0, 0, 0);
    }

    public Line(double x1, double y1, double x2, double y2) {
        if (x1 == x2 ? y1 < y2 : x1 > x2) {
            startPoint = new Point(x2, y2);
            finishPoint = new Point(x1, y1);
        } else {
            startPoint = new Point(x1, y1);
            finishPoint = new Point(x2, y2);
        }
    }

    public Line(Point startPoint, Point finishPoint) {
        this(startPoint.getX(), startPoint.getY(), finishPoint.getX(), finishPoint.getY());
    }

    public Line(Line line) {
        this(line.startPoint, line.finishPoint);
        this.width = line.width;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getFinishPoint() {
        return finishPoint;
    }

    public double getLength() {
        return Math.hypot(finishPoint.getX() - startPoint.getX(), finishPoint.getY() - startPoint.getY());
    }

    public double length() {
        return getLength();
    }

    public boolean isHorizontal() {
        return startPoint.getY() == finishPoint.getY();
    }

    public boolean isVertical() {
        return startPoint.getX() == finishPoint.getX();
    }

    /**
     * Takes the x coordinates of the given line.
     */
    public void setX(Line line) {
        startPoint.setX(line.startPoint.getX());
        finishPoint.setX(line.finishPoint.getX());
    }

    /**
     * Takes the y coordinates of the given line.
     */
    public void setY(Line line) {
        startPoint.setY(line.startPoint.getY());
        finishPoint.setY(line.finishPoint.getY());
    }

    /**
     * The stroke width the line was drawn with.
     */
    public void setWidth(double width) {
        this.width = width;
    }

    public Rectangle getBoundingRectangle() {
        return new Rectangle(Math.min(startPoint.getX(), finishPoint.getX()), Math.min(startPoint.getY(), finishPoint.getY()),
                Math.max(startPoint.getX(), finishPoint.getX()), Math.max(startPoint.getY(), finishPoint.getY()));
    }

    @Override
    public int compareTo(Line line) {
        int result = -Boolean.compare(isVertical(), line.isVertical());
        if (result == 0 && isVertical()) {
            result = Double.compare(startPoint.getX(), line.startPoint.getX());
        }
        if (result == 0) {
            result = -Double.compare(startPoint.getY(), line.startPoint.getY());
        }
        if (result == 0) {
            result = Double.compare(startPoint.getX(), line.startPoint.getX());
        }
        if (result == 0) {
            result = -Double.compare(finishPoint.getY(), line.finishPoint.getY());
        }
        if (result == 0) {
            result = Double.compare(finishPoint.getX(), line.finishPoint.getX());
        }
        return result;
    }
}
