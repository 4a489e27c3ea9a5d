/*
 * Declares the operations every selector provides: preprocessing and filtering groups, fitting to
 * samples and describing itself. It also configures Jackson polymorphism for selectors. A
 * serialized selector carries a "type" property whose value picks the concrete class from the list
 * below.
 */
package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.selector.impl.ImageSelector;
import com.talsarix.pdf2data.selector.impl.PageSelector;
import com.talsarix.pdf2data.selector.impl.Picker;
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
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type"
)
@JsonSubTypes({
        // These names are the values written into "type". Changing one changes the serialized
        // form, and data using the old name no longer maps to that class through this list.
        @JsonSubTypes.Type(value = ParagraphGrouper.class, name = "paragraph"),
        @JsonSubTypes.Type(value = BoundarySelector.class, name = "boundary"),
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
        @JsonSubTypes.Type(value = ImageSelector.class, name = "image")
})
public abstract class Selector {
    // Implementations in this code run preprocess first, so the returned groups may be bunches
    // built from the input rather than the input groups themselves.
    public abstract List<TPIGroup> filter(List<TPIGroup> objects);

    public abstract List<TPIGroup> preprocess(List<TPIGroup> objects);


    // Tunes the selector's stored parameters from sample groups and the page rectangle; an
    // implementation may ignore either argument.
    public abstract void fit(List<TPIGroup> objects, Rectangle pageRect) throws TemplateRecognitionException;

    // Without JsonIgnore, Jackson would treat these getX methods as properties and write their
    // derived strings into the serialized selector.
    @JsonIgnore
    public abstract String getHumanReadableName();

    @JsonIgnore
    public abstract String getHumanReadableValue();

    @JsonIgnore
    public abstract String getAnnotationString();

    @JsonIgnore
    public abstract boolean needText();

    @JsonIgnore
    public abstract boolean needBorders();

    // BoundarySelector answers true here and reads its bounds from pageRect in fit.
    public abstract boolean needPageForFit();
}
