/*
 * Builds one table from the text groups whose boxes lie wholly inside a fixed rectangle. The
 * rectangle's edges come from the Builder's Rectangle. filter first drops groups outside those
 * edges. It then passes the rest, with the same rectangle as borders, to FreqTableFinder, and
 * crops the result through selectNecessary. fit does nothing.
 */
package com.talsarix.pdf2data.selector.impl.table;

import com.talsarix.pdf2data.detector.table.frequency.FreqTableFinder;
import com.talsarix.pdf2data.selector.base.AbstractTableSelector;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Alternative selector for frequency-based tables. Uses class FreqTableFinder.
 * Attention: doesn't support fitting.
 */
@JsonTypeName("tableFreq")
@JsonIgnoreProperties(ignoreUnknown = true)
public class FrequencyTableSelector extends AbstractTableSelector {
	/**
	 * One edge of the selection rectangle. The rectangle is read by checkBoundaries and also given
	 * to FreqTableFinder as its borders.
	 */
	@JacksonXmlProperty
	private double top;
	@JacksonXmlProperty
	private double bottom;
	@JacksonXmlProperty
	private double left;
	@JacksonXmlProperty
	private double right;

	public FrequencyTableSelector() {
	}

	private FrequencyTableSelector(Builder builder) {
		super(builder);
		left = builder.left;
		right = builder.right;
		top = builder.top;
		bottom = builder.bottom;
	}

	@Override
	public List<TPIGroup> filter(List<TPIGroup> groupList) {
		List<TPIGroup> list = new ArrayList<>();
		for (TPIGroup group : groupList) {
			if (checkBoundaries(group)) {
				list.add(group);
			}
		}
		groupList = list;
		// If no group fits inside the rectangle, an empty list is returned and the finder is never
		// called.
		if (groupList.isEmpty()) {
			return new ArrayList<>();
		}
		List<TPIGroup> filterTable = new ArrayList<>();
		FreqTableFinder freqTableFinder = new FreqTableFinder();
		// The arguments go in left, bottom, right, top order, the same edges the Builder reads
		// from its Rectangle.
		freqTableFinder.setBorders(new Rectangle(left, bottom, right, top));
		// Exactly one table is added per call, so selectNecessary always crops a single-element
		// list.
		filterTable.add(freqTableFinder.getTable(groupList));

		return selectNecessary(filterTable);
	}

	@Override
	public void fit(List<TPIGroup> groupList, Rectangle rectangle) {
	}

	@Override
	public String getHumanReadableName() {
		return "Frequency table";
	}



	@Override
	public String getAnnotationString() {
		StringBuilder value = new StringBuilder("tableFreq");
		// With all crop parameters zero and no named column, the result is just "tableFreq".
		if (firstColumn != 0 || firstRow != 0 || !namedColumn.isEmpty()) {
			List<String> commaParams = new ArrayList<>();
			rowsAndColumnsToParams(commaParams);
			value.append(MessageFormat.format(": {0}", StringUtil.join(", ", commaParams)));
		}
		return value.toString();
	}

	private boolean checkBoundaries(TPIGroup tpi) {
		Rectangle bbox = tpi.getBbox();
		// Every bound is inclusive. With left=0 and right=100, a box spanning 90..100 is kept but
		// one spanning 90..101 is dropped.
		if (left <= bbox.leftX && bbox.rightX <= right && bottom <= bbox.bottomY && bbox.topY <= top) {
			return true;
		}
		return false;
	}

	public static class Builder extends AbstractTableSelector.Builder {
		protected double top = 0;
		protected double bottom = 0;
		protected double left = 0;
		protected double right = 0;

		public Builder(Rectangle rect) {
			left = rect.leftX;
			bottom = rect.bottomY;
			right = rect.rightX;
			top = rect.topY;
		}

		public FrequencyTableSelector build() {
			return new FrequencyTableSelector(this);
		}
	}
}
