/*
 * Holds the string constants for selectors: short keys ending in _FACTORY or _SELECTOR, display
 * names ending in _NAME, and the four side values of the relative boundary selector. Every member
 * is a public static final String literal, so nothing here is computed at run time.
 */
package com.talsarix.pdf2data.selector;

public class SelectorConstants {

    /**
     * Keys are camelCase identifiers, and each key below has a distinct value, so one key names
     * exactly one entry; note that INTEGRATED_TABLE_SELECTOR is tableBorder while
     * BORDER_TABLE_FACTORY is table.
     */
    public static final String PARAGRAPH_FACTORY = "paragraph";
    public static final String LINE_FACTORY = "line";
    public static final String BOUNDARY_FACTORY = "boundary";
    public static final String RELATIVE_BOUNDARY_FACTORY = "relativeBoundary";
    public static final String FONT_FAMILY_FACTORY = "fontFamily";
    public static final String FONT_SIZE_FACTORY = "fontSize";
    public static final String FONT_STYLE_FACTORY = "fontStyle";
    public static final String ALIGN_FACTORY = "align";
    public static final String REGEXP_FACTORY = "regExp";
    public static final String CLUSTER_TABLE_FACTORY = "tableCluster";
    public static final String FREQUENCY_TABLE_FACTORY = "tableFreq";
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
    public static final String BARCODE_FACTORY = "barcode";


    /**
     * Names are labels and, unlike the keys, are not unique: BORDER_TABLE_NAME and
     * INTEGRATED_TABLE_NAME are both Table, so a name cannot be mapped back to a single key. The
     * names are not in the same order as the keys, so pair them by prefix, not by position.
     */
    public static final String PARAGRAPH_NAME = "Paragraph";
    public static final String LINE_NAME = "Line";
    public static final String BOUNDARY_NAME = "Boundary";
    public static final String RELATIVE_BOUNDARY_NAME = "Relative boundary";
    public static final String FONT_FAMILY_NAME = "Font family";
    public static final String FONT_SIZE_NAME = "Font size";
    public static final String FONT_STYLE_NAME = "Font style";
    public static final String ALIGN_NAME = "Align";
    public static final String REGEXP_NAME = "Regular expression";
    public static final String CLUSTER_TABLE_NAME = "Cluster table";
    public static final String FREQUENCY_TABLE_NAME = "Frequency table";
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
    public static final String BARCODE_NAME = "Barcode";

    /**
     * The four side values, all lowercase.
     */
    public static final String RELATIVE_BOUNDARY_SELECTOR_PROPERTY_SIDE_LEFT = "left";
    public static final String RELATIVE_BOUNDARY_SELECTOR_PROPERTY_SIDE_RIGHT = "right";
    public static final String RELATIVE_BOUNDARY_SELECTOR_PROPERTY_SIDE_TOP = "top";
    public static final String RELATIVE_BOUNDARY_SELECTOR_PROPERTY_SIDE_BOTTOM = "bottom";


}
