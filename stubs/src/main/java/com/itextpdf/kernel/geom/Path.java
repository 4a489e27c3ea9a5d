/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A path: a list of subpaths, each a start point and a list of segments. */
public class Path {

    /** A segment: two points for a line, four for a cubic Bezier curve. */
    public static final class Segment {

        private final List<Point> points;

        public Segment(List<Point> points) {
            this.points = Collections.unmodifiableList(new ArrayList<>(points));
        }

        public List<Point> getBasePoints() {
            return points;
        }

        public boolean isCurve() {
            return points.size() == 4;
        }
    }

    /** A subpath: a start point, segments and a closed flag. */
    public static final class Subpath {

        private final Point startPoint;
        private final List<Segment> segments = new ArrayList<>();
        private boolean closed;

        public Subpath(Point startPoint) {
            this.startPoint = startPoint;
        }

        public Point getStartPoint() {
            return startPoint;
        }

        public Point getLastPoint() {
            if (segments.isEmpty()) {
                return startPoint;
            }
            List<Point> points = segments.get(segments.size() - 1).getBasePoints();
            return points.get(points.size() - 1);
        }

        public List<Segment> getSegments() {
            return segments;
        }

        public boolean isClosed() {
            return closed;
        }

        public void setClosed(boolean closed) {
            this.closed = closed;
        }

        public boolean isSinglePointOpen() {
            return segments.isEmpty() && !closed;
        }
    }

    private final List<Subpath> subpaths = new ArrayList<>();
    private Point currentPoint;

    public Path() {
    }

    public List<Subpath> getSubpaths() {
        return subpaths;
    }

    public Point getCurrentPoint() {
        return currentPoint;
    }

    public boolean isEmpty() {
        return subpaths.isEmpty();
    }

    public void moveTo(float x, float y) {
        currentPoint = new Point(x, y);
        Subpath last = subpaths.isEmpty() ? null : subpaths.get(subpaths.size() - 1);
        if (last != null && last.isSinglePointOpen()) {
            subpaths.remove(subpaths.size() - 1);
        }
        subpaths.add(new Subpath(currentPoint));
    }

    public void lineTo(float x, float y) {
        append(new Point(x, y));
    }

    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        append(new Point(x1, y1), new Point(x2, y2), new Point(x3, y3));
    }

    /** The v operator: the first control point is the current point. */
    public void curveTo(float x2, float y2, float x3, float y3) {
        Point cp = currentPoint == null ? new Point(x2, y2) : new Point(currentPoint);
        append(cp, new Point(x2, y2), new Point(x3, y3));
    }

    /** The y operator: the second control point is the end point. */
    public void curveFromTo(float x1, float y1, float x3, float y3) {
        append(new Point(x1, y1), new Point(x3, y3), new Point(x3, y3));
    }

    public void rectangle(float x, float y, float w, float h) {
        moveTo(x, y);
        lineTo(x + w, y);
        lineTo(x + w, y + h);
        lineTo(x, y + h);
        closeSubpath();
    }

    public void rectangle(Rectangle r) {
        rectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public void closeSubpath() {
        if (!subpaths.isEmpty()) {
            Subpath last = subpaths.get(subpaths.size() - 1);
            last.setClosed(true);
            currentPoint = last.getStartPoint();
        }
    }

    private void append(Point... points) {
        // With no current point, this stub starts a subpath at the last given point and drops the
        // segment, where iText's path calls throw a PdfException.
        if (currentPoint == null) {
            moveTo((float) points[points.length - 1].getX(), (float) points[points.length - 1].getY());
            return;
        }
        List<Point> list = new ArrayList<>();
        list.add(currentPoint);
        Collections.addAll(list, points);
        Subpath last = subpaths.get(subpaths.size() - 1);
        if (last.isClosed()) {
            last = new Subpath(currentPoint);
            subpaths.add(last);
        }
        last.getSegments().add(new Segment(list));
        currentPoint = points[points.length - 1];
    }
}
