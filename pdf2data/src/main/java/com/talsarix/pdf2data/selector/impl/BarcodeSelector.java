/*
 * Reads a barcode from a fixed rectangle of the current page instead of from the groups passed in.
 * filter asks the page content's barcode renderer for an image of the crop rectangle, wraps it as
 * one image bunch and decodes it with BarcodeUtil, limited by the all1D, all2D and format
 * settings. Decoded text becomes a BarcodeInfo bunch. The same settings drive the human readable
 * value and the annotation string.
 */
package com.talsarix.pdf2data.selector.impl;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.FilteringContext;
import com.talsarix.pdf2data.selector.base.AbstractSelector;
import com.talsarix.pdf2data.structure.BarcodeInfo;
import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.BarcodeUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonTypeName("barcode")
public class BarcodeSelector extends AbstractSelector {

	/**
	 * The four edges of the area to render, combined by getCropRectangle.
	 */
	@JacksonXmlProperty(isAttribute = true, localName = "top")
	private double top;

	@JacksonXmlProperty(isAttribute = true, localName = "bottom")
	private double bottom;

	@JacksonXmlProperty(isAttribute = true, localName = "left")
	private double left;

	@JacksonXmlProperty(isAttribute = true, localName = "right")
	private double right;

	/**
	 * While all1D and all2D are both true, as by default, getHumanReadableValue and
	 * getAnnotationString never consult the format field.
	 */
	@JacksonXmlProperty(isAttribute = true, localName = "all1d")
	private boolean all1D = true;

	@JacksonXmlProperty(isAttribute = true, localName = "all2d")
	private boolean all2D = true;

	@JacksonXmlProperty(isAttribute = true, localName = "format")
	private String format;

	public BarcodeSelector() {
	}

	/**
	 * Arguments follow the order of the Rectangle built in getCropRectangle.
	 */
	public BarcodeSelector(double left, double bottom, double right, double top) {
		this();
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
	}

	@Override
	public List<TPIGroup> filter(List<TPIGroup> groupList, FilteringContext filteringContext) {
		try {
			// The incoming list is replaced by a single rendered image, so results hold at most
			// one bunch.
			groupList = preprocessBarcode(filteringContext);
		} catch (IOException e) {
			// A rendering failure yields null rather than an empty list.
			return null;
		}
		List<TPIGroup> results = new ArrayList<>();
		for (int i = 0; i < groupList.size(); i++) {
			TPIGroup group = groupList.get(i);
			PIBunch bunch;
			if (group instanceof PIBunch && ((PIBunch) group).isImage()) {
				ImagePieceInfo barcodeImage = (ImagePieceInfo) group.getPieceInfoList().get(0);
				BarcodeInfo barcodeInfo = new BarcodeInfo(barcodeImage);
				String result = BarcodeUtil.decode(barcodeInfo, all1D, all2D, format);
				// An undecodable image is skipped, which leaves results empty.
				if (result == null) {
					continue;
				}
				barcodeInfo.setText(result);
				bunch = new PIBunch(barcodeInfo);
			} else {
				// A non-image group gets a placeholder BarcodeInfo with no bytes, an empty
				// Rectangle and i + 1.
				bunch = new PIBunch(new BarcodeInfo(new byte[0], new Rectangle(), i + 1));
			}
			results.add(bunch);
		}
		return results;
	}


	/**
	 * Nothing is fitted: the area comes solely from the configured edges.
	 */
	@Override
	public void fit(List<TPIGroup> tpiList, Rectangle rectangle) throws TemplateRecognitionException {
		// nothing to do
	}

	@Override
	public String getHumanReadableName() {
		return "Barcode";
	}

	@Override
	public String getHumanReadableValue() {
		if (all1D && all2D) {
			return getFormatString(BarcodeUtil.allFormats);
		}
		if (all1D) {
			return getFormatString(BarcodeUtil.oneDFormats);
		}
		if (all2D) {
			return getFormatString(BarcodeUtil.twoDFormats);
		}
		return "Format: " + format;
	}

	@Override
	public String getAnnotationString() {
		if (all1D && all2D) {
			return "barcode";
		}
		if (all1D) {
			return "barcode: 1d";
		}
		if (all2D) {
			return "barcode: 2d";
		}
		return "barcode: " + format;
	}

	@JsonIgnore
	public Rectangle getCropRectangle() {
		return new Rectangle(left, bottom, right, top);
	}

	// All formats are selected
	public boolean all() {
		return all1D && all2D;
	}

	public boolean all1D() {
		return all1D;
	}

	public void all1D(boolean value) {
		all1D = value;
	}

	public boolean all2D() {
		return all2D;
	}

	public void all2D(boolean value) {
		all2D = value;
	}

	public String format() {
		return format;
	}

	public void format(String format) {
		this.format = format;
	}

	private String getFormatString(String[] formats) {
		StringBuilder formatBuilder = new StringBuilder();
		// Each entry but the last is appended with a comma unless it begins with All, and a
		// newline follows every fifth position. The last entry is always appended, so for A, B, C
		// this gives Formats: A, B, C.
		for (int i = 1; i < formats.length; i++) {
			if (!formats[i - 1].startsWith("All")) {
				formatBuilder.append(formats[i - 1]).append(", ");
			}
			if (i % 5 == 0) {
				formatBuilder.append("\n");
			}
		}
		formatBuilder.append(formats[formats.length - 1]);
		return "Formats: " + formatBuilder.toString();
	}

	private List<TPIGroup> preprocessBarcode(FilteringContext filteringContext) throws IOException {
				ImageWrapper wrapper = filteringContext.getPageContent().getBarcodeRenderer()
				.getImage(filteringContext.getPage(), getCropRectangle());
		// The page index is passed on as page + 1.
		return Collections.singletonList(new PIBunch(new ImagePieceInfo(wrapper.getBytes(), getCropRectangle(), filteringContext.getPage() + 1)));
	}

}
