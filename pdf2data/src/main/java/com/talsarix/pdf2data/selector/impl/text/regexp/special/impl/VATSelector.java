/*
 * Lists VAT number regexes, one or more per country prefix, and on fit stores the expression
 * SpecialRegExpFactory picks for the region, rethrowing a failure with a leading VAT line. Each
 * pattern is a two-letter prefix, optional whitespace and a fixed layout of digits and sometimes
 * letters. Unlike the IBAN and price selectors, no pattern has a named group and the superclass
 * receives an empty fourth argument.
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

public class VATSelector extends SimpleRESelector implements KeywordSelector {
    public VATSelector() {
        this.keyword = "vat";
    }

    private VATSelector(String prefix, String expression, String suffix) {
        super(prefix, expression, suffix, "");
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {
        try {
            this.expression = SpecialRegExpFactory.fit(groupList, rectangle, new VATSelector());
            rebuildPattern();
        } catch (TemplateRecognitionException e) {
            throw new TemplateRecognitionException("VAT could not be recognized." + "\n" + e.getMessage());
        }
    }

    @Override
    public String getHumanReadableName() {
        return "VAT";
    }

    @Override
    public String getAnnotationString() {
        return "vat";
    }

    @JsonIgnore
    public String getGroupWord() {
        return "vat";
    }

    @Override
    public List<String> getPatterns() {
        List<String> exps = new ArrayList<>();
        // The letter U is literal after the prefix and is followed by eight digits.
        exps.add("AT\\s*U[0-9]{8}"); // Austria
        // \s*? is the lazy form of optional whitespace, and the leading 0 is optional, so nine or
        // ten digits follow.
        exps.add("BE\\s*?0?\\d{9}"); // Belgium
        // Same prefix with dot-grouped digits, so BE 0123.456.789 matches.
        exps.add("BE\\s*?0?\\d{3}\\.\\d{3}\\.\\d{3}"); // Belgium
        exps.add("BG\\s*[0-9]{9,10}");// Bulgaria
        exps.add("CY\\s*[0-9]{8}L");// Cyprus
        exps.add("CZ\\s*[0-9]{8,10}");// Czech Republic
        exps.add("DE\\s*[0-9]{9}");// Germany
        exps.add("DK\\s*[0-9]{8}");// Denmark
        exps.add("EE\\s*[0-9]{9}");// Estonia
        // Greece appears under both EL and GR with the same nine-digit body.
        exps.add("EL\\s*[0-9]{9}");// Greece
        exps.add("GR\\s*[0-9]{9}");// Greece
        // The first and last characters may each be a digit or a capital letter, with seven digits
        // between them.
        exps.add("ES\\s*[0-9A-Z][0-9]{7}[0-9A-Z]");// Spain
        exps.add("FI\\s*[0-9]{8}");// Finland
        exps.add("FR\\s*[0-9A-Z]{2}[0-9]{9}"); // France
        // GB has four layouts: spaced 3-4-2, spaced 3-9, nine or twelve digits unspaced, and two
        // letters followed by three digits.
        exps.add("GB\\s*[0-9]{3} [0-9]{4} [0-9]{2}"); // United Kingdom
        exps.add("GB\\s*[0-9]{3} [0-9]{9}"); // United Kingdom
        exps.add("GB\\s*[0-9]{9}(?:[0-9]{3})?"); // United Kingdom
        exps.add("GB\\s*[A-Z]{2}[0-9]{3}"); // United Kingdom
        exps.add("HU\\s*[0-9]{8}"); // Hungary
        // Both Irish forms are eight characters after the prefix, mixing digits with fixed or any
        // capital letters.
        exps.add("IE\\s*[0-9]S[0-9]{5}L"); // Ireland
        exps.add("IE\\s*[0-9]{7}[A-Z]W?"); // Ireland
        exps.add("IT\\s*[0-9]{11}"); // Italy
        exps.add("LT\\s*[0-9]{9}(?:[0-9]{3})?"); // Lithuania
        exps.add("LU\\s*[0-9]{8}"); // Luxembourg
        exps.add("LV\\s*[0-9]{11}"); // Latvia
        exps.add("MT\\s*[0-9]{8}"); // Malta
        // B is a literal separator between nine digits and two digits, as in NL123456789B01.
        exps.add("NL\\s*[0-9]{9}B[0-9]{2}"); // Netherlands
        exps.add("PL\\s*[0-9]{10}"); // Poland
        exps.add("PT\\s*[0-9]{9}"); // Portugal
        // Romania accepts anywhere from two to ten digits.
        exps.add("RO\\s*[0-9]{2,10}"); // Romania
        exps.add("SE\\s*[0-9]{12}"); // Sweden
        exps.add("SI\\s*[0-9]{8}"); // Slovenia
        exps.add("SK\\s*[0-9]{10}"); // Slovakia
        // The EU prefix takes seven to twelve digits.
        exps.add("EU\\s*[0-9]{7,12}"); // EU Businesses
        return exps;
    }


    public static class Builder extends SimpleRESelector.Builder {
        @Override
        public VATSelector build() {
            return new VATSelector("", "", "");
        }
    }
}
