/*
 * Describes a selector as a JSON-serializable object with a type key, a display label, an editable
 * flag and an ordered list of settings, and turns those settings back into a one-line expert
 * directive, sometimes followed by header or pattern lines. The constructor picks the type by
 * testing the selector's runtime class with instanceof and reads its current values into settings.
 * getExpertString flattens the settings into a map by id and switches on type to build text such
 * as "table: mainColumn=2, numberOfColumns=3" plus header lines. Both directions share the
 * settings list, so each type branch must find the ids it reads there. A missing id makes the
 * casts, unboxing or trim calls throw.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.talsarix.pdf2data.selector.base.AbstractTableSelector;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.BarcodeSelector;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.selector.impl.ImageSelector;
import com.talsarix.pdf2data.selector.impl.PageSelector;
import com.talsarix.pdf2data.selector.impl.Picker;
import com.talsarix.pdf2data.selector.impl.RelativeBoundarySelector;
import com.talsarix.pdf2data.selector.impl.group.LineGrouper;
import com.talsarix.pdf2data.selector.impl.group.ParagraphGrouper;
import com.talsarix.pdf2data.selector.impl.table.ClusterTableSelector;
import com.talsarix.pdf2data.selector.impl.table.FrequencyTableSelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.selector.impl.text.AlignSelector;
import com.talsarix.pdf2data.selector.impl.text.FontNameSelector;
import com.talsarix.pdf2data.selector.impl.text.FontSelector;
import com.talsarix.pdf2data.selector.impl.text.FontSizeSelector;
import com.talsarix.pdf2data.selector.impl.text.FontStyleSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.RegExpSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.SimpleRESelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.DateSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.IBANSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.IntegerSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.PriceSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.TimeSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.VATSelector;
import com.talsarix.pdf2data.util.BarcodeUtil;
import com.talsarix.pdf2data.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonSelector {

    /**
     * Switch key for getExpertString. The empty value set by the no-arg constructor falls through
     * to its default case and yields an empty string.
     */
    @JsonProperty
    String type;
    @JsonProperty
    String label;
    /**
     * Starts true and is set false only for the tableCluster, tableFreq and multi-pattern or
     * option-bearing regExp branches. Jackson serializes it under the name "editable".
     */
    @JsonProperty(value = "editable")
    boolean isEditable = true;
    /**
     * Order here is the order the settings are listed. getSettings keys them by id, so if two
     * settings share an id, the later one's value wins.
     */
    @JsonProperty
    List<JsonSettings> settings;


    /**
     * Empty instance with a blank type and no settings, suitable for Jackson to populate; calling
     * getExpertString on it unchanged returns "".
     */
    public JsonSelector() {
        type = "";
        label = "";
        settings = new ArrayList<>();
    }

    /**
     * The instanceof tests form several independent if-chains, so a selector matching more than
     * one chain collects settings from each while type and label come from the last match. If
     * nothing matches, type and label stay null and settings stay empty.
     */
    public JsonSelector(Selector selector) {
        settings = new ArrayList<>();
        if (selector instanceof FontSelector) {
            type = "font";
            label = "Font";
        } else if (selector instanceof FontNameSelector) {
            type = "fontFamily";
            label = "Font family";
        } else if (selector instanceof FontSizeSelector) {
            type = "fontSize";
            label = "Font size";
        } else if (selector instanceof FontStyleSelector) {
            type = "fontStyle";
            label = "Font style";
            FontStyleSelector s = (FontStyleSelector) selector;
            // Offers the FontStyleSelector options with the selector's current style preselected.
            // getExpertString maps the value "From selection" to a bare "fontStyle" and lowercases
            // any other value.
            JsonSettings stl = new JsonOptionSettings("style", "Select style", FontStyleSelector.getOptions(), s.getStyle());
            stl.addProperty("multiple");
            settings.add(stl);
        }
        if (selector instanceof BarcodeSelector) {
            type = "barcode";
            label = "Barcode";
            BarcodeSelector s = (BarcodeSelector) selector;
            // The aggregate flags are tested in the order all, 1D, 2D. Otherwise the stored format
            // is matched case-insensitively against BarcodeUtil.allFormats, keeping the list's
            // spelling, or left empty if nothing matches. getExpertString turns "All 1D" back into
            // "barcode: 1d".
            String format = "";
            if (s.all()) {
                format = "All";
            } else if (s.all1D()) {
                format = "All 1D";
            } else if (s.all2D()) {
                format = "All 2D";
            } else {
                for (String f : BarcodeUtil.allFormats) {
                    if (f.toLowerCase().equals(s.format().toLowerCase())) {
                        format = f;
                        break;
                    }
                }
            }
            settings.add(new JsonOptionSettings("format", "Format", BarcodeUtil.allFormats, format));
        }
        if (selector instanceof Picker) {
            type = "pick";
            label = "Picker";
            Picker s = (Picker) selector;
            settings.add(new JsonOptionSettings("type", "Select type", Picker.getOptions(), s.getType()));
            // The range text joins first and last, for example first 2 and last 5 give "2:5".
            // getExpertString splits it on the colon again.
            settings.add(new JsonRangeSettings("index", "Number of group", getRangeString(s.getFirst(), s.getLast()), "Single index like '2' or range like '2:5'").required());
        } else if (selector instanceof PageSelector) {
            type = "page";
            label = "Page";
            PageSelector s = (PageSelector) selector;
            // Page numbers use the int overload, so 0 means unset: pages 3 to 3 give "3" and a
            // first page of 0 gives an empty field.
            settings.add(new JsonRangeSettings("pages", "Pages", getRangeString(s.getFirstPage(), s.getLastPage()), "Single page like '2' or range like '2:5'").required());
        }
        if (selector instanceof ImageSelector) {
            type = "image";
            label = "Image";
            ImageSelector im = (ImageSelector) selector;
            settings.add(new JsonRangeSettings("index", "Image indexes", getRangeString(im.getFirst(), im.getLast()), "Single image index like '2' or range like '2:5'"));
            settings.add(new JsonTextSettings("width", "Width", getRangeString(im.getMinWidth(), im.getMaxWidth()), "Single parameter like '5cm' or range like '200pt:500pt'"));
            settings.add(new JsonTextSettings("height", "Height", getRangeString(im.getMinHeight(), im.getMaxHeight()), "Single parameter like '5cm' or range like '200pt:500pt'"));
        }
        if (selector instanceof LineGrouper) {
            type = "line";
            label = "Line";
            LineGrouper s = (LineGrouper) selector;
            // The char spacing value goes into the expert string only when it is not exactly
            // "NORMAL".
            settings.add(new JsonOptionSettings("charSpacing", "Char spacing", s.getOptions(), s.getCharSpacing()));
        } else if (selector instanceof ParagraphGrouper) {
            type = "paragraph";
            label = "Paragraph";
            ParagraphGrouper p = (ParagraphGrouper) selector;
            settings.add(new JsonOptionSettings("lineSpacing", "Line spacing", p.getOptions(), p.getLineSpacing()));
            // The paragraph name is quoted with screenQuotes when written out; an empty name is
            // omitted.
            settings.add(new JsonTextSettings("named", "Paragraph name", p.getName()));
        } else if (selector instanceof SimpleRESelector) {
            SimpleRESelector s = (SimpleRESelector) selector;
            String prefix = s.getPrefix();
            String suffix = s.getSuffix();
            // A plain selector with no prefix, no suffix and no attached special selector gets its
            // own type and, when it is one of the six listed subclasses, no settings.
            // getExpertString then emits only the keyword, for example "date".
            if (prefix.isEmpty() && suffix.isEmpty() && s.getSpecialSelector() == null) {
                label = s.getHumanReadableName();
                if (s instanceof DateSelector) {
                    type = "date";
                } else if (s instanceof PriceSelector) {
                    type = "price";
                } else if (s instanceof IBANSelector) {
                    type = "iban";
                } else if (s instanceof VATSelector) {
                    type = "vat";
                } else if (s instanceof IntegerSelector) {
                    type = "integer";
                } else if (s instanceof TimeSelector) {
                    type = "time";
                } else {
                    type = "pattern";
                    settings.add(new JsonTextSettings("prefix", "Prefix", prefix));
                    settings.add(new JsonOptionSettings("pattern", "Pattern", SimpleRESelector.getKeywords(), ""));
                    settings.add(new JsonTextSettings("suffix", "Suffix", suffix));
                }
            } else {
                // Any prefix, suffix or attached special selector makes it a generic pattern. The
                // pattern option is then preselected with the special selector's keyword, or empty
                // if there is none.
                type = "pattern";
                label = "Pattern";
                settings.add(new JsonTextSettings("prefix", "Prefix", prefix));
                settings.add(new JsonOptionSettings("pattern", "Pattern", SimpleRESelector.getKeywords(),
                        s.getSpecialSelector() == null ? "" : s.getSpecialSelector().getKeyword()));
                settings.add(new JsonTextSettings("suffix", "Suffix", suffix));
            }
        } else if (selector instanceof RegExpSelector) {
            type = "regExp";
            label = "Regular expression";
            RegExpSelector s = (RegExpSelector) selector;
            // Values are read from the original selector when one exists, and otherwise from s
            // itself.
            RegExpSelector rs = (RegExpSelector) s.getOriginalSelector();
            if (rs == null) rs = s;
            JsonCheckSettings checkLocation =
                    new JsonCheckSettings("checkLocation", "Inside selector region", rs.isCheckLocation());
            // The answer index is shown one-based. An index of 0 displays as "1", while -1 becomes
            // 0, which intToString shows as an empty field.
            settings.add(new JsonNumberSettings("selectLine", "Pattern for extracting", intToString(rs.getIdxAnswer() + 1)));
            settings.add(checkLocation);
            // Simple case: at most one pattern, no location check and not fitted. Every setting
            // added so far is hidden, and only the single pattern added after the loop stays
            // visible and required.
            if (rs.getNumberOfPatterns() <= 1 && !rs.isCheckLocation() && !rs.isFitted()) {
                JsonTextSettings keyGroup = new JsonTextSettings("keyGroup", "Key group", rs.getKeyword());
                settings.add(keyGroup);
                JsonCheckSettings fit = new JsonCheckSettings("fit", "Fit", rs.isFitted());
                settings.add(fit);
                for (JsonSettings setting : settings) {
                    setting.hidden();
                }
                String value = "";
                // An empty pattern list gives an empty pattern field instead of failing on get(0).
                if (!rs.getPatternList().isEmpty()) {
                    value = rs.getPatternList().get(0);
                }
                settings.add(new JsonTextSettings("patternList", "Pattern", value).required());
            } else {
                // In the multi-pattern case the settings hold checkLocation twice with the same
                // value, so getSettings' last-wins rule changes nothing. Only the text area of
                // patterns stays visible.
                isEditable = false;
                settings.add(new JsonTextSettings("keyGroup", "Key group", rs.getKeyword()));
                settings.add(new JsonCheckSettings("fit", "Fit", rs.isFitted()));
                settings.add(new JsonCheckSettings("checkLocation", "Inside selector region", rs.isCheckLocation()));
                for (JsonSettings setting : settings) {
                    setting.hidden();
                }
                // Patterns are joined with newlines, and getExpertString splits on "\n" to count
                // them and set numberOfLines.
                settings.add(new JsonTextAreaSettings("patternList", "Patterns",
                        StringUtil.join("\n", rs.getPatternList())));
            }
        } else if (selector instanceof ClusterTableSelector) {
            type = "tableCluster";
            label = "Table";
            isEditable = false;
            ClusterTableSelector s = (ClusterTableSelector) selector;
            // setRowAndColumn adds selectRow and selectColumn first, so the hiding loop below also
            // covers them.
            setRowAndColumn(s);
            settings.add(new JsonOptionSettings("format", "Format of headers", s.getOptions(), s.getFormat()));
            settings.add(new JsonNumberSettings("determiningColumn", "Column for table building",
                    intToString(s.getDeterminingColumn())));
            settings.add(new JsonTextAreaSettings("headerList", "Headers",
                    StringUtil.join("\n", s.getHeadersForUserMode())));
            for (JsonSettings setting : settings) {
                setting.hidden();
            }
        } else if (selector instanceof FrequencyTableSelector) {
            type = "tableFreq";
            label = "Table";
            isEditable = false;
            // Only row and column settings are added for frequency tables, and all are hidden;
            // getExpertString reads just these two.
            AbstractTableSelector s = (AbstractTableSelector) selector;
            setRowAndColumn(s);
            for (JsonSettings setting : settings) {
                setting.hidden();
            }
        } else if (selector instanceof TableSelector) {
            type = "table";
            label = "Table";
            TableSelector s = (TableSelector) selector;
            setRowAndColumn(s);
            final JsonCheckSettings fitSettings;
            // The determining column is read before any swap to the original selector, so it comes
            // from the selector as passed in.
            settings.add(new JsonNumberSettings("determiningColumn", "Column for table building",
                    intToString(s.getDeterminingColumn()), "Number of column for defining rows"));
            // A fitted table takes its header format and headers from the original selector. The
            // fit box is created checked and tagged "disabler" for the header fields, which are
            // marked with hiding().
            if (s.isFitted()) {
                s = s.getOriginalSelector();
                fitSettings = new JsonCheckSettings("fit", "Automatic headers", true);
            } else {
                fitSettings = new JsonCheckSettings("fit", "Automatic headers", false);
            }
            fitSettings.addProperty("disabler");
            settings.add(fitSettings);
            settings.add(new JsonOptionSettings("format", "Format of headers", s.getOptions(), s.getFormat()).hiding());
            // When fit is set, the headers field starts empty, because getExpertString then emits
            // "fit" instead of numberOfColumns and header lines.
            if ((boolean) fitSettings.getValue()) {
                settings.add(new JsonTextAreaSettings("headerList", "Headers", "").hiding().required());
            } else {
                settings.add(new JsonTextAreaSettings("headerList", "Headers",
                        StringUtil.join("\n", s.getHeadersForUserMode())).hiding().required());
            }
        } else if (selector instanceof BoundarySelector) {
            type = "boundary";
            label = "Boundary";
            BoundarySelector s = (BoundarySelector) selector;
            // Boundary sides are independent checkboxes, and getExpertString writes every checked
            // side in the order top, bottom, left, right.
            settings.add(new JsonCheckSettings("left", "Left", s.isLeftUsed()));
            settings.add(new JsonCheckSettings("right", "Right", s.isRightUsed()));
            settings.add(new JsonCheckSettings("top", "Top", s.isTopUsed()));
            settings.add(new JsonCheckSettings("bottom", "Bottom", s.isBottomUsed()));
        } else if (selector instanceof RelativeBoundarySelector) {
            type = "relativeBoundary";
            label = "Relative boundary";
            RelativeBoundarySelector s = (RelativeBoundarySelector) selector;
            // Relative boundary sides are radio settings, and getExpertString uses only the first
            // true one in the order top, bottom, left, right.
            settings.add(new JsonRadioSettings("left", "Left", s.isLeftUsed()));
            settings.add(new JsonRadioSettings("right", "Right", s.isRightUsed()));
            settings.add(new JsonRadioSettings("top", "Above", s.isTopUsed()));
            settings.add(new JsonRadioSettings("bottom", "Below", s.isBottomUsed()));
        } else if (selector instanceof AlignSelector) {
            type = "align";
            label = "Align";
            AlignSelector s = (AlignSelector) selector;
            // Any align filter other than "left" leaves left false, and getExpertString then
            // writes "align: right".
            settings.add(new JsonRadioSettings("left", "Left", s.getAlignFilter().equals("left")));
            settings.add(new JsonRadioSettings("right", "Right", s.getAlignFilter().equals("right")));
        }
    }

    /**
     * Reads each setting's current value, which may have been edited after deserialization, from a
     * map keyed by id, then builds the directive for the current type. Unknown types return an
     * empty string.
     */
    String getExpertString() {
        Map<String, Object> map = getSettings();
        switch (type) {
            case "align":
                if ((boolean) map.get("left")) return "align: left";
                else return "align: right";
            case "barcode":
                String format = (String) map.get("format");
                switch (format) {
                    case "All":
                        return "barcode";
                    case "All 1D":
                        return "barcode: 1d";
                    case "All 2D":
                        return "barcode: 2d";
                    default:
                        return "barcode: " + format;
                }
            case "table": {
                List<String> headers = new ArrayList<>();
                // Header lines are trimmed and blank lines dropped, so "Name\n\n Price " gives two
                // headers, Name and Price.
                for (String s : ((String) map.get("headerList")).split("\\n")) {
                    s = s.trim();
                    if (!s.isEmpty()) {
                        headers.add(s);
                    }
                }
                StringBuilder value = new StringBuilder("table");
                List<String> params = new ArrayList<>();
                String column = ((String) map.get("selectColumn")).trim();
                String row = ((String) map.get("selectRow")).trim();
                String format1 = (String) map.get("format");
                String detColumn = (String) map.get("determiningColumn");
                // Trace with detColumn "2", row "1:3", column empty, fit off and two headers: the
                // result is "table: mainColumn=2, selectRow=1:3, numberOfColumns=2" followed by
                // the lines Name and Price.
                if (!column.isEmpty() || !row.isEmpty() || "regexp".equals(format1) || !detColumn.isEmpty()) {
                    if(!detColumn.isEmpty()) {
                        if (isInteger(detColumn)) {
                            params.add(String.format("mainColumn=%s", detColumn));
                        } else {
                            // A column name that does not parse as an int is quoted with
                            // screenQuotes, for example mainColumn="Total".
                            params.add(String.format("mainColumn=\"%s\"", StringUtil.screenQuotes(detColumn)));
                        }
                    }
                    rowsAndColumnsToParams(params, column, row);
                    if (map.get("format") != null && map.get("format").equals("regexp")) {
                        params.add(String.format("format=%s", "regexp"));
                    }
                }
                // Fit replaces both the column count and the header lines, so a fitted table
                // yields only the parameter line.
                if ((boolean) map.get("fit")) {
                    params.add("fit");
                } else {
                    params.add(String.format("numberOfColumns=%d", headers.size()));
                }
                value.append(String.format(": %s", StringUtil.join(", ", params)));
                if (!(boolean) map.get("fit")) {
                    value.append("\n").append(getHeaderAnnotaionString(headers));
                }
                return value.toString();
            }
            case "boundary": {
                StringBuilder value = new StringBuilder("boundary: ");
                if ((boolean) map.get("top")) value.append("top ");
                if ((boolean) map.get("bottom")) value.append("bottom ");
                if ((boolean) map.get("left")) value.append("left ");
                if ((boolean) map.get("right")) value.append("right");
                // Trim removes the trailing space left after the last side, and with no side
                // checked the result is "boundary:".
                return value.toString().trim();
            }
            case "relativeBoundary": {
                StringBuilder value = new StringBuilder("relativeBoundary: ");
                if ((boolean) map.get("top")) value.append("top");
                else if ((boolean) map.get("bottom")) value.append("bottom");
                else if ((boolean) map.get("left")) value.append("left");
                else if ((boolean) map.get("right")) value.append("right");
                return value.toString().trim();
            }
            // Unlike the table case, numberOfColumns always comes first and the header lines are
            // always appended.
            case "tableCluster": {
                List<String> headers = new ArrayList<>();
                for (String s : ((String) map.get("headerList")).split("\\n")) {
                    s = s.trim();
                    if (!s.isEmpty()) {
                        headers.add(s);
                    }
                }
                StringBuilder sb = new StringBuilder("tableCluster");
                List<String> params = new ArrayList<>();
                params.add(String.format("numberOfColumns=%d", headers.size()));
                String column = ((String) map.get("selectColumn")).trim();
                String row = ((String) map.get("selectRow")).trim();
                String format1 = (String) map.get("format");
                String detColumn = (String) map.get("determiningColumn");
                if (!column.isEmpty() || !row.isEmpty() || "regexp".equals(format1) || !detColumn.isEmpty()) {
                    if(!detColumn.isEmpty()) {
                        if (isInteger(detColumn)) {
                            params.add(String.format("mainColumn=%s", detColumn));
                        } else {
                            params.add(String.format("mainColumn=\"%s\"", StringUtil.screenQuotes(detColumn)));
                        }
                    }

                    rowsAndColumnsToParams(params, column, row);
                    if (map.get("format") != null && map.get("format").equals("regexp")) {
                        params.add(String.format("format=%s", "regexp"));
                    }
                }
                sb.append(String.format(": %s", StringUtil.join(", ", params)));
                sb.append("\n").append(getHeaderAnnotaionString(headers));
                return sb.toString();
            }
            case "date":
                return "date";
            case "font":
                return "font";
            case "fontFamily":
                return "fontFamily";
            case "fontSize":
                return "fontSize";
            case "fontStyle": {
                if ("From selection".equals(map.get("style"))) {
                    return "fontStyle";
                }
                return "fontStyle: " + ((String) map.get("style")).toLowerCase();
            }
            case "tableFreq": {
                StringBuilder sb = new StringBuilder("tableFreq");
                String column = ((String) map.get("selectColumn")).trim();
                String row = ((String) map.get("selectRow")).trim();

                // Parameters are added only when a row or column is given; otherwise the result is
                // the bare "tableFreq".
                if (!(column.isEmpty() && row.isEmpty())) {
                    List<String> params = new ArrayList<>();
                    rowsAndColumnsToParams(params, column, row);
                    sb.append(String.format(": %s", StringUtil.join(", ", params)));
                }
                return sb.toString();
            }
            case "iban":
                return "iban";
            case "image": {
                StringBuilder sb = new StringBuilder("image");
                String index = ((String) map.get("index")).trim();
                String width = ((String) map.get("width")).trim();
                String height = ((String) map.get("height")).trim();
                // Values are copied verbatim after trimming, so index "2:5" and width "5cm" give
                // "image: index=2:5, width=5cm".
                if (!index.isEmpty() || !width.isEmpty() || !height.isEmpty()) {

                    List<String> params = new ArrayList<>();
                    if (!index.isEmpty()) params.add("index=" + index);
                    if (!width.isEmpty()) params.add("width=" + width);
                    if (!height.isEmpty()) params.add("height=" + height);
                    sb.append(String.format(": %s", StringUtil.join(", ", params)));
                }
                return sb.toString();
            }
            case "integer":
                return "integer";
            case "line":
                // The comparison here is case-sensitive, unlike the paragraph case, which
                // uppercases its spacing value first.
                if ("NORMAL".equals(map.get("charSpacing"))) {
                    return "line";
                }
                return "line: charSpacing=" + map.get("charSpacing");
            case "page":
                // The pages text is inserted as typed, so an empty field yields "page: ".
                return "page: " + map.get("pages");
            case "paragraph": {
                String lineSpacing = (String) map.get("lineSpacing");
                String named = (String) map.get("named");
                // The bare keyword is used only when spacing is normal in any letter case and the
                // name is empty.
                if ("NORMAL".equals(lineSpacing.toUpperCase()) && named.isEmpty()) {
                    return "paragraph";
                }
                StringBuilder sb = new StringBuilder("paragraph: ");
                List<String> params = new ArrayList<>();
                if (!"NORMAL".equals(lineSpacing.toUpperCase())) {
                    params.add(String.format("lineSpacing=%s", lineSpacing));
                }
                if (!named.isEmpty()) {
                    params.add(String.format("named=\"%s\"", StringUtil.screenQuotes(named)));
                }
                sb.append(StringUtil.join(", ", params));
                return sb.toString();
            }
            case "pattern": {
                String prefix = (String) map.get("prefix");
                String pattern = (String) map.get("pattern");
                String suffix = (String) map.get("suffix");
                StringBuilder stringBuilder = new StringBuilder("pattern");
                // The pattern keyword is written unquoted, while prefix and suffix are quoted with
                // screenQuotes.
                if (!prefix.isEmpty() || !suffix.isEmpty() || !pattern.isEmpty()) {
                    List<String> params = new ArrayList<>();
                    stringBuilder.append(": ");
                    if (!prefix.isEmpty()) {
                        params.add(String.format("prefix=\"%s\"", StringUtil.screenQuotes(prefix)));
                    }
                    if (!pattern.isEmpty()) {
                        params.add(String.format("pattern=%s", pattern));
                    }
                    if (!suffix.isEmpty()) {
                        params.add(String.format("suffix=\"%s\"", StringUtil.screenQuotes(suffix)));
                    }
                    stringBuilder.append(StringUtil.join(", ", params));
                }
                return stringBuilder.toString();
            }
            case "pick": {
                // String.split drops trailing empty strings, so an empty index gives one empty
                // element and only text made of colons such as ":" gives length 0. "2:2" and "2:"
                // both collapse to "pick: 2", while "2:5" with a non-default type gives "pick:
                // type=X, 2:5".
                String[] indexes = ((String) map.get("index")).split(":");
                if (indexes.length == 0) {
                    return "pick:";
                } else {
                    if (map.get("type").equals("Leave unchanged")) {
                        if (indexes.length != 1 && !indexes[0].equals(indexes[1])) {
                            return String.format("pick: %s:%s", indexes[0], indexes[1]);
                        } else {
                            return String.format("pick: %s", indexes[0]);
                        }
                    } else {
                        if (indexes.length != 1 && !indexes[0].equals(indexes[1])) {
                            return String.format("pick: type=%s, %s:%s", map.get("type"), indexes[0], indexes[1]);
                        } else {
                            return String.format("pick: type=%s, %s", map.get("type"), indexes[0]);
                        }
                    }
                }
            }
            case "price":
                return "price";
            case "regExp": {
                // Splitting on newlines gives the pattern count: "a\nb" has two patterns and adds
                // numberOfLines=2 with the selectLine value; an empty text still counts as one
                // pattern.
                List<String> patterns = Arrays.asList(((String) map.get("patternList")).split("\\n"));
                boolean checkLocation = (boolean) map.get("checkLocation");
                String keyword = (String) map.get("keyGroup");
                boolean isFitted = (map.get("fit") == "") ? false : (boolean) map.get("fit");
                StringBuilder sb = new StringBuilder("regExp");
                // With one pattern, no location check, no key group and no fit, only "regExp" and
                // the pattern line are produced.
                if (!(patterns.size() == 1 && !(checkLocation) && keyword.isEmpty() && !(isFitted))) {
                    sb.append(": ");
                    List<String> params = new ArrayList<>();
                    if (patterns.size() != 1) {
                        params.add(String.format("numberOfLines=%d", patterns.size()));
                        params.add(String.format("selectLine=%s", (String) map.get("selectLine")));
                    }
                    if (checkLocation) {
                        params.add("checkLocation");
                    }
                    if (!keyword.isEmpty()) {
                        params.add(String.format("keyword=\"%s\"", keyword));
                    }
                    if (isFitted) {
                        params.add("fit");
                    }
                    sb.append(StringUtil.join(", ", params));
                }
                sb.append("\n").append(StringUtil.join("\n", patterns));
                return sb.toString();
            }
            case "time":
                return "time";
            case "vat":
                return "vat";
            default:
                return "";
        }
    }

    /**
     * Named tables show their column name directly, and other tables show a column range. The
     * column hint for frequency tables leaves out the column-name option.
     */
    private void setRowAndColumn(AbstractTableSelector s) {
        String rowString = getRangeString(s.getFirstRow(), s.getLastRow());
        String columnString = s.isNamed() ? s.getNamedColumn() :
                getRangeString(s.getFirstColumn(), s.getLastColumn());
        settings.add(new JsonRangeSettings("selectRow", "Select row", rowString, "Single row like '2' or range like '2:5'"));
        if (s instanceof FrequencyTableSelector) {
            settings.add(new JsonTextSettings("selectColumn", "Select column", columnString, "Single column like '2' or range like '2:5'"));
        } else {
            settings.add(new JsonTextSettings("selectColumn", "Select column", columnString, "Single column like '2', range like '2:5' or column name"));
        }
    }

    /**
     * Zero means unset: (2,5) gives "2:5", (3,3) gives "3", (4,0) gives "4" and (0,5) gives an
     * empty string.
     */
    private String getRangeString(int first, int last) {
        String string;
        if (first == 0 || last == 0) {
            string = intToString(first);
        } else if (first != last) {
            string = String.format("%s:%s", intToString(first), intToString(last));
        } else {
            string = String.format("%s", intToString(first));
        }
        return string;
    }

    /**
     * Same rule as the int overload, with the empty string as the unset value, so ("", "500pt")
     * gives "".
     */
    private String getRangeString(String first, String last) {
        String string;
        if (first.isEmpty() || last.isEmpty()) {
            string = first;
        } else if (!first.equals(last)) {
            string = String.format("%s:%s", first, last);
        } else {
            string = String.format("%s", first);
        }
        return string;
    }

    /**
     * Turns 0 into an empty string, so unset numeric fields show blank.
     */
    private String intToString(int x) {
        if (x == 0) {
            return "";
        }
        return Integer.toString(x);
    }

    /**
     * Builds a fresh map from the settings list on every call, so edits made to settings since the
     * last call are included.
     */
    private Map<String, Object> getSettings() {
        Map<String, Object> map = new HashMap<>();
        for (JsonSettings setting : settings) {
            map.put(setting.getId(), setting.getValue());
        }
        return map;
    }

    /**
     * Splitting an empty string gives one empty element, so both arrays are empty only when the
     * texts contain nothing but colons. Row "3:3" with column "B:B" becomes the single parameter
     * "selectCell=3;B".
     */
    private void rowsAndColumnsToParams(List<String> params, String column, String  row) {
        String[] columns = column.split(":");
        String[] rows = row.split(":");
        if (rows.length == 0 && columns.length == 0) {
            return;
        }
        if(rows.length > 1 && columns.length > 1 && !rows[0].isEmpty() && !columns[0].isEmpty()
                && (rows[0].equals(rows[1])) && columns[0].equals(columns[1])){
            params.add(String.format("selectCell=%s;%s", rows[0], columns[0]));
        }
        else {
            if (rows.length != 0) {
                addRowToParams(params, rows);
            }
            if (columns.length != 0) {
                addColumnToParams(params, columns);
            }
        }
    }

    /**
     * An empty first part adds nothing; "2" or "2:2" gives selectRow=2, and "2:5" gives
     * selectRow=2:5.
     */
    private void addRowToParams(List<String> params, String [] rows) {
        if (!rows[0].isEmpty()) {
            if (rows.length == 1 || (rows.length > 1 && rows[0].equals(rows[1]))) {
                params.add(String.format("selectRow=%s", rows[0]));
            } else {
                params.add(String.format("selectRow=%s:%s", rows[0], rows[1]));
            }
        }
    }

    private void addColumnToParams(List<String> params, String [] columns) {
        // An empty column with no colon adds no parameter. A range keeps its colon and is quoted
        // unless both ends parse as int: "2:5" gives selectColumn=2:5, while "A:C" gives
        // selectColumn="A:C".
        if (columns[0].isEmpty() && columns.length <= 1) {
            if (columns.length > 1) {
                if(isInteger(columns[0]) && isInteger(columns[1]))
                    params.add(String.format("selectColumn=%s:%s", columns[0], columns[1]));
                else
                    params.add(String.format("selectColumn=\"%s:%s\"",
                            StringUtil.screenQuotes(columns[0]), StringUtil.screenQuotes(columns[1])));
            }
        } else if (columns.length != 1 && !columns[0].equals(columns[1])) {
            // add colon in the parameter value for column in the range case
            if(isInteger(columns[0]) && isInteger(columns[1]))
                params.add(String.format("selectColumn=%s:%s", columns[0], columns[1]));
            else
                params.add(String.format("selectColumn=\"%s:%s\"",
                        StringUtil.screenQuotes(columns[0]), StringUtil.screenQuotes(columns[1])));
        } else {
            // A single value, or a range with equal ends, is kept bare when numeric and quoted
            // otherwise, for example selectColumn=3 or selectColumn="Total".
            if(isInteger(columns[0]))
                params.add(String.format("selectColumn=%s",columns[0]));
            else
                params.add(String.format("selectColumn=\"%s\"", StringUtil.screenQuotes(columns[0])));
        }
    }

    /**
     * An empty header is written as a literal pair of quotes so it stays visible as its own line;
     * the two callers in this class already drop blank lines before calling it.
     */
    @JsonIgnore
    private String getHeaderAnnotaionString(List<String> headers) {
        List<String> annoHeaders = new ArrayList<>();
        for (String header : headers) {
            if (header.isEmpty()) {
                annoHeaders.add("\"\"");
            } else {
                annoHeaders.add(header);
            }
        }
        return StringUtil.join("\n",annoHeaders);
    }

    /**
     * Uses Integer.parseInt as the test, so signed values such as "-3" pass, while an empty string
     * or a value outside int range returns false.
     */
    private boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
