package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.FilteringContext;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.StructTransformer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract base class for bunch selectors. It iterates over all characters in a
 * bunch to filter them
 *
 */
public abstract class BunchSelector extends TextSelector {

	/** Checks whether a character is acceptable by this selector. */
	public abstract boolean checkTPI(PieceInfo tpi);

	/** Fits this selector to a character. */
	public abstract void fit(TPIGroup tpi) throws TemplateRecognitionException;

	@Override
	public List<TPIGroup> filter(List<TPIGroup> groupList, FilteringContext filteringContext) {
		// copy list (do not change passed list)
		List<TPIGroup> bunchesList = new ArrayList<TPIGroup>(groupList);
		List<TPIGroup> list = new ArrayList<TPIGroup>();
		for (TPIGroup bunch : bunchesList) {
			// if each character is acceptable add the entire bunch
			if (checkBunch((PIBunch) bunch)) {
				list.add(bunch);
			} else {
				// else create a new bunch from the acceptable characters,
				// if any, and add it
				PIBunch newBunch = filterBunch((PIBunch) bunch);
				if (newBunch != null) {
					list.add(newBunch);
				}
			}
		}
		return list;
	}

	@Override
	public void fit(List<TPIGroup> tpiList, Rectangle rect) throws TemplateRecognitionException {
		// find the first included
		for (TPIGroup tpi : tpiList) {
			// Fully contained groups win over merely intersecting ones. Groups whose text is blank
			// are skipped, so fitting never uses whitespace alone.
			if (rect.contains(tpi.getBbox()) && !tpi.toString().trim().equals("")) {
				fit(tpi);
				return;
			}
		}
		// find the first intersected
		for (TPIGroup tpi : tpiList) {
			// This pass runs only when no non-blank group lies fully inside the rectangle.
			if (rect.weaklyContains(tpi.getBbox()) && !tpi.toString().trim().equals("")) {
				fit(tpi);
				return;
			}
		}
		// Reached when the list is empty or every group is blank or outside the rectangle.
		throw new TemplateRecognitionException(
				MessageFormat.format("{0}: there are no characters to fit.", getHumanReadableName()));
	}

	@Override
	public List<TPIGroup> preprocess(List<TPIGroup> list) {
		if (list == null) {
			return null;
		}
		List<TPIGroup> gList = new ArrayList<>();
		for (TPIGroup group : super.preprocess(list)) {
			// Each group left by the parent step is split again into bunches, and the results are
			// concatenated in order.
			gList.addAll(preprocess(group));
		}
		return gList;
	}

	@Override
	public boolean needPageForFit() {
		return true;
	}

  // Preprocesses a single TPIGroup.
  private List<TPIGroup> preprocess(TPIGroup group) {
    return StructTransformer.toBunches(new ArrayList<>(Collections.singletonList(group)));
  }

	// Checks whether all characters in a bunch are acceptable by this
	// selector.
	private boolean checkBunch(PIBunch bunch) {
		for (PieceInfo textPieceInfo : bunch.getPieceInfoList()) {
			if (!checkTPI(textPieceInfo)) {
				return false;
			}
		}
		return true;
	}

	// Creates a PIBunch from the acceptable characters in the specified one,
	// if any. Returns <code>null</code> otherwise.
	private PIBunch filterBunch(PIBunch bunch) {
		PIBunch filteredBunch = new PIBunch();
		for (PieceInfo piece : bunch.getPieceInfoList()) {
			if (checkTPI(piece)) {
				filteredBunch.add(piece);
			}
		}
		// Null rather than an empty bunch, so filter drops a bunch with no acceptable characters
		// entirely.
		if (filteredBunch.getPieceInfoList().isEmpty()) {
			return null;
		}
		// The partial bunch keeps the source's container and direction, so later steps treat it
		// like the original.
		filteredBunch.setContainer(bunch.getContainer());
		filteredBunch.setDirection(bunch.getDirection());
		return filteredBunch;
	}
}
