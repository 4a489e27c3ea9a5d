/*
 * Holds two parallel sets of string constants for selectors. The first is the factory key that the
 * class comment calls its xml name, and the second is a readable name. Each of the 25 factory keys
 * has a matching name constant. The two sets share no code and are paired only by the prefix of
 * their names, so a new selector needs both a key and a name.
 */
package com.talsarix.pdf2data.selector;

/**
 * Class for storing selector constants. You can found xml name of factory and its name.
 */
public class SelectorConstants {

    /**
     * Factory keys are case-sensitive and mostly camelCase, such as fontFamily and regExp, so a
     * value must match this exact spelling.
     */
    public static final String PARAGRAPH_FACTORY = "paragraph";
    public static final String LINE_FACTORY = "line";
    public static final String BOUNDARY_FACTORY = "boundary";
    public static final String FONT_FAMILY_FACTORY = "fontFamily";
    public static final String FONT_SIZE_FACTORY = "fontSize";
    public static final String FONT_STYLE_FACTORY = "fontStyle";
    public static final String ALIGN_FACTORY = "align";
    public static final String REGEXP_FACTORY = "regExp";
    public static final String CLUSTER_TABLE_FACTORY = "tableCluster";
    public static final String FREQUENCY_TABLE_FACTORY = "tableFreq";
    /**
     * The border table uses the key "table", and the integrated selector uses "tableBorder"; the
     * key spellings do not follow the constant names.
     */
    public static final String BORDER_TABLE_FACTORY = "table";
    public static final String INTEGRATED_TABLE_SELECTOR = "tableBorder";
    public static final String DATE_FACTORY = "date";
    public static final String IBAN_FACTORY = "iban";
    public static final String FONT_COMMON_FACTORY = "font";
    public static final String PRICE_FACTORY = "price";
    public static final String PICKER_FACTORY = "pick";
    public static final String PATTERN_FACTORY = "pattern";
    public static final String VAT_FACTORY = "vat";
    public static final String INTEGER_FACTORY = "integer";
    public static final String PAGE_FACTORY = "page";
    public static final String IMAGE_FACTORY = "image";
    public static final String FOOTER_FACTORY = "footer";
    public static final String HEADER_FACTORY = "header";
    public static final String TIME_FACTORY = "time";

    /**
     * Readable names may contain spaces and mixed case, as in "Font family" and "Regular
     * expression".
     */
    public static final String PARAGRAPH_NAME = "Paragraph";
    public static final String LINE_NAME = "Line";
    public static final String BOUNDARY_NAME = "Boundary";
    public static final String FONT_FAMILY_NAME = "Font family";
    public static final String FONT_SIZE_NAME = "Font size";
    public static final String FONT_STYLE_NAME = "Font style";
    public static final String ALIGN_NAME = "Align";
    public static final String REGEXP_NAME = "Regular expression";
    public static final String CLUSTER_TABLE_NAME = "Cluster table";
    public static final String FREQUENCY_TABLE_NAME = "Frequency table";
    /**
     * This name and INTEGRATED_TABLE_NAME are both "Table", so a name alone does not tell these
     * two selectors apart.
     */
    public static final String BORDER_TABLE_NAME = "Table";
    public static final String PICKER_NAME = "Picker";
    public static final String INTEGRATED_TABLE_NAME = "Table";
    public static final String FONT_COMMON_NAME = "Font";
    public static final String PATTERN_NAME = "Pattern";
    public static final String DATE_NAME = "Date";
    public static final String IBAN_NAME = "IBAN";
    public static final String PRICE_NAME = "Price";
    public static final String VAT_NAME = "VAT";
    public static final String INTEGER_NAME = "Integer";
    public static final String PAGE_NAME = "Page";
    public static final String IMAGE_NAME = "Image";
    public static final String FOOTER_NAME = "Footer";
    public static final String HEADER_NAME = "Header";
    public static final String TIME_NAME = "Time";

}
