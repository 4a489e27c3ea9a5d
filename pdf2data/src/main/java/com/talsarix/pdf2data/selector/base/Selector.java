package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.FilteringContext;
import com.talsarix.pdf2data.selector.impl.BarcodeSelector;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.selector.impl.ImageSelector;
import com.talsarix.pdf2data.selector.impl.PageSelector;
import com.talsarix.pdf2data.selector.impl.Picker;
import com.talsarix.pdf2data.selector.impl.RelativeBoundarySelector;
import com.talsarix.pdf2data.selector.impl.group.LineGrouper;
import com.talsarix.pdf2data.selector.impl.group.ParagraphGrouper;
import com.talsarix.pdf2data.selector.impl.table.ClusterTableSelector;
import com.talsarix.pdf2data.selector.impl.table.FrequencyTableSelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.selector.impl.text.AlignSelector;
import com.talsarix.pdf2data.selector.impl.text.FontNameSelector;
import com.talsarix.pdf2data.selector.impl.text.FontSelector;
import com.talsarix.pdf2data.selector.impl.text.FontSizeSelector;
import com.talsarix.pdf2data.selector.impl.text.FontStyleSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.RegExpSelector;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Base class for all selectors.
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(value = {
		@JsonSubTypes.Type(value = ParagraphGrouper.class, name = "paragraph"),
		@JsonSubTypes.Type(value = BoundarySelector.class, name = "boundary"),
		@JsonSubTypes.Type(value = RelativeBoundarySelector.class, name = "relativeBoundary"),
		@JsonSubTypes.Type(value = FontNameSelector.class, name = "fontFamily"),
		@JsonSubTypes.Type(value = FontSizeSelector.class, name = "fontSize"),
		@JsonSubTypes.Type(value = FontStyleSelector.class, name = "fontStyle"),
		@JsonSubTypes.Type(value = FontSelector.class, name = "font"),
		@JsonSubTypes.Type(value = AlignSelector.class, name = "align"),
		@JsonSubTypes.Type(value = RegExpSelector.class, name = "regExp"),
		@JsonSubTypes.Type(value = LineGrouper.class, name = "line"),
		@JsonSubTypes.Type(value = ClusterTableSelector.class, name = "tableCluster"),
		@JsonSubTypes.Type(value = TableSelector.class, name = "table"),
		@JsonSubTypes.Type(value = FrequencyTableSelector.class, name = "tableFreq"),
		@JsonSubTypes.Type(value = Picker.class, name = "pick"),
		@JsonSubTypes.Type(value = PageSelector.class, name = "page"),
		@JsonSubTypes.Type(value = ImageSelector.class, name = "image"),
		@JsonSubTypes.Type(value = BarcodeSelector.class, name = "barcode"),
	}
)
public abstract class Selector {

  /** Filters a list of the TextPieceInfo looking for matches. 
   * 
   * @param tpiList List of the TextPieceInfo. 
   * @return List of the matching TextPieceInfo.
   */
	public abstract List<TPIGroup> filter(List<TPIGroup> tpiList, FilteringContext filteringContext);

    // Older one-argument form; AbstractSelector bridges it to the form above.
    public abstract List<TPIGroup> filter(List<TPIGroup> objects);

	/** Preprocesses a list of the TextPieceInfo.
	 *
	 * @param tpiList List of the TextPieceInfo. 
	 * @return Preprocessed list of the TextPieceInfo.
	 */
  public abstract List<TPIGroup> preprocess(List<TPIGroup> tpiList);

	/** Fits this selector to a rectangle representing an area 
	 * to disregard.
	 * 
	 * @param tpiList List of the TextPieceInfo.
	 * @param contentRectangle Rectangle to cut off from the list.
	 */
	public abstract void fit(List<TPIGroup> tpiList, Rectangle contentRectangle) throws TemplateRecognitionException;

	/**
	 * Whether this selector needs a rectangle of the page content to disregard,
	 * for instance, a selector for white space.
	 * 
	 * @return <code>true</code> if page content area is needed, <code>false</code> otherwise.
	 */
	public abstract boolean needPageForFit();

	/**
	 * Gets the human readable name for this selector, for instance, "By font".
	 * 
	 * @return The human readable name.
	 */
	@JsonIgnore
	public abstract String getHumanReadableName();

	/**
	 * Gets the human readable value for this selector, for instance, "Helvetica 10pt".
	 * 
	 * @return The human readable value.
	 */
	@JsonIgnore
	public abstract String getHumanReadableValue();

	// Excluded from serialization like the other derived texts. BarcodeSelector returns short
	// forms such as "barcode: 1d".
	@JsonIgnore
	public abstract String getAnnotationString();

	/**
	 * Does this selector need extracted text to work.
	 *
	 * @return true if this selector needs text
	 */
	@JsonIgnore
	public abstract boolean needText();

	/**
	 * Whether this selector need renderer selector implementation.
	 * 
	 * @return <code>true</code> if rendering is needed, <code>false</code> otherwise.
	 */
	@JsonIgnore
	public abstract boolean needRendering();

    // Older name of needRendering; AbstractSelector bridges the two.
    @JsonIgnore
    public abstract boolean needBorders();

}
