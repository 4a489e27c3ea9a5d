/*
 * Matches text pieces whose bold and italic flags both equal the stored pair. In automatic mode,
 * fit copies the pair from the first piece of a sample line. Manual mode keeps the values set
 * through the setters. The mode also decides whether a page is needed for fitting and how the
 * annotation and style label read.
 */
package com.talsarix.pdf2data.selector.impl.text;

import com.talsarix.pdf2data.selector.base.BunchSelector;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;

@JsonTypeName("fontStyle")
public class FontStyleSelector
  extends BunchSelector {
    public static final String AUTO = "From selection";
    static final String NORMAL = "Normal";
    static final String BOLD = "Bold";
    static final String ITALIC = "Italic";
    static final String BOLD_ITALIC = "Bold Italic";
    /**
     * This field is not serialized, so a deserialized selector starts in automatic mode and its
     * flags are overwritten by the next fit.
     */
    @JsonIgnore
    private boolean isManual = false;
    @JacksonXmlProperty(isAttribute=true, localName="isBold")
    private boolean isBold;
    @JacksonXmlProperty(isAttribute=true, localName="isItalic")
    private boolean isItalic;

    public static String[] getOptions() {
        // These are the same strings as the constants above, in the same order, with the automatic
        // option first.
        return new String[]{"From selection", "Normal", "Bold", "Italic", "Bold Italic"};
    }

    @Override
    public boolean checkTPI(PieceInfo tpi) {
        return tpi.isBold() == this.isBold && tpi.isItalic() == this.isItalic;
    }

    @Override
    public void fit(TPIGroup line) {
        if (!this.isManual) {
            // The line must hold at least one piece, and both flags are taken from that first
            // piece alone.
            this.isBold = line.getPieceInfoList().get(0).isBold();
            this.isItalic = line.getPieceInfoList().get(0).isItalic();
        }
    }

    public String toString() {
        return "fontStyle";
    }

    public void isManual(boolean isManual) {
        this.isManual = isManual;
    }

    public void setBold(boolean bold) {
        this.isBold = bold;
    }

    public void setItalic(boolean italic) {
        this.isItalic = italic;
    }

    @Override
    public boolean needPageForFit() {
        // Automatic mode always needs a page; manual mode leaves the decision to the base class.
        return !this.isManual || super.needPageForFit();
    }

    @Override
    public String getHumanReadableName() {
        return "Font style";
    }

    @Override
    public String getHumanReadableValue() {
        // MessageFormat prints the booleans as true or false, for example "bold: true, italic:
        // false".
        return MessageFormat.format("bold: {0}, italic: {1}", this.isBold, this.isItalic).toLowerCase();
    }

    @Override
    public String getAnnotationString() {
        if (!this.isManual) {
            return "fontStyle";
        }
        // For example, manual mode with both flags set gives "fontStyle: bold italic".
        return "fontStyle: " + this.getStyle().toLowerCase();
    }

    @JsonIgnore
    public String getStyle() {
        if (!this.isManual) {
            return "From selection";
        }
        if (this.isBold && this.isItalic) {
            return "Bold Italic";
        }
        if (this.isBold) {
            return "Bold";
        }
        if (this.isItalic) {
            return "Italic";
        }
        return "Normal";
    }
}
