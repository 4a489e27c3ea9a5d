/*
 * Models one grid position of a table: either an independent cell that holds text groups and the
 * union of their boxes, or a dependent cell, marked by null content, that is covered by a span and
 * can point to the spanning cell through parent. Spans start at 1 and are set, grown or shrunk
 * from outside, and the package-private decrease methods are used by TPITable.crop. Text
 * comparison uses the content regrouped into lines, and ordering uses a rectangle comparator on
 * the box.
 */
package com.talsarix.pdf2data.structure.text;

import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.RectComparator;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.ArrayList;
import java.util.List;

public class TPITableCell implements TPIGroup, Comparable<TPITableCell> {

    /**
     * Shared comparator for compareTo, which orders cells by box alone.
     */
    private static final RectComparator comparator = new RectComparator();
    /**
     * Used only while the cell has no content; otherwise getPage reads the page from the first
     * content item.
     */
    public int page;
    /**
     * Set through setToParent and null unless set.
     */
    private TPITableCell parent;
    private Rectangle bbox;
    private int rowspan;
    private int colspan;
    private int rowIdx;
    private int colIdx;
    /**
     * Null marks a dependent cell and is set by setDependency; an empty list is an independent
     * cell without text.
     */
    private List<TPIGroup> content = new ArrayList<>();

    public TPITableCell() {
        // Starts from a default rectangle that add then unites with the box of each item.
        this.bbox = new Rectangle();
        this.rowspan = 1;
        this.colspan = 1;
        this.page = -1;
        parent = null;
    }

    /**
     * An empty cell at the given row and column; (-1, -1) is used for a cell covered by a span.
     */
    public TPITableCell(int rowIdx, int colIdx) {
        this();
        this.rowIdx = rowIdx;
        this.colIdx = colIdx;
    }

    public TPITableCell getParent() {
        return parent;
    }

    public void setToParent(TPITableCell parent) {
        this.parent = parent;
    }

    /**
     * Grows the box to cover the new item; content must not be null here, so a dependent cell
     * cannot take items.
     */
    public void add(TPIGroup sentence) {
        this.content.add(sentence);
        bbox = Rectangle.union(bbox, sentence.getBbox());
    }

    public void addAll(List<TPIGroup> groups) {
        for (TPIGroup group : groups) {
            add(group);
        }
    }

    @Override
    public Rectangle getBbox() {
        return bbox;
    }

    public void setBbox(Rectangle bbox) {
        this.bbox = bbox;
    }

    @Override
    public double getFontSize() {
        return 0;
    }

    @Override
    public List<PieceInfo> getPieceInfoList() {
        if (this.content == null) return new ArrayList<>();

        List<PieceInfo> tpiList = new ArrayList<>();
        for (TPIGroup sentence : this.content)
            tpiList.addAll(sentence.getPieceInfoList());
        return tpiList;
    }

    @Override
    public Line getBaseline() {
        return content != null && !content.isEmpty() ? content.get(0).getBaseline() : null;
    }

    @Override
    public double getBaselineY() {
        return content != null && !content.isEmpty() ? content.get(0).getBaselineY() : 0;
    }

    @Override
    public float getSimpleSpaceWidth() {
        return 0;
    }

    @Override
    public int getPage() {
        // Empty or dependent cells fall back to the stored page, which is -1 unless set.
        return isEmpty() ? page : content.get(0).getPage();
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isEmpty() {
        return content == null || content.isEmpty();
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Needs both the same text and an equal box, while hashCode uses text only, which keeps
        // the two consistent.
        return obj instanceof TPITableCell && this.toString().equals(obj.toString()) && this.bbox.equals(((TPITableCell) obj).bbox);
    }

    @Override
    public String toString() {
        // Dependent cells read as empty text, so in text they match empty independent cells.
        if (!isIndependent())
            return "";
        StringBuilder joiner = new StringBuilder();
        boolean first = true;

        // The content is regrouped into lines by StructTransformer, and each resulting group gives
        // one line of output, joined with newlines.
        for (TPIGroup group : StructTransformer.toLines(content)) {
            String s = group.toString();
            if (!first) joiner.append("\n");
            first = false;
            joiner.append(s);
        }

        return joiner.toString();
    }

    public List<TPIGroup> getContent() {
        return content;
    }

    public void setContent(List<TPIGroup> content) {
        // Copies the list so that later changes to the caller's list do not reach the cell; the
        // box is not recomputed.
        this.content = new ArrayList<>(content);
    }

    public void setDependency() {
        this.content = null;
    }

    public boolean isIndependent() {
        return content != null;
    }

    public int getColSpan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public int getRowSpan() {
        return rowspan;
    }

    public void setRowspan(int rowspan) {
        this.rowspan = rowspan;
    }

    public void increaseColspan() {
        this.colspan++;
    }

    public boolean isMultiColspan() {
        return colspan > 1;
    }

    public void setColIdx(int colIdx) {
        this.colIdx = colIdx;
    }

    @Override
    public int compareTo(TPITableCell o) {
        return comparator.compare(this.bbox, o.bbox);
    }

    /**
     * Package-private so that only code in this package, such as TPITable.crop, shrinks spans.
     */
    void decreaseRowspan(int value) {
        this.rowspan -= value;
    }

    void decreaseColspan(int value) {
        this.colspan -= value;
    }
}
