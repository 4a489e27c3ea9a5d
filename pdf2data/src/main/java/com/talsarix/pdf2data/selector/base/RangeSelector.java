/*
 * Selects a contiguous range of groups by 1-based position, where negative positions count back
 * from the end. filterByRange treats several lists as one joined sequence, clamps and normalizes
 * firstIndex and lastIndex against the total count, then walks the lists carrying the remaining
 * offsets. It hands the part of the range inside each list to filterByIndexes.
 */
package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.structure.TPIGroup;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

public abstract class RangeSelector extends AbstractSelector {

	/**
	 * 1-based start of the range; a negative value counts from the end, so -1 is the last item.
	 */
	@JacksonXmlProperty(isAttribute = true, localName = "firstIndex")
	protected int firstIndex;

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

	/** Filters a list of TextPieceInfo by start and end indices */
	protected List<TPIGroup> filterByIndexes(List<TPIGroup> listForFilter, int firstIndex, int lastIndex) {
		if (firstIndex == 0) {
			return listForFilter;
		}
		// Converts to 0-based: with 5 items, 2 gives 1 and -2 gives 3.
		int first = firstIndex > 0 ? firstIndex - 1 : listForFilter.size() + firstIndex;
		int last = lastIndex > 0 ? (lastIndex - 1) : listForFilter.size() + lastIndex;
		if (first >= listForFilter.size() || first > last) {
			return new ArrayList<>();
		}
		List<TPIGroup> list = new ArrayList<>();
		int bound = Math.min(last, listForFilter.size() - 1);
		for (int i = Math.max(first, 0); i <= bound; i++) {
			TPIGroup group = listForFilter.get(i);
			list.add(group);
		}
		return list;
	}

	/**
	 * Clamps an out-of-range index: with maxSize 4, 7 becomes 4 and -7 becomes 1, the first item.
	 */
	private int shrinkIndex(int index, int maxSize) {
		if (Math.abs(index) > maxSize) {
			return index > 0 ? maxSize : 1;
		}
		return index;
	}

	protected List<List<TPIGroup>> filterByRange(List<List<TPIGroup>> groupList) {
		List<List<TPIGroup>> filteredList;
		int count = 0;
		for (List<TPIGroup> groups: groupList) {
			count += groups == null ? 0 : groups.size();
		}

		int first, last;
		// A single index (first equal to last) is not clamped, so an out-of-range position yields
		// only empty lists.
		if (firstIndex != lastIndex) {
			// Clamp range indices to the total count.
			first = shrinkIndex(firstIndex, count);
			last = shrinkIndex(lastIndex, count);
		} else {
			first = firstIndex;
			last = firstIndex;
		}
		// Turns negative positions into 1-based ones: -1 becomes count, and 0 becomes count + 1
		// and so selects nothing.
		first = first > 0 ? first : count + first + 1;
		last = last > 0 ? last : count + last + 1;

		if (first < 0 || first > last || first > count) {
			filteredList = new ArrayList<>();
			for (int i = 0; i < groupList.size(); i++) {
				filteredList.add(new ArrayList<>());
			}
			return filteredList;
		}

		filteredList = new ArrayList<>();
		// Select the range among all selected strings.
		for (List<TPIGroup> list: groupList) {
			if (list == null) {
				filteredList.add(null);
			} else if (first == 0) { // first is 0 - range already selected
				filteredList.add(new ArrayList<>());
			} else if (list.size() < first) { // not in this list
				first -= list.size();
				last -= list.size();
				filteredList.add(new ArrayList<>());
			} else if (last <= list.size()) { // completely in this list
				filteredList.add(filterByIndexes(list, first, last));
				first = 0;
			} else { // partially in this list
				filteredList.add(filterByIndexes(list, first, list.size()));
				last -= list.size();
				first = 1;
			}
		}
		return filteredList;
	}

}
