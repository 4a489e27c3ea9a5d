/*
 * Reduces groups to their text bunches before a text selector filters them: each group is split by
 * StructTransformer.toBunches and image bunches are dropped.
 */
package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TextSelector extends AbstractSelector {

	@Override
	public List<TPIGroup> preprocess(List<TPIGroup> groupList) {
		// Null input, or a list led by a TPILine whose canGroupped is false, is returned as is
		// without splitting.
		if (groupList == null || !groupList.isEmpty() && groupList.get(0) instanceof TPILine
				&& !((TPILine) groupList.get(0)).canGroupped()) {
			return groupList;
		}
		List<TPIGroup> textBunches = new ArrayList<>();
		for (TPIGroup group : groupList) {
			List<TPIGroup> list = StructTransformer.toBunches(Collections.singletonList(group));
			for (TPIGroup bunch : list) {
				if (!((PIBunch) bunch).isImage()) {
					textBunches.add(bunch);
				}
			}
		}
		return textBunches;
	}

	/**
	 * Applies preprocess to each inner list, keeping their order and count.
	 */
	public List<List<TPIGroup>> filterImages(List<List<TPIGroup>> groupList) {
		List<List<TPIGroup>> charList = new ArrayList<>();
		for (List<TPIGroup> groups: groupList) {
			charList.add(preprocess(groups));
		}
		return charList;
	}

	@Override
	public boolean needText() {
		return true;
	}

}
