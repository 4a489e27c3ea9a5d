/*
 * Keeps only the text groups whose bounding box lines up with a stored left or right edge,
 * depending on the align attribute. fit copies both edges from a sample rectangle. filter then
 * preprocesses the input and tests each group against the chosen edge, within a fixed tolerance of
 * 5. An align value other than "left" or "right" makes filter return an empty list.
 */
package com.talsarix.pdf2data.selector.impl.text;

import com.talsarix.pdf2data.selector.base.LineSelector;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@JsonTypeName("align")
public class AlignSelector
  extends LineSelector {
    /**
     * Only "left" and "right" are acted on. The empty default selects nothing in filter and gives
     * a null human-readable value.
     */
    @JacksonXmlProperty(localName = "align", isAttribute = true)
    private String alignFilter = "";
    @JacksonXmlProperty
    private double left;
    @JacksonXmlProperty
    private double right;

    public void setLeft(double left) {
        this.left = left;
    }

    public void setRight(double right) {
        this.right = right;
    }

    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList) {
        // The check runs on the preprocessed list rather than the raw input, and the kept groups
        // stay in that list's order.
        List<TPIGroup> newList = preprocess(groupList);
        List<TPIGroup> list = new ArrayList<TPIGroup>();
        for (TPIGroup group : newList) {
            if (!check(group)) continue;
            list.add(group);
        }
        return list;
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) {
        // The reference edges come from the rectangle alone; groupList is not read here.
        left = rectangle.leftX;
        right = rectangle.rightX;
    }

    @Override
    public boolean needPageForFit() {
        return true;
    }

    @Override
    public String getHumanReadableName() {
        return "Align";
    }

    @Override
    public String getHumanReadableValue() {
        switch (this.getAlignFilter()) {
            case "left": {
                return "left";
            }
            case "right": {
                return "right";
            }
        }
        return null;
    }

    @Override
    public String getAnnotationString() {
        return MessageFormat.format("align: {0}", this.alignFilter);
    }

    public String getAlignFilter() {
        return this.alignFilter;
    }

    public void setAlignFilter(String alignFilter) {
        this.alignFilter = alignFilter;
    }

    public String toString() {
        return "align: " + this.getAlignFilter();
    }

    private boolean check(TPIGroup group) {
        switch (this.getAlignFilter()) {
            case "left": {
                return this.checkLeftAlign(group);
            }
            case "right": {
                return this.checkRightAlign(group);
            }
        }
        return false;
    }

    private boolean checkLeftAlign(TPIGroup paragraph) {
        // Example: left 72 and a group starting at x 75 give a distance of 3, which is within the
        // tolerance of 5, so the group is kept.
        return Math.abs(this.left - paragraph.getBbox().getX()) <= MagicThresholds.LEFT;
    }

    private boolean checkRightAlign(TPIGroup paragraph) {
        // The group's right edge is x plus width. For example, x 100, width 395 and right 500 give
        // a distance of 5, which is still accepted because the bound is inclusive.
        return Math.abs(paragraph.getBbox().getX() + paragraph.getBbox().getWidth() - this.right) <= MagicThresholds.RIGHT;
    }

    private class MagicThresholds {
        static final double LEFT = 5.0;
        static final double RIGHT = 5.0;
    }
}
