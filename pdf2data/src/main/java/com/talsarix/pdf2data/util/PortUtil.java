/*
 * Small static helpers for number formatting, directory creation, line splitting, regex text,
 * random identifiers and thread interruption; no method keeps state between calls.
 */
package com.talsarix.pdf2data.util;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;

public class PortUtil {
    /***
     * Formats double number with at most 3 decimal points using US locale
     */
    public static String formatNumber3DecimalPoints(double number) {
        // The US locale fixes a dot as decimal separator and a comma as grouping separator, so
        // 1234.56789 formats as "1,234.568".
        NumberFormat f = NumberFormat.getNumberInstance(Locale.US);
        f.setMaximumFractionDigits(3);
        return f.format(number);
    }

    public static void createDirectory(String path) {
        // Missing parent directories are created too, and the boolean result of mkdirs is
        // discarded.
        new File(path).mkdirs();
    }


    public static List<String> getLines(String annotationText) {
        // Empty text yields an empty list, and blank lines stay in the list as empty strings.
        Scanner ruleScanner = new Scanner(annotationText);
        List<String> lines = new ArrayList<String>();
        while (ruleScanner.hasNextLine()) {
            lines.add(ruleScanner.nextLine().trim());
        }
        return lines;
    }

    public static String replaceFirst(String str, String regex, String replacement) {
        return str.replaceFirst(regex, replacement);
    }

    public static String replaceSpaces(String text) {
        // Each whitespace character becomes the regex text \p{Z}, and then any literal backslash-s
        // in the text becomes \p{Z} as well.
        return text.replaceAll("\\s", "\\\\p{Z}").replaceAll("\\\\s","\\\\p{Z}");
    }

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    public static Object getObjectForXML(Object recXML) {
        return recXML;
    }

    public static Object getTemplateForXML(Object template) {
        return template;
    }

    public static void checkThreadForInterruption() throws InterruptedException {
        // isInterrupted leaves the flag set, so the thread is still marked interrupted after the
        // exception.
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
    }

    public static void interruptThread() {
        Thread.currentThread().interrupt();
    }

}
