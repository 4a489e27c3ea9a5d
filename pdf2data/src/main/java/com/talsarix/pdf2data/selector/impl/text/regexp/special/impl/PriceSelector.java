/*
 * Generates the price selector's candidate regexes and, on fit, keeps the one SpecialRegExpFactory
 * picks for the region. getPatterns combines six number shapes from buildNumeric with twelve
 * currency markers from buildCurrency, placing each marker both before and after the number, then
 * appends the bare numbers: 6 × 12 × 2 + 6 = 150 entries. The named group price wraps only the
 * number, so the currency marker is never part of the captured value.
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

public class PriceSelector extends SimpleRESelector implements KeywordSelector {
    public PriceSelector() {
        this.keyword = "price";
    }

    private PriceSelector(String prefix, String expression, String suffix) {
        // The fourth superclass argument price matches the capture group name used in
        // buildNumeric.
        super(prefix, expression, suffix, "price");
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {
        try {
            // On failure the factory's message is rethrown after a leading Price line, without the
            // original exception as the cause.
            this.expression = SpecialRegExpFactory.fit(groupList, rectangle, new PriceSelector());
            rebuildPattern();
        } catch (TemplateRecognitionException e) {
            throw new TemplateRecognitionException("Price could not be recognized." + "\n" + e.getMessage());
        }
    }

    @Override
    public String getHumanReadableName() {
        return "Price";
    }

    @Override
    public String getAnnotationString() {
        return "price";
    }

    @Override
    public List<String> getPatterns() {
        // sort:
        //  - 1) first, try to check if it is a price with a currency
        //  - 2) then check if it is just a number

        List<String> list = new ArrayList<>();
        List<String> numericList = buildNumeric();
        for (String number : numericList) {
            // buildCurrency returns a new list on each pass, ordered dollars, euro, pounds, yen.
            for (String currency : buildCurrency()) {
                // Example: with the first number shape, $ 1,234.50 matches the currency-first form
                // and the price group captures 1,234.50.
                list.add(currency + "\\s*" + number);
                list.add(number + "\\s*" + currency);
            }
        }
        list.addAll(numericList);
        return list;
    }

    @JsonIgnore
    public String getGroupWord() {
        return "price";
    }

    private List<String> buildNumeric() {
        List<String> numberExpression = new ArrayList<>();
        String decimalPartWithDot = "(\\.\\d{1,2})";
        String decimalPartWithComma = "(,\\d{1,2})";

        // Comma thousands groups with an optional dot decimal of one or two digits, such as
        // 12,345.6.
        numberExpression.add("(?<price>\\d{1,3}(,\\d{1,3})*" + decimalPartWithDot + "?)");
        // Dot thousands groups with a comma decimal, such as 12.345,67.
        numberExpression.add("(?<price>\\d{1,3}(\\.\\d{1,3})*" + decimalPartWithComma + "?)");
        // Space-separated groups; this line takes a dot decimal and the next one a comma decimal.
        numberExpression.add("(?<price>\\d{1,3}( \\d{1,3})*" + decimalPartWithDot + "?)");
        numberExpression.add("(?<price>\\d{1,3}( \\d{1,3})*" + decimalPartWithComma + "?)");
        // Ungrouped digits of any length, first with a comma decimal and then with a dot decimal.
        numberExpression.add("(?<price>\\d+" + decimalPartWithComma + "?)");
        numberExpression.add("(?<price>\\d+" + decimalPartWithDot + "?)");
        return numberExpression;
    }

    private List<String> buildCurrency() {
        List<String> currencies = new ArrayList<>();
        addDollars(currencies);
        addEuro(currencies);
        addPounds(currencies);
        addYen(currencies);
        return currencies;
    }

    private void addDollars(List<String> currencies) {
        // The dollar sign is escaped because a bare $ is a regex end anchor; the other symbols and
        // codes are literal text.
        currencies.add("\\$");
        currencies.add("USD");
        currencies.add("CAD");
        currencies.add("HKD");
        currencies.add("AUD");
    }

    private void addYen(List<String> currencies) {
        currencies.add("¥");
        currencies.add("JPY");
    }

    private void addEuro(List<String> currencies) {
        currencies.add("€");
        currencies.add("EUR");
    }

    private void addPounds(List<String> currencies) {
        currencies.add("£");
        currencies.add("GBP");
        currencies.add("EBP");
    }

    public static class Builder extends SimpleRESelector.Builder {
        @Override
        public PriceSelector build() {
            return new PriceSelector("", "", "");
        }
    }
}
