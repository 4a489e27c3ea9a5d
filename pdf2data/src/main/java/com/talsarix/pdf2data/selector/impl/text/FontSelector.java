/*
 * Combines the font name, size and style selectors into one test. checkTPI accepts a piece only
 * when all three accept it, and fit trains each of them on the same group in array order. The
 * three selectors are serialized as unwrapped fontSelector elements, and the readable value
 * reports each of them in turn.
 */
package com.talsarix.pdf2data.selector.impl.text;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.base.BunchSelector;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@JsonTypeName("font")
public class FontSelector extends BunchSelector {

    @JacksonXmlProperty(localName = "fontSelector")
    @JacksonXmlElementWrapper(useWrapping = false)
    private BunchSelector[] selectors = {new FontNameSelector(), new FontSizeSelector(), new FontStyleSelector()};

    @Override
    public boolean checkTPI(PieceInfo textPieceInfo) {
        // Stops at the first selector that rejects the piece, so later selectors are not
        // consulted.
        for (BunchSelector selector : selectors)
            if (!selector.checkTPI(textPieceInfo))
                return false;
        return true;
    }

    @Override
    public void fit(TPIGroup tpi) throws TemplateRecognitionException {
        // An exception from one selector ends the loop, leaving the later selectors unfitted.
        for (BunchSelector selector : selectors)
            selector.fit(tpi);
    }

    @Override
    public String getHumanReadableName() {
        return "Font selector";
    }

    @Override
    public String getHumanReadableValue() {
        List<String> params = new ArrayList<>();
        // The labels assume the array keeps name, size and style at indices 0, 1 and 2.
        params.add(MessageFormat.format("Font name: {0}", (selectors[0].getHumanReadableValue())));
        params.add(MessageFormat.format("Font size: {0}", (selectors[1].getHumanReadableValue())));
        params.add(MessageFormat.format("Font style: {0}", (selectors[2].getHumanReadableValue())));

        return StringUtil.join("\n", params);
    }

    @Override
    public String getAnnotationString() {
        return "font";
    }


}
