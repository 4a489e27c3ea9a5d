/*
 * Wraps a java.util.regex Matcher so that a named group can be addressed by its keyword.
 * setStringForMatch must follow setPattern before find, start, end or group are called, because
 * the matcher is null until then. For a keyword, start and end find the group number by scanning
 * the pattern text in getNumberOfGroup, which counts capturing groups in order of their opening
 * parenthesis. They reuse that number while the same keyword is asked for.
 */
package com.talsarix.pdf2data.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RegExp Matcher util, supports keyword matching.
 * Such matcher uses RegExp with named groups, groups are named same with keywords,
 * user can get group substring by this group keyword  {@link REMatcher#start(String)} and {@link REMatcher#end(String)}.
 */
public class REMatcher {
    private Pattern pattern;
    private Matcher matcher = null;
    /**
     * Group number for a keyword, or -1 until resolved. It is looked up for the keyword given to
     * start or end and reused while the same keyword is asked for, until setPattern resets it.
     */
    private int keywordGroupNumber;
    /**
     * Keyword whose number is cached in keywordGroupNumber; null until the first lookup succeeds.
     */
    private String keywordGroupName;

    public REMatcher() {
    }

    public REMatcher(String pattern) {
        this.setPattern(pattern);
    }

    /**
     * Scanner states: OPEN right after '(', before it is known whether the group captures; INSIDE
     * once the group has been classified; OUTSIDE after the scan has left all groups.
     */
    private enum STATE {
        OPEN,
        INSIDE,
        OUTSIDE
    }

    /***
     *   returns number of the group named keyword in the pattern, or -1 if there is none
     *   pattern - regular expression string
     *   keyword - name of the group
     */
    public static int getNumberOfGroup(String pattern, String keyword) {
        // counter is the ordinal of the last capturing group seen, which is the number Java gives
        // that group; currentGroup rises with it and drops by one on each ')'.
        int counter = 0;

        int currentGroup = 0;
        char ch;
        STATE state = STATE.OUTSIDE;
        for (int i = 0; i < pattern.length(); i++) {
            ch = pattern.charAt(i);
            if (ch == '\\' || ch == '[') {
                // Escaped characters and character classes are literal text, not groups.
                if (state == STATE.OPEN) {
                    // A group whose first token is an escape or a class, as in (\d+), is a
                    // capturing group, so it is counted before the token is skipped.
                    counter++;
                    if (counter > currentGroup)
                        currentGroup++;
                    state = STATE.INSIDE;
                }
                // An escape skips the next character, and a class jumps to its closing ']';
                // continue then steps past that character.
                i = ch == '\\' ? i + 1 : skipCharClass(pattern, i);
                continue;
            }
            switch (ch) {

                // A '(' met while OPEN means the previous '(' captured, as in ((a)).
                case '(':
                    if (state == STATE.OPEN) {
                        counter++;
                        if (counter > currentGroup)
                            currentGroup++;
                    }
                    state = STATE.OPEN;
                    break;
                // An empty group () still captures, so it is counted when it closes.
                case ')':
                    if (state == STATE.OPEN) {
                        counter++;
                        if (counter > currentGroup)
                            currentGroup++;
                        state = STATE.INSIDE;
                    }
                    if (currentGroup > 0) {
                        currentGroup--;
                    }
                    if (currentGroup == 0) {
                        state = STATE.OUTSIDE;
                    }
                    break;
                // After "(?", only "(?<" followed by a letter starts a named capturing group;
                // "(?:", lookaheads and the lookbehinds "(?<=" and "(?<!" are not counted.
                case '?':
                    if (state == STATE.OPEN) {
                        i++;
                        ch = pattern.charAt(i);
                        if (ch != '<') {
                            state = STATE.INSIDE;
                        } else {
                            i++;
                            ch = pattern.charAt(i);
                            if (isLower(ch) || isUpper(ch)) {
                                counter++;
                                if (counter > currentGroup) {
                                    currentGroup = counter;
                                }
                                StringBuilder groupName = new StringBuilder();
                                groupName.append(ch);
                                // The name is read up to '>'. For "(a)(?<kw>b)" and keyword "kw",
                                // the plain group makes counter 1 and this group makes it 2, so 2
                                // is returned, which matches Java's numbering.
                                while (i < pattern.length()) {
                                    i++;
                                    ch = pattern.charAt(i);
                                    if (ch == '>') {
                                        break;
                                    }
                                    groupName.append(ch);
                                }
                                if (groupName.toString().equals(keyword)) {
                                    return currentGroup;
                                }
                            } else {
                                state = STATE.INSIDE;
                            }
                        }
                    }
                    break;
                default:
                    if (state == STATE.OPEN) {
                        counter++;
                        if (counter > currentGroup)
                            currentGroup++;
                        state = STATE.INSIDE;
                    }
                    break;
            }

        }

        return -1;
    }

    public String getPattern(){
        return pattern.pattern();
    }

    /**
     * Compile regular expression to pattern.
     * @param regex the expression to be compiled
     */
    public void setPattern(String regex) {
        // DOTALL lets '.' match line breaks, and UNICODE_CHARACTER_CLASS makes \w, \s and \d
        // follow Unicode; resetting keywordGroupNumber forces a new lookup for the new pattern.
        this.pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
        keywordGroupNumber = -1;
    }

    public void setStringForMatch(String input) {
        matcher = pattern.matcher(input);
    }

    public boolean find() {
        return matcher.find();
    }

    public int start() {
        return matcher.start();
    }

    public int end() {
        return matcher.end();
    }

    public int start(int index) {
        return matcher.start(index);
    }

    public int end(int index) {
        return matcher.end(index);
    }

    /**
     * Throws IndexOutOfBoundsException when the pattern has no group with this name; Matcher.start
     * returns -1 if the group exists but took no part in the match.
     */
    public int start(String keyword) {
        getKeywordNumberGroup(keyword);
        return matcher.start(keywordGroupNumber);
    }

    public int end(String keyword) {
        getKeywordNumberGroup(keyword);
        return matcher.end(keywordGroupNumber);
    }

    public String group() {
        return matcher.group();
    }

    public String group(int index) {
        return matcher.group(index);
    }

    public int groupCount() {
        return matcher.groupCount();
    }


    private static boolean isLower(int ch) {
        // The OR of the two differences is non-negative only when both are, that is when 'a' <= ch
        // <= 'z'; for 'A' the first term is negative.
        return (ch - 'a' | 'z' - ch) >= 0;
    }

    private static boolean isUpper(int ch) {
        return (ch - 'A' | 'Z' - ch) >= 0;
    }

    private void getKeywordNumberGroup(String keyword) {
        // The -1 check comes first so that keywordGroupName, which is null before any lookup, is
        // not dereferenced.
        if (keywordGroupNumber == -1 || !keywordGroupName.equals(keyword)) {
            keywordGroupNumber = getNumberOfGroup(pattern.pattern(), keyword);
            if (keywordGroupNumber == -1)
                throw new IndexOutOfBoundsException();
            keywordGroupName = keyword;
        }
    }

    /**
     * Returns the index of the ']' that closes the class starting at i, counting nested classes
     * such as [a-z[0-9]]. A '^' and a ']' right after '[' are literal and are skipped. Without a
     * closing bracket it returns the pattern length, which ends the caller's scan.
     */
    private static int skipCharClass(String pattern, int i) {
        int depth = 0;
        for (; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '[') {
                depth++;
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '^') i++;
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == ']') i++;
            } else if (c == ']' && --depth == 0) {
                return i;
            }
        }
        return i;
    }
}
