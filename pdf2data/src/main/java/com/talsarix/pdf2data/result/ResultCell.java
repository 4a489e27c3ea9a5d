/*
 * Holds one table cell as a result element: the cell's box and page, its text as a ResultText,
 * which toString returns, and its row and column spans.
 */
package com.talsarix.pdf2data.result;

import com.talsarix.pdf2data.structure.text.TPITableCell;

public class ResultCell extends ResultElement {
    private ResultText content;
    private int rowspan;
    private int colspan;

    /**
     * The constructor is package-private, so cells are built only from within the result package.
     */
    ResultCell(TPITableCell cell, int page) {
        super(cell.getBbox(), page);
        this.content = new ResultText(cell, page);
        this.rowspan = cell.getRowSpan();
        this.colspan = cell.getColSpan();
    }

    @Override
    public String toString() {
        return content.toString();
    }

    public int getRowspan() {
        return rowspan;
    }

    public int getColspan() {
        return colspan;
    }

}
