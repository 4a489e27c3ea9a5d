/*
 * Holds one table row's cells, storing a copy of each added cell so the caller can reuse its cell.
 */
package com.talsarix.pdf2data.structure.tagging;

import java.util.ArrayList;
import java.util.List;

public class MCIDTableRow {
    private List<MCIDTableCell> cells;

    public MCIDTableRow() {
        cells = new ArrayList<>();
    }

    MCIDTableRow(MCIDTableRow row) {
        this();
        for (MCIDTableCell cell : row.cells) {
            cells.add(new MCIDTableCell(cell));
        }
    }

    public void add(MCIDTableCell cell) {
        cells.add(new MCIDTableCell(cell));
    }

    public List<MCIDTableCell> getCells() {
        return cells;
    }

    /**
     * True when there are no cells or every cell has no MCIDs; the first non-empty cell returns
     * false.
     */
    public boolean isEmpty() {
        if (cells.isEmpty()) {
            return true;
        }

        for (MCIDTableCell cell : cells) {
            if (!cell.isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
