/*
 * Holds the marked-content IDs of one table cell as (mcid, page index) pairs in insertion order.
 */
package com.talsarix.pdf2data.structure.tagging;

import java.util.ArrayList;
import java.util.List;

public class MCIDTableCell {
    List<ID> mcids;

    public MCIDTableCell() {
        mcids = new ArrayList<>();
    }

    /**
     * Copies the list but shares its ID objects with the source cell.
     */
    MCIDTableCell(MCIDTableCell cell) {
        this();
        mcids.addAll(cell.mcids);
    }

    public void add(int mcid, int pageIdx) {
        mcids.add(new ID(mcid, pageIdx));
    }

    public List<ID> getMcids() {
        return mcids;
    }

    public class ID {
        public int mcid;
        public int pageIdx;

        /**
         * Arguments come as mcid first, then page, matching the order of add.
         */
        public ID(int mcid, int page) {
            this.pageIdx = page;
            this.mcid = mcid;
        }
    }

    public boolean isEmpty() {
        return mcids.isEmpty();
    }
}
