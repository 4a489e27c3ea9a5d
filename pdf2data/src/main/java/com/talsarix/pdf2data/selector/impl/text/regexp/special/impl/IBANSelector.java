/*
 * Supplies the IBAN selector's two candidate regexes, each capturing into a group named iban, and
 * on fit stores whichever expression SpecialRegExpFactory picks for the region, rethrowing a
 * failure with a leading IBAN line.
 */
package com.talsarix.pdf2data.selector.impl.text.regexp.special.impl;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.impl.text.regexp.SimpleRESelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.KeywordSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.SpecialRegExpFactory;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class IBANSelector extends SimpleRESelector implements KeywordSelector {
    public IBANSelector() {
        this.keyword = "iban";
    }

    /**
     * Passes iban as the fourth superclass argument, the same name as the capture group in
     * getPatterns.
     */
    private IBANSelector(String prefix, String expression, String suffix) {
        super(prefix, expression, suffix, "iban");
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {
        try {
            this.expression = SpecialRegExpFactory.fit(groupList, rectangle, new IBANSelector());
            rebuildPattern();
        } catch (TemplateRecognitionException e) {
            throw new TemplateRecognitionException("IBAN could not be recognized." + "\n" + e.getMessage());
        }
    }

    @Override
    public String getHumanReadableName() {
        return "IBAN";
    }

    @Override
    public String getAnnotationString() {
        return "iban";
    }

    @JsonIgnore
    public String getGroupWord() {
        return "iban";
    }

    @Override
    public List<String> getPatterns() {
        List<String> exps = new ArrayList<>();
        // Country letters, two check digits, then four-digit blocks with optional spaces and a
        // final one to four digits; GB12 3456 7890 1234 56 matches as three blocks followed by 56.
        exps.add("(?<iban>[A-Z]{2}\\d{2}\\s*(\\d{4}\\s*)+(\\d{1,4}))");
        // Unspaced form: two letters, optional whitespace, then eleven or more digits in a row.
        exps.add("(?<iban>[A-Z]{2}\\s*\\d{11,})");
        return exps;
    }


    public static class Builder extends SimpleRESelector.Builder {
        @Override
        public IBANSelector build() {
            return new IBANSelector("", "", "");
        }
    }
}
