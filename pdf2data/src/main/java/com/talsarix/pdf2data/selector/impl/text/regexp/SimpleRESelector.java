/*
 * Builds and describes a text selector whose single regular expression is the screened prefix,
 * optional separator-class whitespace, the expression as a capture group, more such whitespace,
 * then the screened suffix. The pattern string is assembled once at construction and passed to the
 * base class as a one-element list. When a special selector is attached, fit swaps in an
 * expression obtained from SpecialRegExpFactory for the given groups and rectangle, and then
 * rebuildPattern rewrites that list entry. The display and annotation methods report only the
 * prefix, the special keyword and the suffix, never the raw expression.
 */
package com.talsarix.pdf2data.selector.impl.text.regexp;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.KeywordSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.SpecialRegExpFactory;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 Selector described by a literal prefix and suffix around an expression.
 Prefix and suffix are usual strings, not regular expressions.

 The single pattern is the regular expression
 screen(prefix) + "\\p{Z}*(" + expression + ")\\p{Z}*" + screen(suffix).
 */

public class SimpleRESelector extends RegExpSelector {

    /**
     * Kept alongside the assembled pattern so the pattern can be rebuilt when the expression
     * changes.
     */
    protected String prefix;
    protected String expression;
    protected String suffix;

    /**
     * When non-null, fit replaces the expression. It is set only through setSpecialSelector, not
     * by the Builder.
     */
    private KeywordSelector specialSelector;

    /**
     * Empty constructor used by Jackson deserialization.
     */
    public SimpleRESelector() {

        // Empty strings rather than null, since the display methods call isEmpty on prefix and
        // suffix.
        this.prefix = "";
        this.expression = "";
        this.suffix = "";
    }

    protected SimpleRESelector(String prefix, String expression, String suffix, String keyword) {

        // For example, prefix "Total", expression "\\d+" and an empty suffix give screen("Total")
        // + "\\p{Z}*(\\d+)\\p{Z}*" + screen("").
        super(Collections.singletonList(StringUtil.screen(prefix) +
                "\\p{Z}*(" + expression + ")\\p{Z}*" + StringUtil.screen(suffix)), 0, 0, 0, false, keyword);
        this.prefix = prefix;
        this.expression = expression;
        this.suffix = suffix;
    }

    /**
     Returns the names of the available special patterns, the first one being empty.
     */
    @JsonIgnore
    public static String[] getKeywords() {

        // Index 0 is the empty entry, which stands for no special pattern.
        return new String[] { "", "iban", "price", "date", "vat", "integer", "time" };
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {

        // Without a special selector, fit leaves the expression and pattern unchanged.
        if (this.specialSelector != null) {

            this.expression = SpecialRegExpFactory.fit(groupList, rectangle, this.specialSelector);
            // The base pattern does not follow the expression field by itself, so it must be
            // regenerated here.
            rebuildPattern();
        }
    }

    @Override
    public String getHumanReadableName() {
        return "Pattern";
    }

    @Override
    public String getHumanReadableValue() {

        // With prefix "Total", special keyword "price" and an empty suffix, this returns "Prefix:
        // Total\nPattern: price".
        List<String> params = new ArrayList<>();
        if (!this.prefix.isEmpty()) {
            params.add(MessageFormat.format("Prefix: {0}", this.prefix));
        }
        if (specialSelector != null) {
            params.add(MessageFormat.format("Pattern: {0}", specialSelector.getKeyword()));
        }
        if (!this.suffix.isEmpty()) {
            params.add(MessageFormat.format("Suffix: {0}", this.suffix));
        }
        return StringUtil.join("\n", params);
    }

    @Override
    public String getAnnotationString() {

        StringBuilder stringBuilder = new StringBuilder("pattern");
        // With no prefix, suffix or special selector, the result is just "pattern". Prefix "No."
        // alone gives pattern: prefix="No.".
        if (!prefix.isEmpty() || !suffix.isEmpty() || specialSelector != null) {

            List<String> params = new ArrayList<>();
            stringBuilder.append(": ");

            if (!this.prefix.isEmpty()) {
                params.add(MessageFormat.format("prefix=\"{0}\"", prefix));
            }
            if (this.specialSelector != null) {
                params.add(MessageFormat.format("pattern={0}", this.specialSelector.getKeyword()));
            }
            if (!this.suffix.isEmpty()) {
                params.add(MessageFormat.format("suffix=\"{0}\"", suffix));
            }

            stringBuilder.append(StringUtil.join(", ", params));
        }

        return stringBuilder.toString();
    }

    @Override
    public boolean needPageForFit() {
        return true;
    }

    @JsonIgnore
    public String getPrefix() {
        return this.prefix;
    }

    @JsonIgnore
    public String getSuffix() {
        return this.suffix;
    }

    @JsonIgnore
    public KeywordSelector getSpecialSelector() {
        return this.specialSelector;
    }

    public void setSpecialSelector(KeywordSelector s) {
        this.specialSelector = s;
    }

    /**
     * Rebuilds the single pattern of the base class from the prefix, expression and suffix fields.
     */
    protected void rebuildPattern() {

        // Overwrites the first entry of patternList, so patternList must already hold at least one
        // element.
        this.patternList.set(0, StringUtil.screen(this.prefix) +
                "\\p{Z}*(" + this.expression + ")\\p{Z}*" + StringUtil.screen(this.suffix));
    }

    public static class Builder {

        private String prefix = "";
        /**
         * The default expression carries its own group, so the built pattern nests it, giving
         * "\\p{Z}*((.+))\\p{Z}*" between prefix and suffix.
         */
        private String expression = "(.+)";
        private String suffix = "";
        private String keyword = "";

        public Builder prefix(String prefix) {

            this.prefix = prefix;
            return this;
        }

        public Builder expression(String expression) {

            this.expression = expression;
            return this;
        }

        public Builder suffix(String suffix) {

            this.suffix = suffix;
            return this;
        }

        public Builder keyword(String keyword) {

            this.keyword = keyword;
            return this;
        }

        public SimpleRESelector build() {

            // The keyword goes only to the base constructor; the special selector is left null.
            return new SimpleRESelector(this.prefix, this.expression, this.suffix, this.keyword);
        }
    }
}
