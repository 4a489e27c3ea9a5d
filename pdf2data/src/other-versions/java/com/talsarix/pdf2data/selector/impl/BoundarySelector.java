/*
 * Selects bunches that lie mostly inside a rectangle whose sides can each be switched on or off.
 * The four bounds and flags come from the Builder, the setters, Jackson, or fit, which copies the
 * page rectangle. Each filter call rebuilds boundaryRect from them, pushing any switched-off side
 * out to ±Double.MAX_VALUE. A bunch is kept only if every piece in it has at least 80% of its area
 * inside.
 */
package com.talsarix.pdf2data.selector.impl;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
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
     * This is the required share of a piece's area inside the boundary: a 10 by 10 piece needs an
     * overlap of at least 80, so 8 by 10 passes and 7.9 by 10 fails.
     */
    private static final double INTERSECTION_CONSTANT = 0.8;

    /**
     * Side switches, written as XML attributes; a side that is off is left unbounded when
     * boundaryRect is built.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "topUsed")
    private boolean topUsed;
    @JacksonXmlProperty(isAttribute = true, localName = "bottomUsed")
    private boolean bottomUsed;
    @JacksonXmlProperty(isAttribute = true, localName = "rightUsed")
    private boolean rightUsed;
    @JacksonXmlProperty(isAttribute = true, localName = "leftUsed")
    private boolean leftUsed;
    /**
     * The Builder sets top at or above bottom; users see right-left as width and top-bottom as
     * height.
     */
    @JacksonXmlProperty
    private double top;
    @JacksonXmlProperty
    private double bottom;
    @JacksonXmlProperty
    private double left;
    @JacksonXmlProperty
    private double right;
    //Boundary Rectangle builds with top,bottom,left,right in preprocess
    @JsonIgnore
    private Rectangle boundaryRect;


    /**
     * Jackson creates instances here and then fills the annotated fields; every flag starts false
     * and every bound at 0.
     */
    public  BoundarySelector(){

    }

    /**
     * Parameters run left, bottom, right, top, then the flags in the same side order;
     * Builder.build is the only caller.
     */
    private BoundarySelector(double left, double bottom, double right, double top,
                             boolean leftUsed, boolean bottomUsed, boolean rightUsed, boolean topUsed){
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.leftUsed = leftUsed;
        this.rightUsed = rightUsed;
        this.topUsed  =topUsed;
        this.bottomUsed = bottomUsed;
    }


    /**
     * The setters change only the stored bound; filter picks the change up because it rebuilds
     * boundaryRect on every call.
     */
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
    public List<TPIGroup> filter(List<TPIGroup> pieceInfoList) {
        // Must run before checkBunch, since checkTPI reads boundaryRect, which stays null until
        // this runs.
        preprocess();
        List<TPIGroup> bunchesList = preprocess(pieceInfoList);

        List<TPIGroup> list = new ArrayList<>();
        for (TPIGroup bunch : bunchesList) {
            if (checkBunch((PIBunch) bunch)) {
                list.add(bunch);
            }
        }
        return list;
    }

    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> pieceInfoList) {
        return StructTransformer.toBunches(pieceInfoList);
    }

    /**
     * Sample groups are ignored, and all four bounds are overwritten from the page rectangle, even
     * for sides that stay switched off.
     */
    @Override
    public void fit(List<TPIGroup> objects, Rectangle pageRect) throws TemplateRecognitionException {
        top = pageRect.topY;
        bottom = pageRect.bottomY;
        left = pageRect.leftX;
        right = pageRect.rightX;
        // All four sides are switched on only when none is on; a choice such as left only is kept.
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
        // Bounds appear as left and right, then width right-left and height top-bottom, followed
        // by the enabled sides in left, right, top, bottom order; left 10 and right 110 give width
        // 100.
        List<String> params = new ArrayList<>();
        String value = MessageFormat.format("left: {0}, right: {1}, width: {2}, height: {3}\nBounds: ",
                PortUtil.formatNumber3DecimalPoints(left), PortUtil.formatNumber3DecimalPoints(right),
                PortUtil.formatNumber3DecimalPoints(right - left), PortUtil.formatNumber3DecimalPoints(top - bottom));
        if (isLeftUsed())
            params.add("left");
        if (isRightUsed())
            params.add("right");
        if (isTopUsed())
            params.add("top");
        if (isBottomUsed())
            params.add("bottom");
        return value + StringUtil.join(" ", params);
    }

    @Override
    public String getAnnotationString() {
        // Enabled sides are listed in top, bottom, left, right order and trimmed: top and left
        // give "boundary: top left", and no side at all gives "boundary:".
        if (topUsed && bottomUsed && leftUsed && rightUsed) {
            return "boundary";
        } else {
            StringBuilder value = new StringBuilder("boundary: ");

            if (topUsed)
                value.append("top ");
            if (bottomUsed)
                value.append("bottom ");
            if (leftUsed)
                value.append("left ");
            if (rightUsed)
                value.append("right");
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


    public String toString() {
        return "Boundary";
    }


    /**
     * A null intersection counts as outside, so a piece that misses the boundary fails at once.
     */
    private boolean checkTPI(PieceInfo group) {

        Rectangle intersectionRect = boundaryRect.cross(group.getBbox());
        return intersectionRect != null && (intersectionRect.getArea() >= group.getBbox().getArea() * INTERSECTION_CONSTANT);
    }

    /**
     * The locals shadow the fields. A side that is off takes -Double.MAX_VALUE or Double.MAX_VALUE
     * instead of its stored bound.
     */
    private void preprocess() {
        double left = isLeftUsed() ? this.left : -Double.MAX_VALUE;
        double right = isRightUsed() ? this.right : Double.MAX_VALUE;
        double bottom = isBottomUsed() ? this.bottom : -Double.MAX_VALUE;
        double top = isTopUsed() ? this.top : Double.MAX_VALUE;

        this.boundaryRect = new Rectangle(left, bottom,
                right, top);
    }

    /**
     * One failing piece rejects the whole bunch; a bunch with no pieces passes.
     */
    private boolean checkBunch(PIBunch bunch) {

        for (PieceInfo textPieceInfo : bunch.getPieceInfoList()) {
            if (!checkTPI(textPieceInfo))
                return false;
        }
        return true;
    }

    /**
     * Flags default to false, so a selector built with no side switched on gets a boundaryRect
     * open on every side, until fit turns all sides on.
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

        /**
         * Normalizes the rectangle so top is at least bottom and right at least left: bottomY 700
         * with topY 100 gives top 700 and bottom 100.
         */
        public Builder(Rectangle rect) {
            top = Math.max(rect.bottomY, rect.topY);
            bottom = Math.min(rect.bottomY, rect.topY);
            left = Math.min(rect.leftX, rect.rightX);
            right = Math.max(rect.leftX, rect.rightX);
        }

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
            return new BoundarySelector(left, bottom, right, top,
                    leftUsed, bottomUsed, rightUsed, topUsed);
        }
    }


}
