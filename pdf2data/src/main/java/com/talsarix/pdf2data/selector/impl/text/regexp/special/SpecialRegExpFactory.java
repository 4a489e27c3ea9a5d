/*
 * Turns a pattern template containing @@word keywords into a concrete regular expression fitted to
 * the text inside a rectangle. getParamsForFitting swaps each recognised keyword for a numbered
 * @@N placeholder and returns the matching selectors in the same order. fit then gathers the text
 * lines in the area and expands the placeholders with every combination of the selectors'
 * patterns. It returns the combination whose match on the first line is longest. Placeholder
 * numbers and list positions must stay aligned, because @@i is filled from the i-th selector.
 */
package com.talsarix.pdf2data.selector.impl.text.regexp.special;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.DateSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.IBANSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.IntegerSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.PriceSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.VATSelector;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.REMatcher;
import com.talsarix.pdf2data.util.StructTransformer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpecialRegExpFactory {

    public static Pair<String, List<KeywordSelector>> getParamsForFitting(String pattern) {
        List<KeywordSelector> fitSelectors = new ArrayList<>();
        REMatcher magicWordsMatcher = new REMatcher("\\@\\@([A-Za-z]+)");
        magicWordsMatcher.setStringForMatch(pattern);
        int placeholderIndex = 0;

        while (magicWordsMatcher.find()) {
            String magicWord = magicWordsMatcher.group(1);

            switch (magicWord) {
                case "price":
                    fitSelectors.add(new PriceSelector());
                    break;
                case "integer":
                    fitSelectors.add(new IntegerSelector());
                    break;
                case "vat":
                    fitSelectors.add(new VATSelector());
                    break;
                case "date":
                    fitSelectors.add(new DateSelector());
                    break;
                case "iban":
                    fitSelectors.add(new IBANSelector());
                    break;
                // Unknown words skip the replacement and the index increment, so numbering stays
                // dense over the recognised keywords only.
                default:
                    continue;
            }

            // replace the keyword with a numbered placeholder that buildExpressions later substitutes;
            // an unknown word left in place, such as @@dates, is not taken for @@date
            pattern = PortUtil.replaceFirst(pattern, "\\@\\@" + magicWord + "(?![A-Za-z])", "@@"
                    + Integer.toString(placeholderIndex));
            // After this increment, placeholderIndex equals the list size, so the next placeholder
            // names the next selector's position.
            placeholderIndex++;
        }
        return new Pair<>(pattern, fitSelectors);
    }

    /**
     * Fits a single selector by using its own placeholder as the whole basis, with that selector
     * also supplying the keyword used to measure matches.
     */
    public static String fit(List<TPIGroup> groups, Rectangle rectangle, KeywordSelector selector)
            throws TemplateRecognitionException {
        return fit(groups, rectangle, "@@0", Collections.singletonList(selector), true, selector);
    }

    /**
     * Fails with TemplateRecognitionException when the area holds no text or when no expanded
     * expression matches the sample line.
     */
    public static String fit(List<TPIGroup> groups, Rectangle rectangle, String basis,
                             List<KeywordSelector> fitSelectors, boolean inner, KeywordSelector keySel)
            throws TemplateRecognitionException {
        List<TPIGroup> groupsInRect = new ArrayList<>();
        TPIGroup group;
        List<TPIGroup> groupLines = null;

        for (TPIGroup tpiGroup : groups) {
            group = tpiGroup;
            if (rectangle.contains(group.getBbox())) {
                groupsInRect.add(group);
            }
        }

        groupLines = StructTransformer.toLines(groupsInRect);

        // Fallback when no group lies fully inside the rectangle: groups only weakly contained are
        // used instead, and their lines are merged a second time.
        if (groupLines == null || groupLines.isEmpty()) {
            List<TPIGroup> weaklyContainedGroups = new ArrayList<>();
            for (TPIGroup tpiGroup : groups) {
                group = tpiGroup;
                if (rectangle.weaklyContains(group.getBbox())) {
                    weaklyContainedGroups.add(group);
                }
            }
            groupLines = StructTransformer.toLines(weaklyContainedGroups);
            groupLines = StructTransformer.toLines(groupLines);
            if (groupLines.isEmpty()) {
                throw new TemplateRecognitionException("Pattern can not be fit: there are no text in the " +
                        "selected area.");
            }
        }

        // Only the first line serves as the sample text, so text on later lines in the area does
        // not influence the choice.
        String resultString = groupLines.get(0).toString();

        List<List<String>> patterns = getPatterns(fitSelectors);
        List<String> patternList = buildExpressions(basis, patterns);
        // Without a key selector the keyword is empty, which makes findCorrectRegex measure group
        // 1 instead of a named group.
        String keyWord = (keySel == null) ? "" : keySel.getKeyword();

        String correctPattern = findCorrectRegex(resultString, patternList, keyWord);

        if (correctPattern.isEmpty()) {
            throw new TemplateRecognitionException(MessageFormat.format("Pattern can not be fit by the following " +
                    "string: {0}", resultString));
        }

        return correctPattern;
    }

    private static List<List<String>> getPatterns(List<KeywordSelector> fitSelectors) {
        List<List<String>> patterns = new ArrayList<>();
        for (KeywordSelector keywordSelector : fitSelectors) {
            List<String> patternList = keywordSelector.getPatterns();
            patterns.add(patternList);
        }
        return patterns;
    }

    private static List<String> buildExpressions(String basis, List<List<String>> patterns) {
        List<String> buffer1 = new ArrayList<>();
        List<String> buffer2 = new ArrayList<>();
        buffer1.add(basis);

        for (int i = 0; i < patterns.size(); i++) {
            List<String> keyPatterns = patterns.get(i);
            for (String basisString : buffer1) {
                String replacement = "@@" + Integer.toString(i);
                for (String keyPattern : keyPatterns) {
                    String newPattern = basisString.replace(replacement, keyPattern);
                    buffer2.add(newPattern);
                }
            }

            // Copying before clearing keeps the next round's input separate from the buffer being
            // refilled.
            buffer1 = new ArrayList<>(buffer2);
            buffer2.clear();
        }
        return buffer1;
    }

    /**
     * Returns the pattern whose first match is longest, or an empty string when none matches.
     * Length counts the whole match when the pattern has no groups, group 1 when no name is given,
     * and otherwise the named group.
     */
    private static String findCorrectRegex(String input, List<String> patternList, String groupName) {
        // Starting at -1 lets a zero-length match still be chosen.
        int length = -1;
        String result = "";

        for (String pattern : patternList) {
            REMatcher matcher = new REMatcher(pattern);
            matcher.setStringForMatch(input);
            if (matcher.find()) {
                int current;
                if (matcher.groupCount() == 0) {
                    current = matcher.end() - matcher.start();
                } else if (groupName.isEmpty()) {
                    current = matcher.end(1) - matcher.start(1);
                } else {
                    current = matcher.end(groupName) - matcher.start(groupName);
                }
                // The comparison is strict, so on equal lengths the earlier pattern in the list
                // wins.
                if (current > length) {
                    length = current;
                    result = pattern;
                }
            }
        }

        return result;
    }
}
