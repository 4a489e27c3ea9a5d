package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.structure.geom.Rectangle;

import java.util.Comparator;

/**
 * RectComparator in reading order.
 * Order from left to right, from up to down.
 */
public class RectComparator implements Comparator<Rectangle> {
    /**
     * Scales the same-line tolerance, which is a quarter of the smaller height. The default is 1.
     */
    private double coeffLineSpacing;

    /**
     * Default constructor.
     */
    public RectComparator() {
        coeffLineSpacing = 1;
    }

    /**
     * Constructor with line spacing coefficient.
     * @param coeffLineSpacing coefficient of line spacing.
     */
    public RectComparator(double coeffLineSpacing) {
        this.coeffLineSpacing = coeffLineSpacing;
    }

    /**
     * Compares two rectangles.
     * @param r1 the first rectangle
     * @param r2 the second rectangle
     * @return negative if r1 goes before r2, 0 if equal, positive otherwise.
     */
    @Override
    public int compare(Rectangle r1, Rectangle r2) {
        // A baseline of 0 counts as absent, and then both rectangles are compared by topY instead.
        if (r1.getBaseline() != 0 && r2.getBaseline() != 0) {
            if (isDifferentLines(r1, r2)) {
                // Negated so the higher y comes first. With heights 12 and 8 and coefficient 1,
                // the tolerance is 2: baselines 700 and 701.5 share a line and fall through to
                // leftX.
                int revCompBaseline = -Double.compare(r1.getBaseline(), r2.getBaseline());
                if (revCompBaseline != 0)
                    return revCompBaseline;
            }
        } else {
            if (isDifferentY(r1, r2)) {
                int revCompTop = -Double.compare(r1.topY, r2.topY);
                if (revCompTop != 0)
                    return revCompTop;
            }
        }

        return additionalComp(r1, r2);
    }

    private int additionalComp(Rectangle r1, Rectangle r2) {
        return Double.compare(r1.leftX, r2.leftX);
    }

    private boolean isDifferentLines(Rectangle lastRect, Rectangle curRect) {
        return Math.abs(curRect.getBaseline() - lastRect.getBaseline()) > coeffLineSpacing * getYSpaceBetweenLinesEpsilonCoef(curRect.getHeight(), lastRect.getHeight());
    }

    private boolean isDifferentY(Rectangle lastRect, Rectangle curRect) {
        return Math.abs(curRect.topY - lastRect.topY) > coeffLineSpacing * getYSpaceBetweenLinesEpsilonCoef(curRect.getHeight(), lastRect.getHeight());
    }

    private double getYSpaceBetweenLinesEpsilonCoef(double num1, double num2) {
        return Math.min(num1, num2) / 4;
    }

}
