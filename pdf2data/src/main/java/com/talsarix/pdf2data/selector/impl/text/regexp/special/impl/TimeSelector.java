/*
 * Generates the time selector's candidate regexes and, on fit, keeps the one SpecialRegExpFactory
 * picks for the region. getPatterns lists eight 12-hour patterns before sixteen 24-hour ones. Each
 * pattern is hours and minutes, with or without seconds, joined by one of four separators and
 * wrapped through MessageFormat in a group named time.
 */
package com.talsarix.pdf2data.selector.impl.text.regexp.special.impl;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.impl.text.regexp.SimpleRESelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.KeywordSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.SpecialRegExpFactory;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class TimeSelector extends SimpleRESelector implements KeywordSelector {
    public TimeSelector() {
        this.keyword = "time";
    }

    private TimeSelector(String prefix, String expression, String suffix) {
        super(prefix, expression, suffix, "");
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {
        try {
            this.expression = SpecialRegExpFactory.fit(groupList, rectangle, new TimeSelector());
            rebuildPattern();
        } catch (TemplateRecognitionException e) {
            throw new TemplateRecognitionException("Time could not be recognized." + "\n" + e.getMessage());
        }
    }

    @Override
    public String getHumanReadableName() {
        return "Time";
    }

    @Override
    public String getAnnotationString() {
        return "time";
    }

    @JsonIgnore
    public String getGroupWord() {
        return "time";
    }

    @Override
    public List<String> getPatterns() {
        List<String> patterns = new ArrayList<>();
        patterns.addAll(get12TimePatterns());
        patterns.addAll(get24TimePatterns());
        return patterns;
    }

    private List<String> get12TimePatterns() {
        String[] separators = {"\\.", ",", ":", "-"};
        String hourRegex = "(1[012]|[1-9])"; //1..12
        String minuteRegex = "[0-5][0-9]";
        String secondRegex = "[0-5][0-9]";
        // The inline (?i) flag makes the am/pm alternatives after it case-insensitive, and a
        // single optional whitespace character may come before them.
        String suffix = "(\\s)?(?i)(am|pm|a.m.|p.m.|AM|PM|A.M.|P.M.)";

        List<String> patterns = new ArrayList<>();
        for (String separator : separators) {
            // {0} is the separator and {1} the group name; with separator : the first pattern
            // matches 9:30 pm, and the second needs seconds as well, as in 9:30:15 pm.
            patterns.add(MessageFormat.format("(?<{1}>" + hourRegex + "{0}" + minuteRegex + suffix + ")", separator, "time"));
            patterns.add(MessageFormat.format("(?<{1}>" + hourRegex + "{0}" + minuteRegex + "{0}" + secondRegex + suffix + ")", separator, "time"));
        }
        return patterns;
    }

    private List<String> get24TimePatterns() {
        String[] separators = {"\\.", ",", ":", "-"};
        // The leading digit is optional, so 7 and 07 both match, and the range stops at 23.
        String hourRegex = "([01]?[0-9]|2[0-3])"; //0..23
        String minuteRegex = "[0-5][0-9]";
        String secondRegex = "[0-5][0-9]";
        // Optional offset after the time: UTC, a sign and 1 to 12 with an optional leading zero,
        // such as UTC+02.
        String UTCRegex = "\\s*UTC[+-](1[012]|0?[1-9])";

        List<String> patterns = new ArrayList<>();
        // The empty string comes first, so the plain patterns precede the same eight with the UTC
        // tail placed in {2}.
        for (String utc : new String[]{"", UTCRegex}) {
            for (String separator : separators) {
                patterns.add(MessageFormat.format("(?<{1}>" + hourRegex + "{0}" + minuteRegex + "{2})", separator, "time", utc));
                // Example: separator : with the UTC tail matches 23:15:00 UTC+2.
                patterns.add(MessageFormat.format("(?<{1}>" + hourRegex + "{0}" + minuteRegex + "{0}" + secondRegex + "{2})", separator, "time", utc));
            }
        }
        return patterns;
    }

    public static class Builder extends SimpleRESelector.Builder {
        @Override
        public TimeSelector build() {
            return new TimeSelector("", "", "");
        }
    }
}
