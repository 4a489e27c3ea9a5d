/*
 * Cleans up and relates the ruling lines of a table: nearby parallel lines are merged, lines are
 * stretched to the table's outer box, and a matrix of crossings is built with one row per
 * horizontal line and one column per vertical line. The merge tolerance is the average gap between
 * neighbouring lines scaled by MAGICAL_FACTOR, so it follows how dense the ruling is. A missing
 * crossing is stored as a point at (INFINITY, INFINITY) instead of being removed, which keeps
 * every matrix row the same length. Several methods sort or rewrite the caller's lists in place.
 */
package com.talsarix.pdf2data.detector.table.border;

import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Point;
import com.talsarix.pdf2data.util.ArithmeticUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineHelper {
    /**
     * Sentinel coordinate for a grid position where a horizontal and a vertical line do not meet;
     * both x and y are set to it.
     */
    public static final double INFINITY = 1000_000;
    /**
     * Upper bound applied by truncateDeviance, so a table with large gaps, where ten percent of
     * the gap would be big, does not merge clearly distinct lines.
     */
    static final double MAX_DEVIANCE = 2.5;
    private static final double MAGICAL_FACTOR = 0.1;
    /**
     * concatLines applies truncateDeviance only while this is true.
     */
    private static boolean truncateFlag = true;
    /**
     * Lines still shorter than this after merging are dropped by concatLines.
     */
    private static final double MIN_LENGTH_FOR_STAY = 2;

    /**
     * Merges parallel lines with overlapping spans that lie within the allowed deviance of each
     * other, in place. Each line j within range is folded into line i: a vertical line takes the x
     * of the longer one and covers both y ranges (start keeps the larger y, finish the smaller); a
     * horizontal line takes the y of the longer one and spans the smaller start x to the larger
     * finish x. Example: average gap 10 gives deviance 10 * 0.1 = 1.0, so verticals at x 50 and
     * 50.8 merge, while verticals at x 50 and 52 stay apart.
     */
    public static void concatLines(List<Line> lines) {
        // Computing the deviance sorts the list, so the merge walks the lines in the order Line's
        // compareTo defines.
        double deviance = computeAllowedDeviance(lines);
        if (truncateFlag){
            deviance = truncateDeviance(deviance);
        }

        int i = 0;
        // The bound is re-read on each pass because merges shrink the list; with fewer than two
        // lines nothing is merged.
        while (i < lines.size() - 1) {
            Line currentLine = lines.get(i);
            boolean wasConcat = false;
            for (int j = 0; j < lines.size(); j++) {
                if (j != i) {
                    Line nextLine = lines.get(j);
                    // A gap exactly equal to the deviance still merges.
                    if (checkDistance(currentLine, nextLine) <= deviance) {

                        if (currentLine.isVertical()) {
                            if (currentLine.length() < nextLine.length()) {
                                currentLine.setX(nextLine);
                            }
                            currentLine.getFinishPoint().setY(Math.min(nextLine.getFinishPoint().getY(), currentLine.getFinishPoint().getY()));
                            currentLine.getStartPoint().setY(Math.max(nextLine.getStartPoint().getY(), currentLine.getStartPoint().getY()));
                        } else if (currentLine.isHorizontal()) {
                            if (currentLine.length() < nextLine.length()) {
                                currentLine.setY(nextLine);
                            }
                            currentLine.getFinishPoint().setX(Math.max(nextLine.getFinishPoint().getX(), currentLine.getFinishPoint().getX()));
                            currentLine.getStartPoint().setX(Math.min(nextLine.getStartPoint().getX(), currentLine.getStartPoint().getX()));
                        }
                        // The absorbed line leaves the list, and wasConcat keeps i in place, so
                        // the outer loop rescans from the same index and can take in neighbours
                        // that only now fall in range.
                        lines.remove(j);
                        j = i + 1;
                        wasConcat = true;
                    }
                }
            }
            if (!wasConcat) {
                i++;
            }
        }

        // Short lines are collected first and removed afterwards, so the list is not changed
        // during the for-each loop.
        List<Line> linesToRemove = new ArrayList<>();
        for (Line l : lines) {
            if (l.getLength() < MIN_LENGTH_FOR_STAY) {
                linesToRemove.add(l);
            }
        }
        lines.removeAll(linesToRemove);
    }

    /**
     * Stretches every horizontal line from the table's left x to its right x and every vertical
     * line from its top y to its bottom y, keeping each line's own position. It then merges lines
     * that now coincide and stores both lists back on the table. The corners are read before any
     * line is replaced. Example: with corners (100, 700) and (500, 300), a horizontal segment at y
     * 650 from x 200 to 260 becomes x 100 to 500 at y 650.
     */
    static void prolongLines(PageTableBorders table) {
        double xLeft = table.getTopLeft().getX();
        double yTop = table.getTopLeft().getY();
        double xRight = table.getBottomRight().getX();
        double yBottom = table.getBottomRight().getY();

        List<Line> horizontalLines = table.getHorizontal();
        List<Line> verticalLines = table.getVertical();

        for (int i = 0; i < table.getHorizontal().size(); i++) {
            Line currentLine = horizontalLines.get(i);
            horizontalLines.set(i, new Line(xLeft, currentLine.getStartPoint().getY(), xRight, currentLine.getFinishPoint().getY()));
        }
        for (int i = 0; i < table.getVertical().size(); i++) {
            Line currentLine = verticalLines.get(i);
            verticalLines.set(i, new Line(currentLine.getStartPoint().getX(), yTop, currentLine.getFinishPoint().getX(), yBottom));
        }
        concatLines(horizontalLines);
        concatLines(verticalLines);
        table.setLines(horizontalLines,verticalLines);
    }

    /**
     * Caps a tolerance at MAX_DEVIANCE: 4.0 becomes 2.5, and 1.2 is returned unchanged.
     */
    static double truncateDeviance(double deviance) {
        if (deviance > MAX_DEVIANCE){
            return MAX_DEVIANCE;
        }else{
            return deviance;
        }
    }

    /**
     * Sorts the list in place as a side effect of averaging the gaps.
     */
    static double computeAllowedDeviance(List<Line> lines) {
        return computeAverageGap(lines) * MAGICAL_FACTOR;
    }

    /**
     * Row r, column c holds the point at the vertical line's x and the horizontal line's y when
     * horizontal line r and vertical line c meet, and the INFINITY sentinel otherwise. The
     * tolerance is the mean of the horizontal and vertical deviances and is not capped here. Both
     * lists are sorted in place while it is computed.
     */
    static List<List<Point>> findIntersections(PageTableBorders table) {
        List<Line> horizontalLines = table.getHorizontal();
        List<Line> verticalLines = table.getVertical();

        double deviance = (computeAllowedDeviance(horizontalLines) + computeAllowedDeviance(verticalLines))/2;
        List<List<Point>> result = new ArrayList<>();

        for (Line xLine : horizontalLines) {
            List<Point> row = new ArrayList<>();
            for (Line yLine : verticalLines) {

                if (isLinesIntersected(xLine, yLine, deviance)) {
                    row.add(new Point(yLine.getStartPoint().getX(), xLine.getStartPoint().getY()));
                } else {
                    row.add(new Point(LineHelper.INFINITY, LineHelper.INFINITY));
                }

            }
            result.add(row);
        }

        return result;
    }

    /**
     * The lines meet when the vertical line's x falls within the horizontal line's x span and the
     * horizontal line's y falls within the vertical line's span from finish y to start y, each
     * test widened by delta.
     */
    static boolean isLinesIntersected(Line xLine, Line yLine, double delta) {
        return ArithmeticUtil.isBetween(xLine.getStartPoint().getX(), yLine.getStartPoint().getX(), xLine.getFinishPoint().getX(), delta, true) &&
                ArithmeticUtil.isBetween(yLine.getFinishPoint().getY(), xLine.getStartPoint().getY(), yLine.getStartPoint().getY(), delta, true);
    }

    /**
     * Keeps only the prolonged crossings that lie on the table's real, unstretched horizontal
     * lines. The real lines are grouped into rows, and matrix row i is checked against group i
     * only, so rows and groups must follow the same order. A point on no line of its group becomes
     * INFINITY, and so does every point in a row beyond the last group. All changes are made on
     * new Point objects built from the input points.
     */
    static List<List<Point>> findIntersections(List<List<Point>> prolongedIntersections, PageTableBorders actualBorders) {
        List<Line> horizontalLines = actualBorders.getHorizontal();
        List<Line> verticalLines = actualBorders.getVertical();

        double horizontalDeviance = computeAllowedDeviance(horizontalLines);
        double verticalDeviance = computeAllowedDeviance(verticalLines);


        // Grouping uses the horizontal deviance capped at MAX_DEVIANCE; the on-line test below
        // uses the uncapped mean of both deviances.
        double deviance = truncateDeviance(horizontalDeviance);

        List<List<Line>> lines = new ArrayList<>();
        lines.add(new ArrayList<>());
        // Requires at least one horizontal line. The list was sorted by computeAllowedDeviance
        // above.
        lines.get(0).add(horizontalLines.get(0));

        for (int i = 1; i < horizontalLines.size(); i++) {
            Line line = horizontalLines.get(i);

            // A line joins the current group when its start y is within the deviance of the
            // group's first line; otherwise it opens a new group. Example: start y values 400,
            // 401.5 and 450 with deviance 2.5 give the groups {400, 401.5} and {450}.
            if (Math.abs(line.getStartPoint().getY() - lines.get(lines.size() - 1).get(0).getStartPoint().getY()) > deviance) {
                lines.add(new ArrayList<>());
            }
            lines.get(lines.size() - 1).add(line);
        }

        deviance = (horizontalDeviance + verticalDeviance) / 2;

        List<List<Point>> actualIntersections = new ArrayList<>();

        for (List<Point> prolongedIntersection : prolongedIntersections) {
            actualIntersections.add(new ArrayList<Point>());
            for (Point point : prolongedIntersection) {
                actualIntersections.get(actualIntersections.size() - 1).add(new Point(point));
            }
        }


        for (int i = 0; i < actualIntersections.size(); i++) {
            for (Point point : actualIntersections.get(i)) {
                // This matrix row has no matching group of real lines, so all of its points are
                // cleared.
                if (lines.size() <= i) {
                    point.setX(LineHelper.INFINITY);
                    point.setY(LineHelper.INFINITY);
                } else {
                    // A point survives if it lies within any line of its group; otherwise it
                    // turns into INFINITY.
                    boolean onLine = false;
                    for (Line line : lines.get(i)) {
                        if (ArithmeticUtil.isBetween(line.getStartPoint().getY(), point.getY(), line.getFinishPoint().getY(), deviance) &&
                                ArithmeticUtil.isBetween(line.getStartPoint().getX(), point.getX(), line.getFinishPoint().getX(), deviance)) {
                            onLine = true;
                        }
                    }
                    if (!onLine) {
                        point.setX(LineHelper.INFINITY);
                        point.setY(LineHelper.INFINITY);
                    }
                }
            }
        }

        return actualIntersections;
    }

    /**
     * Average distance between consecutive lines after sorting them in place. The sum of n - 1
     * gaps is divided by n, so gaps of 10 and 20 among three lines give 30 / 3 = 10. A single line
     * gives 0, and an empty list gives NaN.
     */
    private static double computeAverageGap(List<Line> lines) {
        Collections.sort(lines);
        double sum = 0;

        for (int i = 0; i < lines.size() - 1; ++i) {
            sum += checkDistance(lines.get(i), lines.get(i + 1));
        }
        return sum / lines.size();
    }

    /**
     * Parallel lines are swapped when needed so that the first comes before the second along the
     * start-to-finish direction. If one line's start lies between the other's ends (per
     * ArithmeticUtil.isBetween), the result is the perpendicular offset. Otherwise it is the
     * larger of the x and y gaps between the first line's finish and the second line's start.
     * Example: two verticals at x 10, one ending at y 50 and the next starting at y 40, give
     * max(0, 10) = 10.
     */
    private static double checkDistance(Line line1, Line line2) {
        Point startPoint1, finishPoint1;
        Point startPoint2, finishPoint2;
        if (line1.isVertical() && line2.isVertical()) {
            if (line1.getFinishPoint().getY() > line2.getStartPoint().getY()) {
                startPoint1 = line1.getStartPoint();
                finishPoint1 = line1.getFinishPoint();
                startPoint2 = line2.getStartPoint();
                finishPoint2 = line2.getFinishPoint();
            } else {
                startPoint1 = line2.getStartPoint();
                finishPoint1 = line2.getFinishPoint();
                startPoint2 = line1.getStartPoint();
                finishPoint2 = line1.getFinishPoint();
            }
        } else if (line1.isHorizontal() && line2.isHorizontal()) {
            if (line1.getFinishPoint().getX() < line2.getStartPoint().getX()) {
                startPoint1 = line1.getStartPoint();
                finishPoint1 = line1.getFinishPoint();
                startPoint2 = line2.getStartPoint();
                finishPoint2 = line2.getFinishPoint();
            } else {
                startPoint1 = line2.getStartPoint();
                finishPoint1 = line2.getFinishPoint();
                startPoint2 = line1.getStartPoint();
                finishPoint2 = line1.getFinishPoint();
            }
        } else {
            startPoint1 = line1.getStartPoint();
            finishPoint1 = line1.getFinishPoint();
            startPoint2 = line2.getStartPoint();
            finishPoint2 = line2.getFinishPoint();
        }

        // The first two tests catch y overlap for non-horizontal lines and return the x offset;
        // the next two catch x overlap for non-vertical lines and return the y offset.
        if (ArithmeticUtil.isBetween(finishPoint1.getY(), startPoint2.getY(), startPoint1.getY()) && !line1.isHorizontal()) {
            return Math.abs(startPoint1.getX() - startPoint2.getX());
        } else if (ArithmeticUtil.isBetween(finishPoint2.getY(), startPoint1.getY(), startPoint2.getY()) && !line2.isHorizontal()) {
            return Math.abs(startPoint1.getX() - startPoint2.getX());
        } else if (ArithmeticUtil.isBetween(startPoint1.getX(), startPoint2.getX(), finishPoint1.getX()) && !line1.isVertical()) {
            return Math.abs(startPoint1.getY() - startPoint2.getY());
        } else if (ArithmeticUtil.isBetween(startPoint2.getX(), startPoint1.getX(), finishPoint2.getX()) && !line2.isVertical()) {
            return Math.abs(startPoint1.getY() - startPoint2.getY());
        } else {
            return Math.max(Math.abs(startPoint2.getX() - finishPoint1.getX()), Math.abs(finishPoint1.getY() - startPoint2.getY()));
        }
    }

}
