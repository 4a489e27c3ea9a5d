/*
 * Selects page content lying on one side of a reference area. filter takes the bounding box of the
 * incoming groups and builds a rectangle from one edge of that box toward the page edge or the
 * furthest page content; the four side flags choose the edge. It then keeps each bunch of the
 * page's non-space content whose pieces lie mostly inside that rectangle. preprocess first
 * flattens tables into cells or regroups other content into bunches. The flags are read as XML
 * attributes through Jackson.
 */
package com.talsarix.pdf2data.selector.impl;

import com.talsarix.pdf2data.io.content.PageContent;
import com.talsarix.pdf2data.selector.FilteringContext;
import com.talsarix.pdf2data.selector.base.AbstractSelector;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.util.StructTransformer;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@JsonTypeName("relativeBoundary")
public class RelativeBoundarySelector extends AbstractSelector {

    /**
     * Share of a piece's bounding-box area that must fall inside the relative rectangle; a piece
     * of area 100 needs an overlap of at least 80.
     */
    private static final double INTERSECTION_CONSTANT = 0.8;

    /**
     * Side flags, of which only one is acted on. getRelativeRectangle checks top, right and bottom
     * in turn and otherwise uses left, so with no flag set the left side is used.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "topUsed")
    private boolean topUsed;
    @JacksonXmlProperty(isAttribute = true, localName = "bottomUsed")
    private boolean bottomUsed;
    @JacksonXmlProperty(isAttribute = true, localName = "rightUsed")
    private boolean rightUsed;
    @JacksonXmlProperty(isAttribute = true, localName = "leftUsed")
    private boolean leftUsed;

    public void setTopUsed(boolean topUsed) {
        this.topUsed = topUsed;
    }

    public void setBottomUsed(boolean bottomUsed) {
        this.bottomUsed = bottomUsed;
    }

    public void setRightUsed(boolean rightUsed) {
        this.rightUsed = rightUsed;
    }

    public void setLeftUsed(boolean leftUsed) {
        this.leftUsed = leftUsed;
    }

    public boolean isLeftUsed() {
        return leftUsed;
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

    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList, FilteringContext filteringContext) {
        // The reference box comes from the incoming groups and is computed before the empty-page
        // check.
        final Rectangle originalRectangle = getOriginalRectangle(groupList);
        // A page without non-space content gives an empty list.
        if (filteringContext.getPageContent().getNonSpaces().isEmpty()) {
            return new ArrayList<>();
        }
        final Rectangle relativeRectangle = getRelativeRectangle(originalRectangle, filteringContext.getPageContent());

        if (relativeRectangle == null) {
            return null;
        }
        return getRelativeContent(filteringContext.getPageContent().getNonSpaces(), relativeRectangle);
    }

    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> groupList) {
        if (groupList == null || groupList.isEmpty()) {
            return groupList;
        }
        // Only the first element is tested, so a list that starts with a table must hold only
        // tables, or the cast below fails.
        if (groupList.get(0) instanceof TPITable) {
            // Need to take all cells from table and add it into list
            List<TPIGroup> tableCells = new ArrayList<TPIGroup>();
            for (TPIGroup group: groupList) {
                for (TPIRow row: ((TPITable) group).getRows()) {
                    tableCells.addAll(row.getCells());
                }
            }
            return tableCells;
        }
        return StructTransformer.toBunches(groupList);
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) {
        // Nothing to fit for this selector
    }

    @Override
    public boolean needPageForFit() {
        return true;
    }

    @Override
    public boolean needText() {
        return true;
    }

    @Override
    public String toString() {
        return "Relative boundary";
    }

    @Override
    public String getHumanReadableName() {
        return "Relative boundary";
    }

    @Override
    public String getHumanReadableValue() {
        // Checks left, right, top, bottom in that order and gives an empty string when no flag is
        // set.
        if (isLeftUsed()) {
            return "left";
        }
        if (isRightUsed()) {
            return "right";
        }
        if (isTopUsed()) {
            return "top";
        }
        if (isBottomUsed()) {
            return "bottom";
        }
        return "";
    }

    @Override
    public String getAnnotationString() {
        // Checks top, bottom, left, right in that order; with no flag set, trim removes the
        // trailing space and leaves only the prefix.
        StringBuilder value = new StringBuilder("relativeBoundary: ");
        if (topUsed) {
            value.append("top");
        } else if (bottomUsed) {
            value.append("bottom");
        } else if (leftUsed) {
            value.append("left");
        } else if (rightUsed) {
            value.append("right");
        }
        return value.toString().trim();
    }

    private List<TPIGroup> getRelativeContent(List<TPIGroup> groupList, Rectangle rectangle) {
        // Page content is regrouped into bunches so that whole bunches are kept or dropped; the
        // cast to PIBunch below relies on toBunches returning bunches.
        List<TPIGroup> bunchesList = StructTransformer.toBunches(groupList);
        List<TPIGroup> list = new ArrayList<TPIGroup>();
        for (TPIGroup bunch: bunchesList) {
            if (checkBunch((PIBunch) bunch, rectangle)) {
                list.add(bunch);
            }
        }
        return list;
    }

    private boolean checkBunch(PIBunch bunch, Rectangle rectangle) {
        // A bunch is kept only if every piece passes, so one piece lying mostly outside drops the
        // whole bunch; an empty bunch passes.
        for (PieceInfo textPieceInfo: bunch.getPieceInfoList()) {
            if (!checkTPI(textPieceInfo, rectangle)) {
                return false;
            }
        }

        return true;
    }

    private boolean checkTPI(PieceInfo group, Rectangle rectangle) {
        Rectangle intersectionRect = rectangle.cross(group.getBbox());
        // A null crossing counts as no overlap. With a bbox area of 100, an overlap of 85 passes
        // and one of 70 fails.
        if (intersectionRect != null && (intersectionRect.getArea() >= group.getBbox().getArea()*INTERSECTION_CONSTANT)) {
            return true;
        }
        return false;
    }

    private Rectangle getRelativeRectangle(Rectangle originalRect, PageContent pageContent) {
        Rectangle relativeRect;
        if (topUsed) {
            // Above the box: from its top edge up to the top of the first non-space element in
            // page order, across the box's width.
            relativeRect = new Rectangle(originalRect.leftX, originalRect.topY, originalRect.rightX, pageContent.getNonSpaces().get(0).getBbox().topY);
        } else if (rightUsed) {
            List<TPIGroup> sortedPageContent = sortByRightBorder(pageContent.getNonSpaces());
            // Right of the box: out to the largest right edge on the page, found by the descending
            // sort, across the box's height.
            relativeRect = new Rectangle(originalRect.rightX, originalRect.bottomY, sortedPageContent.get(0).getBbox().rightX, originalRect.topY);
        } else if (bottomUsed) {
            // Below the box: from its bottom edge down to y = 0, across its width.
            relativeRect = new Rectangle(originalRect.leftX, 0, originalRect.rightX, originalRect.bottomY);
        } else {
            // Left of the box: from x = 0 to its left edge, across its height; this case is also
            // used when no flag is set.
            relativeRect = new Rectangle(0, originalRect.bottomY, originalRect.leftX, originalRect.topY);
        }
        return relativeRect;
    }

    private Rectangle getOriginalRectangle(List<TPIGroup> pageGroupList) {
        // Takes the smallest left and bottom and the largest right and top over all groups. Bboxes
        // (10,20,50,40) and (30,5,80,25), given as left, bottom, right, top, yield (10,5,80,40).
        // An empty list leaves left and bottom at Double.MAX_VALUE and right and top at 0.
        double left = Double.MAX_VALUE;
        double right = 0;
        double top = 0;
        double bottom = Double.MAX_VALUE;
        for (TPIGroup group: pageGroupList) {
            if (group.getBbox().leftX < left) {
                left = group.getBbox().leftX;
            }
            if (group.getBbox().rightX > right) {
                right = group.getBbox().rightX;
            }
            if (group.getBbox().topY > top) {
                top = group.getBbox().topY;
            }
            if (group.getBbox().bottomY < bottom) {
                bottom = group.getBbox().bottomY;
            }
        }
        return new Rectangle(left, bottom, right, top);
    }

    private List<TPIGroup> sortByRightBorder(List<TPIGroup> info) {
        // The input list is copied, so sorting does not reorder the page content.
        final List<TPIGroup> dataList = new ArrayList<TPIGroup>(info);
        Collections.sort(dataList, new Comparator<TPIGroup> () {
            @Override
            public int compare(TPIGroup lhs, TPIGroup rhs) {
                // The arguments are swapped to sort by right edge in descending order, so the
                // first element has the largest rightX.
                return Double.compare(rhs.getBbox().rightX, lhs.getBbox().rightX);
            }
        });
        return dataList;
    }
}
