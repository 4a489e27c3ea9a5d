/*
 * Tidies table border lines given in PDF units. collectParts joins line pieces with
 * LineHelper.concatLines, and it also merges horizontal pieces that share a y value into one line
 * when a long line spans them. removeInvisibleLines is called by PdfRenderer with a rendered page
 * image and its scale. It maps each line to pixel coordinates and removes, in place, the lines
 * whose pixels do not stand out from the page background.
 */
package com.talsarix.pdf2data.rendering;

import com.talsarix.pdf2data.detector.table.border.LineHelper;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.util.ArithmeticUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisibleLinesExtractor {

    /**
     * A line whose start and finish x differ by less than this many PDF units, scaled to pixels,
     * is treated as vertical; any other line is treated as horizontal.
     */
    private static final double DEVIANCE = 1d;

    /**
     * Tolerance, in PDF units, for matching a group's outer x ends against a long line's ends.
     */
    private static final double MAGIC_EPSILON = 2;

    private static enum TYPE_LINE {
        HORIZONTAL,
        VERTICAL,
    };

    /**
     * The width sets the long-line threshold used for horizontal lines.
     */
    public static PageTableBorders collectParts(PageTableBorders pageLines, double width, double height) {
        List<Line> verticalLines = pageLines.getVertical();
        List<Line> horizontalLines = pageLines.getHorizontal();

        return new PageTableBorders(collectHorizontalLines(horizontalLines, width),
                collectVerticalLines(verticalLines, height));
    }

    /**
     * Lines are gathered first and removed afterwards, so neither list changes while it is being
     * iterated.
     */
    static void removeInvisibleLines(PageTableBorders pageLines, ImageWrapper pageImage, float scale) {
        List<Line> horizontalLines = pageLines.getHorizontal();
        List<Line> verticalLines = pageLines.getVertical();

        List<Line> horLinesToRemove = new ArrayList<Line>();
        List<Line> vertLinesToRemove = new ArrayList<Line>();

        for (Line line : horizontalLines)
            if (isInvisible(line, pageImage, scale))
                horLinesToRemove.add(line);

        for (Line line : verticalLines)
            if (isInvisible(line, pageImage, scale))
                vertLinesToRemove.add(line);

        horizontalLines.removeAll(horLinesToRemove);
        verticalLines.removeAll(vertLinesToRemove);
    }

    private static List<Line> collectVerticalLines(List<Line> verticalLines, double height) {
        LineHelper.concatLines(verticalLines);

        return verticalLines;
    }

    private static List<Line> collectHorizontalLines(List<Line> lines, double width) {
        LineHelper.concatLines(lines);

        final Map<Double, List<Line>> map = new HashMap<Double, List<Line>>();

        for (Line line : lines) {
            // Groups lines by start y floored to three decimals. For example, 512.3004 and
            // 512.3009 both become the key 512.3.
            double y = Math.floor(line.getStartPoint().getY() * 1000) / 1000;
            if (map.containsKey(y))
                map.get(y).add(line);
            else {
                List<Line> list = new ArrayList<Line>();
                list.add(line);
                map.put(y, list);
            }
        }

        // After sorting by start x, the first element of each group is its leftmost piece and the
        // last one gives the right end.
        for (List<Line> list : map.values()) {
            Collections.sort(list, new Comparator<Line>() {
                public int compare(Line o1, Line o2) {
                    return Double.compare(o1.getStartPoint().getX(), o2.getStartPoint().getX());
                }
            });
        }

        // A line counts as long when it reaches 80% of the page width, for example at least 480 on
        // a page 600 wide. Each group is then tested against that line's start and finish x.
        for (Line line : lines) {
            if (line.getLength() >= width * 0.8) {
                for (List<Line> list : map.values()) {
                    Line first = list.get(0);
                    Line last = list.get(list.size() - 1);
                    if (ArithmeticUtil.isBetween(line.getStartPoint().getX(), first.getStartPoint().getX(),
                            line.getStartPoint().getX(), MAGIC_EPSILON)
                            && ArithmeticUtil.isBetween(line.getFinishPoint().getX(), last.getFinishPoint().getX(),
                                    line.getFinishPoint().getX(), MAGIC_EPSILON)) {
                        double sum = 0;
                        for (Line l : list)
                            sum += l.getLength();
                        // The pieces must cover at least 65% of the long line: for a line of
                        // length 500 they must sum to at least 325. The group is then replaced by
                        // a single line from its first start to its last finish.
                        if (sum >= line.getLength() * 0.65) {
                            list.clear();
                            list.add(new Line(first.getStartPoint(), last.getFinishPoint()));
                        }
                    }
                }
            }
        }

        // The result follows HashMap iteration order, not the input order.
        List<Line> newLines = new ArrayList<Line>();
        for (List<Line> list : map.values())
            newLines.addAll(list);

        return newLines;
    }

    /**
     * The y value is flipped because PDF y grows upward while image rows grow downward. At scale 2
     * with an image 1584 high, y = 100 maps to row 1584 - 200 = 1384.
     */
    private static boolean isInvisible(Line line, ImageWrapper pageImage, float scale) {
        double startX = line.getStartPoint().getX() * scale;
        double startY = line.getStartPoint().getY() * scale;
        double finishX = line.getFinishPoint().getX() * scale;
        double finishY = line.getFinishPoint().getY() * scale;

        // At scale 2 the limit is 2 pixels, so start and finish x that are 1.5 pixels apart make
        // the line vertical.
        if (Math.abs(startX - finishX) < DEVIANCE * scale) {
            // vertical line
            return isInvisible((int) Math.round(startX), (int) Math.round(pageImage.getHeight() - startY), (int) Math.round(finishX),
                    (int) Math.round(pageImage.getHeight() - finishY), pageImage, TYPE_LINE.VERTICAL, scale);
        } else {
            // horizontal line
            return isInvisible((int) Math.round(startX), (int) Math.round(pageImage.getHeight() - startY), (int) Math.round(finishX),
                    (int) Math.round(pageImage.getHeight() - finishY), pageImage, TYPE_LINE.HORIZONTAL, scale);
        }
    }

    private static boolean isInvisible(int x, int y, int lastX, int lastY, ImageWrapper pageImage, TYPE_LINE type,
            float scale) {
        int width = pageImage.getWidth();
        int height = pageImage.getHeight();
        // Only the start pixel is tested against the image bounds. A line that starts outside the
        // image is reported as visible and is kept.
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return false;
        }

        // Half the radius sets the band of columns or rows scanned around the line. At scale 1,
        // RADIUS is 2, so a vertical line at x scans columns x-1 and x.
        int RADIUS = (int) Math.floor(2 * scale);
        double MAGIC_CONSTANT_FOR_LINE_PIXELS = 0.8;
        // The pixel at column 3, row 8 is taken as the page background colour.
        int BACKGROUND_RGB = pageImage.getRGB(3, 8);

        int currentX;
        int currentY;
        switch (type) {
            case VERTICAL:
                // These are reference columns just outside the scanned band: notBorderRightX is
                // the band's exclusive end and notBorderLeftX lies one column before its start.
                int notBorderRightX = Math.min(x + RADIUS / 2, width - 1);
                int notBorderLeftX = Math.max(0, x - RADIUS / 2 - 1);
                for (currentX = Math.max(0, x - RADIUS / 2); currentX < notBorderRightX; ++currentX) {
                    int notBckgrndPixels = 0;
                    int topY = Math.min(lastY, height - 1);
                    for (currentY = y; currentY <= topY; ++currentY) {
                        int currentRGB = pageImage.getRGB(currentX, currentY);
                        // A pixel counts only when it differs from the background and from at
                        // least one of the two reference pixels in its row.
                        if (currentRGB != BACKGROUND_RGB) {
                            if (currentRGB != pageImage.getRGB(notBorderRightX, currentY)) {
                                ++notBckgrndPixels;
                            } else if (currentRGB != pageImage.getRGB(notBorderLeftX, currentY)) {
                                ++notBckgrndPixels;
                            }
                        }
                    }
                    // A single column counted on at least 80% of the span makes the line visible.
                    // With rows 100 to 200, that takes 80 counted pixels.
                    if (notBckgrndPixels >= (topY - y) * MAGIC_CONSTANT_FOR_LINE_PIXELS) {
                        return false;
                    }
                }
                break;
            case HORIZONTAL:
                // This mirrors the vertical case: rows around y are scanned across columns x to
                // rightX and compared with reference rows above and below the band.
                int notBorderTopY = Math.min(y + RADIUS / 2, height - 1);
                int notBorderBottomY = Math.max(0, y - RADIUS / 2 - 1);
                for (currentY = Math.max(0, y - RADIUS / 2); currentY < notBorderTopY; ++currentY) {
                    int notBckgrndPixels = 0;
                    int rightX = Math.min(lastX, width - 1);
                    for (currentX = x; currentX <= rightX; ++currentX) {
                        int currentRGB = pageImage.getRGB(currentX, currentY);
                        if (currentRGB != BACKGROUND_RGB) {
                            if (currentRGB != pageImage.getRGB(currentX, notBorderTopY)) {
                                ++notBckgrndPixels;
                            } else if (currentRGB != pageImage.getRGB(currentX, notBorderBottomY)) {
                                ++notBckgrndPixels;
                            }
                        }
                    }
                    // As in the vertical case, one row counted on at least 80% of the span marks
                    // the line as visible.
                    if (notBckgrndPixels >= (rightX - x) * MAGIC_CONSTANT_FOR_LINE_PIXELS) {
                        return false;
                    }
                }
                break;
        }
        // No scanned column or row reached the threshold, so the caller removes the line.
        return true;
    }
}
