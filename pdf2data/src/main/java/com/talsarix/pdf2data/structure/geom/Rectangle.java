package com.talsarix.pdf2data.structure.geom;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.List;
import java.util.Objects;

/**
 * An axis-parallel box in PDF coordinates, y growing upward, given by its four edges. Text boxes
 * also carry the y of their baseline; 0 means the box has none.
 * The box made by the no-argument constructor is unset: its edges lie beyond every other box, so a
 * union with it yields the other box, and leftX == Double.MAX_VALUE tells that it was never set.
 * Only the four public edges are written to and read from JSON.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Rectangle {

    public double leftX;
    public double bottomY;
    public double rightX;
    public double topY;

    private double baseline;

    public Rectangle() {
        this(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    }

    public Rectangle(Rectangle rectangle) {
        this(rectangle.leftX, rectangle.bottomY, rectangle.rightX, rectangle.topY, rectangle.baseline);
    }

    public Rectangle(double leftX, double bottomY, double rightX, double topY) {
        this(leftX, bottomY, rightX, topY, 0);
    }

    public Rectangle(double leftX, double bottomY, double rightX, double topY, double baseline) {
        this.leftX = leftX;
        this.bottomY = bottomY;
        this.rightX = rightX;
        this.topY = topY;
        this.baseline = baseline;
    }

    public double getX() {
        return leftX;
    }

    public double getY() {
        return bottomY;
    }

    public double getWidth() {
        return rightX - leftX;
    }

    public double getHeight() {
        return topY - bottomY;
    }

    public double getArea() {
        return getWidth() * getHeight();
    }

    public double getBaseline() {
        return baseline;
    }

    public void setBaseline(double baseline) {
        this.baseline = baseline;
    }

    /**
     * A box without area, such as the unset box, is empty.
     */
    public boolean isEmpty() {
        return getWidth() <= 0 || getHeight() <= 0;
    }

    public boolean isVisible() {
        return !isEmpty();
    }

    /**
     * Returns the common part of the two boxes, or null when they are disjoint. Boxes that only
     * touch give a box of zero width or height.
     */
    public Rectangle cross(Rectangle rectangle) {
        double left = Math.max(leftX, rectangle.leftX);
        double bottom = Math.max(bottomY, rectangle.bottomY);
        double right = Math.min(rightX, rectangle.rightX);
        double top = Math.min(topY, rectangle.topY);
        if (left > right || bottom > top) {
            return null;
        }
        return new Rectangle(left, bottom, right, top);
    }

    /**
     * The given box lies wholly inside this one; shared edges count as inside.
     */
    public boolean contains(Rectangle rectangle) {
        return leftX <= rectangle.leftX && rectangle.rightX <= rightX
                && bottomY <= rectangle.bottomY && rectangle.topY <= topY;
    }

    /**
     * Weaker than contains: some part of the given box, however small, lies inside this one.
     */
    public boolean weaklyContains(Rectangle rectangle) {
        return overlaps(rectangle);
    }

    /**
     * The boxes share an area; boxes that only touch do not overlap.
     */
    public boolean overlaps(Rectangle rectangle) {
        return leftX < rectangle.rightX && rectangle.leftX < rightX
                && bottomY < rectangle.topY && rectangle.bottomY < topY;
    }

    /**
     * The boxes have at least one point in common; touching counts.
     */
    public boolean intersects(Rectangle rectangle) {
        return cross(rectangle) != null;
    }

    /**
     * Shifts the box; the baseline is left as it is.
     */
    public void move(double dx, double dy) {
        leftX += dx;
        rightX += dx;
        bottomY += dy;
        topY += dy;
    }

    /**
     * Keeps the lower-left corner.
     */
    public void setSizes(double width, double height) {
        rightX = leftX + width;
        topY = bottomY + height;
    }

    /**
     * Grows this box to cover the given one as well. With withBaseline the baseline becomes the
     * lower of the two, an unset box bringing none; otherwise it is kept.
     */
    public void union(Rectangle rectangle, boolean withBaseline) {
        if (withBaseline && rectangle.leftX != Double.MAX_VALUE) {
            baseline = leftX == Double.MAX_VALUE ? rectangle.baseline : Math.min(baseline, rectangle.baseline);
        }
        leftX = Math.min(leftX, rectangle.leftX);
        bottomY = Math.min(bottomY, rectangle.bottomY);
        rightX = Math.max(rightX, rectangle.rightX);
        topY = Math.max(topY, rectangle.topY);
    }

    public static Rectangle union(Rectangle first, Rectangle second) {
        return union(first, second, true);
    }

    /**
     * Returns a new box covering both; the arguments are not changed. Callers that compute the
     * baseline themselves pass false, and the result then keeps the first box's baseline.
     */
    public static Rectangle union(Rectangle first, Rectangle second, boolean withBaseline) {
        Rectangle result = new Rectangle(first);
        result.union(second, withBaseline);
        return result;
    }

    /**
     * An empty list gives the unset box.
     */
    public static Rectangle union(List<Rectangle> rectangles) {
        Rectangle result = new Rectangle();
        for (Rectangle rectangle : rectangles) {
            result.union(rectangle, true);
        }
        return result;
    }

    /**
     * Boxes are equal when their edges are; the baseline is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Rectangle)) {
            return false;
        }
        Rectangle other = (Rectangle) obj;
        return Double.compare(leftX, other.leftX) == 0 && Double.compare(bottomY, other.bottomY) == 0
                && Double.compare(rightX, other.rightX) == 0 && Double.compare(topY, other.topY) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftX, bottomY, rightX, topY);
    }
}
