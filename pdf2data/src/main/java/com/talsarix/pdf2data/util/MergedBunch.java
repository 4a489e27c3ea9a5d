/*
 * Accumulates PIBunch objects merged into one group, keeping the union bbox and a mean baseline
 * weighted by the number of bunches.
 */
package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.geom.Rectangle;

import java.util.ArrayList;
import java.util.List;

class MergedBunch {
    List<PIBunch> list = new ArrayList<>();
    double baseline;
    Rectangle bbox;

    MergedBunch(PIBunch bunch) {
        this.list.add(bunch);
        this.baseline = bunch.getBaselineY();
        this.bbox = new Rectangle(bunch.getBbox());
    }

    void merge(MergedBunch bunch) {
        // Weights the old mean by the old size before addAll changes it: two bunches at 10 plus
        // one at 13 give 11.
        this.baseline *= list.size();
        this.list.addAll(bunch.list);
        this.baseline = (baseline + bunch.baseline * bunch.list.size()) / this.list.size();
        this.bbox = Rectangle.union(this.bbox, bunch.bbox);
    }
}
