/*
 * String helpers for building and applying regular expressions from header text, and for escaping,
 * joining and splitting strings. The two filter builders join header strings into one regex and
 * use PortUtil.replaceSpaces to map whitespace to \p{Z}.
 */
package com.talsarix.pdf2data.util;

import java.util.Collection;
import java.util.List;

public class StringUtil {

    /**
     * Null headers are skipped without adding a separator, an empty header becomes ".+", and
     * consecutive headers are joined by \p{Z}+. Other regex characters in a header are kept, so
     * the header acts as a regex.
     */
    public static String getFilterRegExpString(List<String> headers) {
        StringBuilder joiner = new StringBuilder();
        boolean first = true;
        String s;
        for (String x:headers) {
            if (x != null) {
                if(!first){
                    joiner.append("\\p{Z}+");
                }
                s = x.isEmpty() ? ".+" : PortUtil.replaceSpaces(screenSlashes(x));
                joiner.append(s);
                first = false;
            }
        }
        return joiner.toString();
    }

    /**
     * Joins the same way as getFilterRegExpString, but each header is escaped first so that it
     * matches literally: ["Total due", "", null, "a.b"] gives Total\p{Z}due\p{Z}+.+\p{Z}+a\.b.
     */
    public static String getFilterSimpleString(List<String> headers) {
        StringBuilder joiner = new StringBuilder();
        boolean first = true;
        String s;
        for (String x:headers) {
            if (x != null) {
                if(!first){
                    joiner.append("\\p{Z}+");
                }
                s = x.isEmpty() ? ".+" : prepareForPattern(x);
                joiner.append(s);
                first = false;
            }
        }
        return joiner.toString();
    }


    /**
     * Puts a backslash before each regex metacharacter in the list, so "a(b)" becomes "a\(b\)".
     */
    public static String screen(String text){
        StringBuilder builder = new StringBuilder();
        String specialCharacters = "\\[]/^$.|?*+(){}";
        char c;
        for(int i=0; i<text.length(); i++){
            c = text.charAt(i);
            if(specialCharacters.indexOf(c) != -1){
                builder.append("\\");
            }
            builder.append(c);
        }
        return builder.toString();
    }

    public static String screenQuotes(String text) {
        // Puts a backslash before every double quote and single quote.
        return text.replaceAll("\"", "\\\\\"").replaceAll("'", "\\\\'");
    }

    /**
     * An empty collection gives an empty string, and null elements appear as "null".
     */
    public static String join(CharSequence delimiter, Collection<String> elements){
        StringBuilder joiner = new StringBuilder();
        boolean first = true;
        for(CharSequence cs:elements){
            if(!first){
                joiner.append(delimiter);
            }
            joiner.append(cs);
            first = false;
        }
        return joiner.toString();
    }

    public static String join(CharSequence delimiter, String[] elements){
        StringBuilder joiner = new StringBuilder();
        boolean first = true;
        for(CharSequence cs:elements){
            if(!first){
                joiner.append(delimiter);
            }
            joiner.append(cs);
            first = false;
        }
        return joiner.toString();
    }

    /**
     * Returns a string representation of the contents of the specified String array.
     * If the array reference is <tt>null</tt>, this method returns "null".
     */
    public static String toString(String[] array) {
        // The output takes the "[a, b]" form of Arrays.toString, and null elements are written as
        // "null".
        if(array == null)
            return "null";
        int iMax = array.length - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for(int i = 0;; i++){
            builder.append(String.valueOf(array[i]));
            if (i == iMax)
                return builder.append(']').toString();
            builder.append(", ");
        }
    }

    /**
     * Splits this string around matches of the given regex, limiting splits to a given number.
     * @param   regex
     *          the delimiting regular expression
     * @param   limit
     *          the result threshold
     * @return  the array of strings computed by splitting this string
     *          around matches of the given regular expression
     */
    public static String[] split(String string, String regex, int limit){
        // String.split without a limit already drops trailing empty tokens, and the limit branches
        // below work on that result.
        String[] tokens = string.split(regex);
        String[] result;
        StringBuilder builder;
        if(limit > 0){
            if(limit >= tokens.length)
                return tokens;
            // With limit 2, splitting "a,b,c,d" on "," gives "a", then the remaining tokens joined
            // with the regex string as written: "b,c,d".
            result = new String[limit];
            System.arraycopy(tokens, 0, result, 0, limit - 1);
            builder = new StringBuilder();
            for(int i=limit-1; i < tokens.length - 1; i++){
                builder.append(tokens[i]).append(regex);
            }
            result[limit-1] = builder.append(tokens[tokens.length - 1]).toString();
            return result;
        }
        else if(limit < 0){
            return tokens;
        }
        else{
            // Trailing empty tokens are dropped, so an empty input, which String.split returns as
            // one empty token, gives an empty array.
            int lastNonEmpty = tokens.length - 1;
            while (lastNonEmpty >= 0 && tokens[lastNonEmpty].isEmpty())
                lastNonEmpty--;

            if (lastNonEmpty < 0)
                return new String[0];

            result = new String[lastNonEmpty + 1];
            System.arraycopy(tokens, 0, result, 0, lastNonEmpty + 1);
            return result;
        }
    }


    private static String screenSlashes(String text){
        return text.replaceAll("\\\\","\\\\");
    }

    private static String prepareForPattern(String text){
        return PortUtil.replaceSpaces(screen(text));
    }

    public static boolean match(String input, String pattern) {
        // The whole input must match, not only a part of it.
        return input.matches(pattern);
    }

    public static String trim(String text) {
        // Removes leading and trailing characters up to and including the space character U+0020.
        return text.trim();
    }

}
