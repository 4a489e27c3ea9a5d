/*
 * Runs filter on each inner list on its own and passes empty lists through unchanged, so the
 * output keeps one entry per input list in the same order. It needs no page, borders or text to
 * fit.
 */
package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.structure.TPIGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSelector extends Selector {

    public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList) {
        List<List<TPIGroup>> selected = new ArrayList<>();
        for(List<TPIGroup> group : groupList) {
            if(!group.isEmpty())
                selected.add(filter(group));
            else
                selected.add(group);
        }
        return selected;
    }

    @Override
    public boolean needPageForFit() { return false; }

    @Override
    public boolean needBorders() {
        return false;
    }

    @Override
    public boolean needText() {
        return false;
    }

}
