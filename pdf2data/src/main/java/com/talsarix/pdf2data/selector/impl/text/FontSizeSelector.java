/*
 * Matches text pieces whose font size lies within 0.005 of a stored size. fit takes that size from
 * the first piece of a group and rounds it to two decimals.
 */
package com.talsarix.pdf2data.selector.impl.text;

import com.talsarix.pdf2data.selector.base.BunchSelector;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonTypeName("fontSize")
public class FontSizeSelector extends BunchSelector {

    @JacksonXmlProperty(isAttribute = true, localName = "fontSize")
    private double fontSize;

    @Override
    public boolean checkTPI(PieceInfo textPieceInfo) {
        // The tolerance is half the rounding step, so a stored 12.0 accepts 12.004 but not 12.006.
        return Math.abs(textPieceInfo.getFontSize() - fontSize) < 0.005;
    }

    @Override
    public void fit(TPIGroup tpi) {
        // For example, 11.996 gives Math.round(1199.6) = 1200, and dividing by 100 leaves 12.0.
        fontSize = Math.round(tpi.getPieceInfoList().get(0).getFontSize() * 100);
        fontSize /= 100;
    }

    @Override
    public String toString() {
        return "fontSize";
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public String getHumanReadableName() {
        return "Font size";
    }

    @Override
    public String getHumanReadableValue() {
        return Float.toString((float) fontSize);
    }

    @Override
    public String getAnnotationString() {
        return "fontSize";
    }
}
