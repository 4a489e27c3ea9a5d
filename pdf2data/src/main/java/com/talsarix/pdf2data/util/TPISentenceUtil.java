/*
 * Text helpers for structure groups that work only on their toString output: a substring lookup of
 * a sentence among lines, and plain concatenation of a list.
 */
package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.structure.TPIGroup;

import java.util.List;

public class TPISentenceUtil {

    // проверяет есть ли sent в листе lines
    public static boolean checkSentenceInList(TPIGroup sentence, List<TPIGroup> lines) {
        for (TPIGroup line : lines) {
            final String sentString = sentence.toString().trim();
            final String lineString = line.toString().trim();

            // Matching is a substring test on trimmed text, so a sentence inside a longer line
            // counts as found, and an empty list of lines gives false.
            if (lineString.contains(sentString)) {
                return true;
            }
        }

        return false;
    }

    public static String listToString(List<TPIGroup> list) {
        if (list == null) {
            return "";
        }

        final StringBuilder result = new StringBuilder("");

        // Items are joined with no separator between them.
        for (TPIGroup sentence : list) {
            result.append(sentence.toString());
        }

        return result.toString();
    }
}
