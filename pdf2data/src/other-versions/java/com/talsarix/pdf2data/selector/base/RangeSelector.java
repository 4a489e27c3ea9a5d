/*
 * Keeps the groups whose position falls between firstIndex and lastIndex, counting across all
 * inner lists as one 1-based sequence with negatives counted from the end. filterByRange turns the
 * bounds into positive positions and walks the lists, narrowing each one with filterByIndexes.
 * Both of its branches return one list per input list.
 */
package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.structure.TPIGroup;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class that allows to use range of selected elements
 */
public abstract class RangeSelector extends AbstractSelector {

    /**
     * First selected element index
     */
    @JacksonXmlProperty(isAttribute = true, localName = "firstIndex")
    protected int firstIndex;

    /**
     * Last selected element index
     */
    @JacksonXmlProperty(isAttribute = true, localName = "lastIndex")
    protected int lastIndex;


    @JsonIgnore
    public int getFirst() {
        return firstIndex;
    }

    @JsonIgnore
    public int getLast() {
        return lastIndex;
    }

    /**
     * A firstIndex of 0 returns the list itself. Otherwise the result is a new list with the end
     * clamped; with 5 elements, bounds 2 and -1 give elements 2 to 5.
     */
    protected List<TPIGroup> filterByIndexes(List<TPIGroup> listForFilter, int firstIndex, int lastIndex) {
        if (firstIndex == 0)
            return listForFilter;

        int first = firstIndex > 0 ? firstIndex - 1 : listForFilter.size() + firstIndex;
        int last = lastIndex > 0 ? lastIndex - 1 : listForFilter.size() + lastIndex;

        if (first >= listForFilter.size() || first > last)
            return new ArrayList<>();

        List<TPIGroup> list = new ArrayList<>();
        int bound = Math.min(last, listForFilter.size() - 1);
        for (int i = Math.max(first, 0); i <= bound; i++) {
            TPIGroup group = listForFilter.get(i);
            list.add(group);
        }

        return list;
    }

    /**
     * With limit 10, 15 becomes 10, -12 becomes 1 and -3 is kept.
     */
    private int shrinkIndex(int index, int limit) {
        if (index > limit)
            return limit;
        else if (index < 0 && -index > limit)
            return 1;
        return index;
    }

    protected List<List<TPIGroup>> filterByRange(List<List<TPIGroup>> groupList) {
        int size = 0;
        for (List<TPIGroup> tpiGroups : groupList) size += tpiGroups.size();
        int left, right;

        // Equal bounds skip clamping, so a single position outside the total yields only empty
        // lists.
        if (firstIndex != lastIndex) {
            left = shrinkIndex(firstIndex, size);
            right = shrinkIndex(lastIndex, size);
        }
        else {
            left = firstIndex;
            right = firstIndex;
        }

        // With 10 elements, -1 becomes 10 and -3 becomes 8, while 0 becomes 11, past the end.
        left = left > 0 ? left : size + left + 1;
        right = right > 0 ? right : size + right + 1;

        if (!(left < 0 || (left > right) || left > size)) {
            List<List<TPIGroup>> filteredList = new ArrayList<>();
            // left and right are relative to the current list. Both drop by the size of each list
            // passed over; left becomes 1 when the range continues and 0 once it ends. With lists
            // of 3 and 4 elements and bounds 2 to 5, the first list gives elements 2 to 3 and the
            // second gives 1 to 2.
            for (List<TPIGroup> list : groupList) {
                if (left == 0) {
                    filteredList.add(new ArrayList<>());
                } else if (list.size() < left) {
                    left -= list.size();
                    right -= list.size();
                    filteredList.add(new ArrayList<>());
                } else if (right <= list.size()) {
                    filteredList.add(filterByIndexes(list, left, right));
                    left = 0;
                } else {
                    filteredList.add(filterByIndexes(list, left, list.size()));
                    right -= list.size();
                    left = 1;
                }
            }
            return filteredList;
        }
        else {
            List<List<TPIGroup>> filteredList = new ArrayList<>();
            for (List<TPIGroup> groups : groupList) {
                filteredList.add(new ArrayList<>());
            }
            return filteredList;
        }
    }
}
