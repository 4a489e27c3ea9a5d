/*
 * Picks images out of each page's groups and keeps only those whose position and size match the
 * settings. select works page by page: preprocess splits each page's groups into bunches and keeps
 * the image ones, the inherited range filter applies firstIndex and lastIndex, and
 * filterByDimensions drops images outside the width and height bounds. Each bound is a Dimension
 * parsed from text such as "5cm" and compared in points with a 2 point tolerance. fit only checks
 * the settings, and the annotation and readable-text methods turn the settings back into strings.
 */
package com.talsarix.pdf2data.selector.impl;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.io.content.PageContent;
import com.talsarix.pdf2data.selector.base.RangeSelector;
import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.REMatcher;
import com.talsarix.pdf2data.util.StringUtil;
import com.talsarix.pdf2data.util.StructTransformer;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects images matching conditions.
 */
@JsonTypeName("image")
public class ImageSelector extends RangeSelector {

	/**
	 * A bound given as an empty string stays unset (unit NONE, size -1), and isGood, fit and the
	 * text methods all skip an unset bound.
	 */
	@JacksonXmlProperty(isAttribute = true)
	private Dimension minWidth;
	@JacksonXmlProperty(isAttribute = true)
	private Dimension maxWidth;
	@JacksonXmlProperty(isAttribute = true)
	private Dimension minHeight;
	@JacksonXmlProperty(isAttribute = true)
	private Dimension maxHeight;

	/**
	 * NONE marks an unset bound, and OTHER marks any letters other than the four lower-case units;
	 * fit rejects OTHER.
	 */
	private enum UNIT {
		NONE, PT, CM, MM, IN, OTHER
	}

	public ImageSelector() {
		// Sets the index range 1 to -1 with no size bounds; the text methods treat the pair 1 and
		// -1 as the default range and leave it out.
		this(1,-1,"","","","");
	}

	/**
	 * Create image selector with specified dimensions of image.
	 * @param first the first image index
	 * @param last the last image index
	 * @param minW minimal width of image
	 * @param maxW maximal width of image
	 * @param minH minimal height of image
	 * @param maxH maximal height of image
	 */
	private ImageSelector(int first, int last, String minW, String maxW, String minH, String maxH) {
		// Each size string is parsed once here; the setters replace a bound by parsing a new
		// string.
		this.firstIndex = first;
		this.lastIndex = last;
		this.minWidth = new Dimension(minW);
		this.minHeight = new Dimension(minH);
		this.maxWidth = new Dimension(maxW);
		this.maxHeight = new Dimension(maxH);
	}

	/**
	 * Works across all pages at once and needs no filtering context, so the newer path runs the
	 * same selection.
	 */
	@Override
	public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList, PageContent pageContent) {
		return select(groupList);
	}

	@Override
	public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList) {

		// Builds one result list per input page, in page order, so positions in the output still
		// line up with pages.
		List<List<TPIGroup>> images = new ArrayList<>();

		for (List<TPIGroup> groups : groupList) {
			images.add(preprocess(groups));
		}

		// The range filter runs before the size filter, so indexes count every image on a page,
		// not only those of the right size.
		List<List<TPIGroup>> filteredList = filterByRange(images);

		// Removes entries from the lists returned by the range filter in place rather than
		// building new lists.
		filterByDimensions(filteredList);

		return filteredList;
	}

	@Override
	public List<TPIGroup> filter(List<TPIGroup> groupList) {
		return null;
	}

	/**
	 * Gets images.
	 * @param groupList not null
	 * @return image groups
	 */
	@Override
	public List<TPIGroup> preprocess(List<TPIGroup> groupList) {

		List<TPIGroup> images = new ArrayList<>();

		// The cast relies on toBunches yielding PIBunch objects. Keeping only image bunches is
		// what lets filterByDimensions cast each group's first piece to ImagePieceInfo.
		for (TPIGroup group : StructTransformer.toBunches(groupList)) {

			if (((PIBunch) group).isImage()) {
				images.add(group);
			}
		}

		return images;
	}

	/*
	 * ('90.2pt')  =>  size=90, unit=PT
	 * ('90')		   =>  size=90, unit=PT
	 */
	private static class Dimension {
		/**
		 * size holds only the integer part of the first number in the string, and unit is NONE
		 * only for the empty string.
		 */
		int size;
		UNIT unit;

		Dimension(String s) {

			if (s.isEmpty()) {
				size = -1;
				unit = UNIT.NONE;
			} else {
				// Takes the first run of digits with an optional minus sign, so "-3mm" gives size
				// -3, which fit then rejects.
				REMatcher reMatcher = new REMatcher("-?\\d+");
				reMatcher.setStringForMatch(s);
				reMatcher.find();
				size = Integer.parseInt(reMatcher.group());

				// The unit is the first run of letters, and the switch is case-sensitive, so "PT"
				// or "px" becomes OTHER. If group() throws IllegalStateException because nothing
				// matched, the number is read as points.
				reMatcher = new REMatcher("[A-Za-z]+");
				reMatcher.setStringForMatch(s);
				reMatcher.find();

				try {
					switch (reMatcher.group()) {
						case "pt": unit = UNIT.PT; break;
						case "in": unit = UNIT.IN; break;
						case "cm": unit = UNIT.CM; break;
						case "mm": unit = UNIT.MM; break;
						default: unit = UNIT.OTHER; break;
					}
				} catch (IllegalStateException e) {
					unit = UNIT.PT;
				}
			}
		}

		/**
		 * Compares only the stored integer and unit, so "1in" and "72pt" differ even though both
		 * are 72 points. The text methods use this to decide whether a min and max collapse into
		 * one value.
		 */
		@Override
		public boolean equals(Object obj) {

			if (obj instanceof Dimension) {
				Dimension d = (Dimension) obj;
				return d.size == this.size && d.unit == this.unit;
			} else return false;
		}

		@Override
		public String toString() {

			// An unset bound prints as an empty string, and OTHER also falls through to an empty
			// string.
			if (unit == UNIT.NONE)
				return "";

			switch (unit) {
				case PT: return MessageFormat.format("{0}pt", this.size);
				case MM: return MessageFormat.format("{0}mm", this.size);
				case CM: return MessageFormat.format("{0}cm", this.size);
				case IN: return MessageFormat.format("{0}in", this.size);
			}

			return "";
		}

		/**
		 * Converts to PDF points at 72 per inch. With 25.4 mm per inch, one millimetre is 72/25.4
		 * ≈ 2.8346 points, so "5cm" is 5 × 28.346 ≈ 141.7 points. NONE and OTHER give 0.
		 */
		double getPoints() {
			switch (unit) {
				case PT: return size;
				case MM: return size * 2.8346456693;
				case CM: return size * 28.346456693;
				case IN: return size * 72;
				default: return 0;
			}
		}
	}

	@Override
	public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {

		// The both-zero case is checked first, so a single index of 0 gets its own message before
		// the range checks run.
		if (firstIndex == lastIndex && firstIndex == 0) {
			throw new TemplateRecognitionException("ImageSelector: image index must be non-zero");
		}

		if (firstIndex == 0) {
			throw new TemplateRecognitionException("ImageSelector: the first range index must be non-zero");
		}

		if (lastIndex == 0) {
			throw new TemplateRecognitionException("ImageSelector: the second range index must be non-zero");
		}

		// Validation reads only the settings; groupList and rectangle are not used. A negative
		// size is an error only when a unit is set, because an unset bound stores -1.
		if (minWidth.size < 0 && minWidth.unit != UNIT.NONE) {
			throw new TemplateRecognitionException("ImageSelector: minimal width must be non-negative");
		}
		if (minWidth.unit == UNIT.OTHER) {
			throw new TemplateRecognitionException("ImageSelector: unit of minimal width must be one of following: pt, in, cm, mm");
		}
		if (maxWidth.size < 0 && maxWidth.unit != UNIT.NONE) {
			throw new TemplateRecognitionException("ImageSelector: maximal width must be non-negative");
		}
		if (maxWidth.unit == UNIT.OTHER) {
			throw new TemplateRecognitionException("ImageSelector: unit of maximal width must be one of following: pt, in, cm, mm");
		}
		if (minHeight.size < 0 && minHeight.unit != UNIT.NONE) {
			throw new TemplateRecognitionException("ImageSelector: minimal height must be non-negative");
		}
		if (minHeight.unit == UNIT.OTHER) {
			throw new TemplateRecognitionException("ImageSelector: unit of minimal height must be one of following: pt, in, cm, mm");
		}
		if (maxHeight.size < 0 && maxHeight.unit != UNIT.NONE) {
			throw new TemplateRecognitionException("ImageSelector: maximal height must be non-negative");
		}
		if (maxHeight.unit == UNIT.OTHER) {
			throw new TemplateRecognitionException("ImageSelector: unit of maximal height must be one of following: pt, in, cm, mm");
		}

	}

	@Override
	public String getHumanReadableName() {
		return "Image";
	}

	@Override
	public String getHumanReadableValue() {

		List<String> params = new ArrayList<>();

		// Equal indexes print as one index, and the default pair 1 and -1 prints nothing.
		if (firstIndex == lastIndex) {
			params.add(MessageFormat.format("Image index: {0}", firstIndex));
		} else if (firstIndex != 1 || lastIndex != -1) {
			params.add(MessageFormat.format("First image index: {0}, last image index: {1}", firstIndex, lastIndex));
		}

		// Width is listed only when a minimum width is set. Equal min and max, compared by integer
		// and unit, collapse into one value.
		if (minWidth.unit != UNIT.NONE) {
			if (minWidth.equals(maxWidth)) {
				params.add(MessageFormat.format("Width: {0}", minWidth.toString()));
			} else {
				params.add(MessageFormat.format("Min width: {0}, max width: {1}", minWidth.toString(), maxWidth.toString()));
			}
		}
		if (minHeight.unit != UNIT.NONE) {
			if (minHeight.equals(maxHeight)) {
				params.add(MessageFormat.format("Height: {0}", minHeight.toString()));
			} else {
				params.add(MessageFormat.format("Min height: {0}, max height: {1}", minHeight.toString(), maxHeight.toString()));
			}
		}
		return StringUtil.join("\n", params);
	}

	@Override
	public String getAnnotationString() {

		// With every setting at its default, the annotation is just "image".
		if ((firstIndex == 1 & lastIndex == -1) && minWidth.unit == UNIT.NONE && maxWidth.unit == UNIT.NONE
				&& minHeight.unit == UNIT.NONE && maxHeight.unit == UNIT.NONE) {
			return "image";
		}

		String s = "image: ";
		List<String> params = new ArrayList<>();

		// Example: firstIndex 2, lastIndex 2, minHeight and maxHeight "3cm" and no widths yield
		// "image: index=2, height=3cm".
		if (firstIndex == lastIndex) {
			params.add(MessageFormat.format("index={0}", firstIndex));
		} else if (!(firstIndex == 1 && lastIndex == -1) || (firstIndex == 1 && lastIndex != -1)) {
			params.add(MessageFormat.format("index={0}:{1}", firstIndex, lastIndex));
		}

		// Setting either bound writes the pair; if only maxWidth is set, to "50pt", the output is
		// "width=0pt:50pt".
		if (minWidth.unit != UNIT.NONE || maxWidth.unit != UNIT.NONE) {
			if (minWidth.equals(maxWidth)) {
				params.add(MessageFormat.format("width={0}", minWidth.toString()));
			} else {
				// An unset minimum is written as 0pt, which the parser takes and which bounds nothing.
				params.add(MessageFormat.format("width={0}:{1}", minWidth.unit == UNIT.NONE ? "0pt" : minWidth.toString(), maxWidth.toString()));
			}
		}
		if (minHeight.unit != UNIT.NONE || maxHeight.unit != UNIT.NONE) {
			if (minHeight.equals(maxHeight)) {
				params.add(MessageFormat.format("height={0}", minHeight.toString()));
			} else {
				params.add(MessageFormat.format("height={0}:{1}", minHeight.unit == UNIT.NONE ? "0pt" : minHeight.toString(), maxHeight.toString()));
			}
		}
		return s + StringUtil.join(", ", params);
	}

	/**
	 * Returns the normalized text, so "90.2pt" reads back as "90pt" and an unset bound reads back
	 * as "".
	 */
	public String getMinWidth() {
		return minWidth.toString();
	}

	public void setMinWidth(String value) {
		this.minWidth = new Dimension(value);
	}

	public String getMinHeight() {
		return minHeight.toString();
	}

	public void setMinHeight(String value) {
		this.minHeight = new Dimension(value);
	}

	public String getMaxWidth() {
		return maxWidth.toString();
	}

	public void setMaxWidth(String value) {
		this.maxWidth = new Dimension(value);
	}

	public String getMaxHeight() {
		return maxHeight.toString();
	}

	public void setMaxHeight(String value) {
		this.maxHeight = new Dimension(value);
	}


	/**
	 * Deletes all images which don't match to following conditions:
	 * Image width is more or equal than {@link #minWidth}
	 * Image width is less or equal than {@link #maxWidth}
	 * Image height is more or equal than {@link #minHeight}
	 * Image height is less or equal than {@link #maxHeight}
	 *
	 * @param lists not null
	 */
	private void filterByDimensions(List<List<TPIGroup>> lists) {

		for (List<TPIGroup> x : lists) {

			// Removals are collected first and applied after the loop, because removing from x
			// while iterating over it would throw ConcurrentModificationException.
			List<TPIGroup> toRemove = new ArrayList<>();

			for (TPIGroup y : x) {
				// Only the first piece of each group is measured; the cast depends on preprocess
				// having kept image bunches only.
				if (!isGood((ImagePieceInfo) y.getPieceInfoList().get(0))) {
					toRemove.add(y);
				}
			}

			x.removeAll(toRemove);
		}
	}

	/**
	 * Returns true if image matches to following rule:
	 * Image width is more or equal than {@link #minWidth}
	 * Image width is less or equal than {@link #maxWidth}
	 * Image height is more or equal than {@link #minHeight}
	 * Image height is less or equal than {@link #maxHeight}
	 * @param image source image
	 * @return true if image is good
	 */
	private boolean isGood(ImagePieceInfo image) {

		// Every bound is loosened by 2 points. With minWidth "100pt", an image 98.5 points wide
		// passes, and with maxWidth "1in", widths up to 74 points pass.
		double MAGIC_CONSTANT = 2.0;

		return (minWidth.unit == UNIT.NONE || image.getWidth() >= minWidth.getPoints() - MAGIC_CONSTANT) &&
				(maxWidth.unit == UNIT.NONE || image.getWidth() <= maxWidth.getPoints() + MAGIC_CONSTANT) &&
				(minHeight.unit == UNIT.NONE || image.getHeight() >= minHeight.getPoints() - MAGIC_CONSTANT) &&
				(maxHeight.unit == UNIT.NONE || image.getHeight() <= maxHeight.getPoints() + MAGIC_CONSTANT);
	}

	public static class Builder {

		/**
		 * The defaults match the no-argument constructor: the full 1 to -1 range and unset bounds.
		 */
		int first = 1;
		int last = -1;
		String minWidth = "";
		String maxWidth = "";
		String minHeight = "";
		String maxHeight = "";

		public Builder() {
		}

		public Builder minWidth(String value) {
			this.minWidth = value;
			return this;
		}

		public Builder maxWidth(String value) {
			this.maxWidth = value;
			return this;
		}

		public Builder minHeight(String value) {
			this.minHeight = value;
			return this;
		}

		public Builder maxHeight(String value) {
			this.maxHeight = value;
			return this;
		}

		public Builder firstImage(int value) {
			this.first = value;
			return this;
		}

		public Builder lastImage(int value) {
			this.last = value;
			return this;
		}

		public ImageSelector build() {
			// The strings are parsed into Dimension objects only here; the builder stores them
			// exactly as given.
			return new ImageSelector(first, last, minWidth, maxWidth, minHeight, maxHeight);
		}
	}
}
