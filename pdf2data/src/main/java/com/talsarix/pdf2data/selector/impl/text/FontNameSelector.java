/*
 * Matches text pieces whose font name equals a stored name exactly. The name is taken by fit from
 * the first piece of a group, or supplied by the XML attribute fontName.
 */
package com.talsarix.pdf2data.selector.impl.text;

import com.talsarix.pdf2data.selector.base.BunchSelector;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonTypeName("fontFamily")
public class FontNameSelector extends BunchSelector {

    @JacksonXmlProperty(isAttribute = true, localName = "fontName")
    private String fontName;

    @Override
    public boolean checkTPI(PieceInfo textPieceInfo) {
        // The comparison is exact and case-sensitive. fontName must first be set by fit or by
        // deserialization, because calling equals on a null field throws NullPointerException.
        return fontName.equals(textPieceInfo.getFontName());
    }

    @Override
    public void fit(TPIGroup tpi) {
        fontName = tpi.getPieceInfoList().get(0).getFontName();
    }

    @Override
    public String toString() {
        return "fontName";
    }

    @Override
    public String getHumanReadableName() {
        return "Font family";
    }

    @Override
    public String getHumanReadableValue() {
        return fontName;
    }

    @Override
    public String getAnnotationString() {
        return "fontFamily";
    }

}
