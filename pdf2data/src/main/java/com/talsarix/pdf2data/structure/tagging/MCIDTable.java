/*
 * Collects table rows, copying each added row and its cells so later edits to the caller's row
 * don't show here.
 */
package com.talsarix.pdf2data.structure.tagging;

import java.util.ArrayList;
import java.util.List;

public class MCIDTable {
    List<MCIDTableRow> rows;

    public MCIDTable() {
        rows = new ArrayList<>();
    }

    public void add(MCIDTableRow row) {
        rows.add(new MCIDTableRow(row));
    }

    public List<MCIDTableRow> getRows() {
        return rows;
    }
}
