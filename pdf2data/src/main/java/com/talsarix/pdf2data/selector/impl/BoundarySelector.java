/*
 * Keeps only text bunches that lie inside a rectangle on the page. The four edges come from fit,
 * from the Builder or from the serialized attributes, and each edge has its own used flag.
 * preprocess turns the edges into boundaryRect, lets unused sides run open, and converts the
 * groups to bunches. filter then keeps a bunch only when every piece in it overlaps boundaryRect
 * by at least 80% of the piece's own area. preprocess must run before filter, because boundaryRect
 * is only built there and filter casts each group to PIBunch.
 */
package com.talsarix.pdf2data.selector.impl;

import com.talsarix.pdf2data.selector.FilteringContext;
import com.talsarix.pdf2data.selector.base.AbstractSelector;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.StringUtil;
import com.talsarix.pdf2data.util.StructTransformer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@JsonTypeName("boundary")
public class BoundarySelector extends AbstractSelector {
    /**
     * Share of a piece's box area that must fall inside the boundary: a 10 by 10 piece (area 100)
     * passes with an overlap of 80 and fails at 79.
     */
    private static final double INTERSECTION_CONSTANT = 0.80;

    /**
     * Each used flag decides whether its edge limits the selection; in preprocess, an edge whose
     * flag is false is replaced by an open bound.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "topUsed")
    private boolean topUsed;

    @JacksonXmlProperty(isAttribute = true, localName = "bottomUsed")
    private boolean bottomUsed;

    @JacksonXmlProperty(isAttribute = true, localName = "rightUsed")
    private boolean rightUsed;

    @JacksonXmlProperty(isAttribute = true, localName = "leftUsed")
    private boolean leftUsed;

    @JacksonXmlProperty
    private double top;

    @JacksonXmlProperty
    private double bottom;

    @JacksonXmlProperty
    private double left;

    @JacksonXmlProperty
    private double right;

    /**
     * Derived from the edges and flags on each preprocess call and left out of serialization; it
     * is null until the first such call.
     */
    @JsonIgnore
    private Rectangle boundaryRect;

    public BoundarySelector() {

    }

    private BoundarySelector(double left,
                             double bottom,
                             double right,
                             double top,
                             boolean leftUsed,
                             boolean bottomUsed,
                             boolean rightUsed,
                             boolean topUsed) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.leftUsed = leftUsed;
        this.rightUsed = rightUsed;
        this.topUsed = topUsed;
        this.bottomUsed = bottomUsed;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public void setRight(double right) {
        this.right = right;
    }

    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList, FilteringContext filteringContext) {
        // Works on a copy, so the caller's list is not modified, and the result keeps the input
        // order.
        List<TPIGroup> bunchesList = new ArrayList<>(groupList);
        List<TPIGroup> list = new ArrayList<>();
        for (TPIGroup bunch : bunchesList) {
            // The cast relies on preprocess having turned the groups into PIBunch instances; a
            // bunch with no pieces passes, because checkBunch finds nothing to reject.
            if (checkBunch((PIBunch) bunch)) {
                list.add(bunch);
            }
        }
        return list;
    }

    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> groupList) {
        preprocess();
        return StructTransformer.toBunches(groupList);
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) {
        // The edges are copied as given, without the min/max reordering the Builder applies, so
        // the rectangle should already have topY ≥ bottomY and rightX ≥ leftX.
        top = rectangle.topY;
        bottom = rectangle.bottomY;
        left = rectangle.leftX;
        right = rectangle.rightX;

        // A selector with no side chosen would let everything through, so fitting it switches on
        // all four sides; an existing choice of sides is kept.
        if (!isLeftUsed() && !isRightUsed() && !isBottomUsed() && !isTopUsed()) {
            bottomUsed = true;
            topUsed = true;
            rightUsed = true;
            leftUsed = true;
        }
    }

    @Override
    public String getHumanReadableName() {
        return "Boundary";
    }

    @Override
    public String getHumanReadableValue() {
        List<String> params = new ArrayList<>();
        // Width and height come from the edges whatever the flags: left 10 and right 110 give
        // width 100, and top 700 and bottom 650 give height 50. The sides after "Bounds: " are
        // listed in left, right, top, bottom order.
        String value = MessageFormat.format("left: {0}, right: {1}, width: {2}, height: {3}\nBounds: ", PortUtil.formatNumber3DecimalPoints(left),
                                                                                                        PortUtil.formatNumber3DecimalPoints(right),
                                                                                                        PortUtil.formatNumber3DecimalPoints(right - left),
                                                                                                        PortUtil.formatNumber3DecimalPoints(top - bottom));
        if (isLeftUsed()) {
            params.add("left");
        }
        if (isRightUsed()) {
            params.add("right");
        }
        if (isTopUsed()) {
            params.add("top");
        }
        if (isBottomUsed()) {
            params.add("bottom");
        }

        return value + StringUtil.join(" ", params);
    }

    @Override
    public String getAnnotationString() {
        // With all four sides used, the short form is returned; otherwise the used sides follow in
        // top, bottom, left, right order, so top and left alone give "boundary: top left" and no
        // sides give "boundary:" after the trim.
        if (topUsed && bottomUsed && leftUsed && rightUsed) {
            return "boundary";
        } else {
            StringBuilder value = new StringBuilder("boundary: ");
            if (topUsed) {
                value.append("top ");
            }
            if (bottomUsed) {
                value.append("bottom ");
            }
            if (leftUsed) {
                value.append("left ");
            }
            if (rightUsed) {
                value.append("right");
            }
            return value.toString().trim();
        }
    }

    @Override
    public boolean needPageForFit() {
        return true;
    }

    @Override
    public boolean needText() {
        return true;
    }

    public boolean isTopUsed() {
        return topUsed;
    }

    public boolean isBottomUsed() {
        return bottomUsed;
    }

    public boolean isRightUsed() {
        return rightUsed;
    }

    public boolean isLeftUsed() {
        return leftUsed;
    }

    @Override
    public String toString() {
        return "Boundary";
    }

    private boolean checkTPI(PieceInfo group) {
        // A null result means the piece's box does not touch the boundary at all, so the piece is
        // rejected.
        Rectangle intersectionRect = boundaryRect.cross(group.getBbox());
        return intersectionRect != null
               && intersectionRect.getArea() >= group.getBbox().getArea() * INTERSECTION_CONSTANT;
    }

    private void preprocess() {
        // Unused sides become open bounds: left and bottom go to negative infinity, right and top
        // to Double.MAX_VALUE, so only the used edges can cut into a piece's box.
        double left = isLeftUsed() ? this.left : Double.NEGATIVE_INFINITY;
        double right = isRightUsed() ? this.right : Double.MAX_VALUE;
        double bottom = isBottomUsed() ? this.bottom : Double.NEGATIVE_INFINITY;
        double top = isTopUsed() ? this.top : Double.MAX_VALUE;

        boundaryRect = new Rectangle(left, bottom, right, top);
    }

    /**
     * A single piece that falls short of the overlap share rejects the whole bunch, and the loop
     * stops at that piece.
     */
    private boolean checkBunch(PIBunch bunch) {
        for (PieceInfo textPieceInfo : bunch.getPieceInfoList()) {
            if (!checkTPI(textPieceInfo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the edges from a rectangle plus the sides to use; every side starts unused until a
     * side method or all() is called.
     */
    public static class Builder {

        private double top;
        private double bottom;
        private double left;
        private double right;

        private boolean topUsed;
        private boolean bottomUsed;
        private boolean rightUsed;
        private boolean leftUsed;

        public Builder(Rectangle rect) {
            // The edges are reordered so that top ≥ bottom and right ≥ left whatever the
            // rectangle's orientation: bottomY 700 with topY 100 gives top 700 and bottom 100.
            top = Math.max(rect.bottomY, rect.topY);
            bottom = Math.min(rect.bottomY, rect.topY);
            left = Math.min(rect.leftX, rect.rightX);
            right = Math.max(rect.leftX, rect.rightX);
        }

        public Builder top() {
            topUsed = true;
            return this;
        }

        public Builder bottom() {
            bottomUsed = true;
            return this;
        }

        public Builder left() {
            leftUsed = true;
            return this;
        }

        public Builder right() {
            rightUsed = true;
            return this;
        }

        public Builder all() {
            return top().bottom().left().right();
        }

        /**
         * Unlike the forms with no argument, these overloads can also switch a side off.
         */
        public Builder top(boolean t) {
            topUsed = t;
            return this;
        }

        public Builder bottom(boolean b) {
            bottomUsed = b;
            return this;
        }

        public Builder left(boolean l) {
            leftUsed = l;
            return this;
        }

        public Builder right(boolean r) {
            rightUsed = r;
            return this;
        }

        public Selector build() {
            return new BoundarySelector(left, bottom, right, top, leftUsed, bottomUsed, rightUsed, topUsed);
        }
    }
}
