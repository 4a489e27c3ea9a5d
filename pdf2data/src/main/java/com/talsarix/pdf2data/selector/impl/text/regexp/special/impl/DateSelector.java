/*
 * Builds the regular expressions a date selector can take and, once fitted, keeps the one chosen
 * for a text region. getPatterns crosses the year, month and day fragment arrays with every
 * separator and several orders, and records in the static expressionMap a readable label, such as
 * yyyy-mm-dd, for each generated regex. fit hands a fresh keyword-configured instance to
 * SpecialRegExpFactory, stores the expression it returns and rebuilds the pattern.
 * getHumanReadableValue then looks that expression up in expressionMap, so it finds a label only
 * after getPatterns has filled the map in this JVM.
 */
package com.talsarix.pdf2data.selector.impl.text.regexp.special.impl;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.impl.text.regexp.SimpleRESelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.KeywordSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.SpecialRegExpFactory;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.Pair;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DateSelector extends SimpleRESelector implements KeywordSelector {
    /**
     * Separators are regex fragments, and the dot and backslash are escaped so they match
     * literally; the same escaped text also goes into the label, so the dot form's label reads
     * yyyy\.mm\.dd.
     */
    private static String[] separators = {"-", "\\.", "/", "\\\\", ":", " "};
    private static String[] years = {"\\d{4}", "\\d{2}"};
    /**
     * Every entry here, in years and in days must be a key in its map below, because getPatterns
     * looks up the label by this exact string.
     */
    private static String[] months = {"\\d{1,2}", "[A-Za-z]+", "\\w{3,4}"};
    private static String[] days = {"\\d{1,2}"};

    private static Map<String, String> yearMap = new HashMap<>();
    private static Map<String, String> monthMap = new HashMap<>();
    private static Map<String, String> dayMap = new HashMap<>();
    /**
     * Maps each generated regex to its label; it is static, so every instance shares it, and each
     * getPatterns call writes the same keys again.
     */
    private static Map<String, String> expressionMap = new HashMap<>();

    static {
        dayMap.put("\\d{1,2}", "dd");
        monthMap.put("\\d{1,2}", "mm");
        monthMap.put("[A-Za-z]+", "January");
        monthMap.put("\\w{3,4}", "Jan");
        yearMap.put("\\d{4}", "yyyy");
        yearMap.put("\\d{2}", "yy");
    }

    /**
     * This keyword-configured instance is what fit passes to SpecialRegExpFactory; the private
     * constructor below does not assign keyword.
     */
    public DateSelector() {
        this.keyword = "date";
    }

    /**
     * Called only by Builder; the empty fourth argument goes to the superclass constructor as is.
     */
    private DateSelector(String prefix, String expression, String suffix) {
        super(prefix, expression, suffix, "");
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {
        try {
            this.expression = SpecialRegExpFactory.fit(groupList, rectangle, new DateSelector());
            rebuildPattern();
        } catch (TemplateRecognitionException e) {
            throw new TemplateRecognitionException("Date could not be recognized." + "\n" + e.getMessage());
        }
    }

    @Override
    public String getHumanReadableName() {
        return "Date";
    }

    @Override
    public String getHumanReadableValue() {
        // If the stored expression was never produced by getPatterns in this JVM, the lookup gives
        // null and MessageFormat prints the text null.
        return MessageFormat.format("Pattern: {0}", expressionMap.get(expression));
    }

    @Override
    public String getAnnotationString() {
        return "date";
    }

    @JsonIgnore
    public String getGroupWord() {
        return "date";
    }

    @Override
    public List<String> getPatterns() {
        ArrayList<String> exps = new ArrayList<>();
        for (String y : years) {
            KeyValueEntry<String, String> year = new KeyValueEntry<>(y, yearMap.get(y));
            for (String m : months) {
                KeyValueEntry<String, String> month = new KeyValueEntry<>(m, monthMap.get(m));
                for (String d : days) {
                    KeyValueEntry<String, String> day = new KeyValueEntry<>(d, dayMap.get(d));
                    for (String separator : separators) {
                        addExpression(getTripleExpression("{1}{0}{2}{0}{3}", separator, year, month, day), exps);
                        // With a numeric month this key equals the Y-M-D one above, which keeps its
                        // yyyy-mm-dd form.
                        Pair<String, String> yearDayMonth = getTripleExpression("{1}{0}{2}{0}{3}", separator, year, day, month);
                        exps.add(yearDayMonth.getKey());
                        expressionMap.putIfAbsent(yearDayMonth.getKey(), yearDayMonth.getValue());
                        addExpression(getTripleExpression("{1}{0}{2}{0}{3}", separator, month, day, year), exps);
                        // With a numeric month this key equals the M-D-Y key above, and put
                        // replaces that label, so dd-mm-yyyy is the one kept.
                        addExpression(getTripleExpression("{1}{0}{2}{0}{3}", separator, day, month, year), exps);
                        // Month-year and year-month forms have no day part; days has one entry, so
                        // each of them is added once per separator.
                        addExpression(getDoubleExpression(separator, month, year), exps);
                        addExpression(getDoubleExpression(separator, year, month), exps);
                    }
                    // {0} receives the empty separator, so the result reads month, a space, day,
                    // optional spaces, a comma, one or more spaces and then the year.
                    addExpression(getTripleExpression("{0}{1} {2}\\s*,\\s+{3}", "", month, day, year), exps);
                    // Same comma-and-year tail, with the day placed before the month.
                    addExpression(getTripleExpression("{0}{2} {1}\\s*,\\s+{3}", "", month, day, year), exps);
                }
            }
        }
        return exps;
    }

    private void addExpression(Pair<String, String> expression, ArrayList<String> exps) {
        exps.add(expression.getKey());
        expressionMap.put(expression.getKey(), expression.getValue());
    }

    /**
     * Formats one template twice, once with the regex fragments and once with their labels, so key
     * and label keep the same order; {0} is the separator and {1} to {3} are the three parts.
     */
    private Pair<String, String> getTripleExpression(String format, String separator, KeyValueEntry<String, String> first, KeyValueEntry<String, String> second, KeyValueEntry<String, String> third) {
        return new Pair<String, String>(
                MessageFormat.format(format, separator, first.getKey(), second.getKey(), third.getKey()),
                MessageFormat.format(format, separator, first.getValue(), second.getValue(), third.getValue())
        );
    }

    private Pair<String, String> getDoubleExpression(String separator, KeyValueEntry<String, String> first, KeyValueEntry<String, String> second) {
        return new Pair<String, String>(
                MessageFormat.format("{1}{0}{2}", separator, first.getKey(), second.getKey()),
                MessageFormat.format("{1}{0}{2}", separator, first.getValue(), second.getValue())
        );
    }


    public static class Builder extends SimpleRESelector.Builder {
        @Override
        public DateSelector build() {
            return new DateSelector("", "", "");
        }
    }

    /**
     * Pairs a regex fragment with its label; Lombok generates the package-level constructor and
     * the getters.
     */
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    private static class KeyValueEntry<K, V> {
        @Getter
        K key;
        @Getter
        V value;
    }
}
