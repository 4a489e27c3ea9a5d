/*
 * Integer selector that needs no fitting: fit ignores its groups and rectangle, sets the
 * expression to one or more digits and rebuilds the pattern, so unlike the other selectors here it
 * never calls SpecialRegExpFactory and never throws.
 */
package com.talsarix.pdf2data.selector.impl.text.regexp.special.impl;

import com.talsarix.pdf2data.selector.impl.text.regexp.SimpleRESelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.KeywordSelector;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class IntegerSelector extends SimpleRESelector implements KeywordSelector {

    public IntegerSelector() {
        this.keyword = "integer";
    }

    private IntegerSelector(String prefix, String expression, String suffix) {
        super(prefix, expression, suffix, "");
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) {
        this.expression = "\\d+";
        rebuildPattern();
    }

    @Override
    public String getHumanReadableName() {
        return "Integer";
    }

    @Override
    public String getAnnotationString() {
        return "integer";
    }

    @Override
    public List<String> getPatterns() {
        // The only pattern, the same string fit assigns; it has no named group.
        return Collections.singletonList("\\d+");
    }

    @JsonIgnore
    public String getGroupWord() {
        return "integer";
    }

    /**
     * Builds through the private constructor, which does not assign keyword.
     */
    public static class Builder extends SimpleRESelector.Builder {
        @Override
        public IntegerSelector build() {
            return new IntegerSelector("", "", "");
        }
    }
}
