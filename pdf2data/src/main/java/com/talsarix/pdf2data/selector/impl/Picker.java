/*
 * Regroups each page's content into characters, lines or paragraphs, or leaves it as it is, and
 * then keeps the groups between firstIndex and lastIndex. select handles all pages at once: it
 * regroups with the grouper classes or StructTransformer and applies the inherited range filter.
 * filter does the same for one list using StructTransformer, sorts the result by bounding box and
 * applies the inherited index filter. setGroupType sets groupType from text, and the labels in
 * typeToString feed getType and the annotation string.
 */
package com.talsarix.pdf2data.selector.impl;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.io.content.PageContent;
import com.talsarix.pdf2data.selector.base.RangeSelector;
import com.talsarix.pdf2data.selector.impl.group.LineGrouper;
import com.talsarix.pdf2data.selector.impl.group.ParagraphGrouper;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.RectComparator;
import com.talsarix.pdf2data.util.StringUtil;
import com.talsarix.pdf2data.util.StructTransformer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Selects groups of different types by its indexes.
 */
@JsonTypeName("pick")
public class Picker extends RangeSelector {

    /**
     * BUNCH is shown to users as "Character".
     */
    public enum GROUP_TYPE {SAME, BUNCH, LINE, PARAGRAPH}

    /**
     * Holds the user-facing label for each group type; getOptions returns the same labels in enum
     * order.
     */
    private final static Map<GROUP_TYPE, String> typeToString = new HashMap<>();

    @JacksonXmlProperty(isAttribute = true)
    private GROUP_TYPE groupType;

    static {
        typeToString.put(GROUP_TYPE.SAME, "Leave unchanged");
        typeToString.put(GROUP_TYPE.BUNCH, "Character");
        typeToString.put(GROUP_TYPE.LINE, "Line");
        typeToString.put(GROUP_TYPE.PARAGRAPH, "Paragraph");
    }

    /**
     * By default, picks the first group of the unchanged input.
     */
    public Picker() {
        this.firstIndex = 1;
        this.lastIndex = 1;
        this.groupType = GROUP_TYPE.SAME;
    }

    private Picker(int f, int l, String s) {

        this.firstIndex = f;
        this.lastIndex = l;
        setGroupType(s);
    }

    private void setGroupType(String s) {
        // Matching ignores case and uses the user-facing labels, so "Character" selects BUNCH. Any
        // other text, including "" and "Leave unchanged", gives SAME.
        switch (s.toUpperCase()) {
            case "LINE":        groupType = GROUP_TYPE.LINE; break;
            case "CHARACTER":   groupType = GROUP_TYPE.BUNCH; break;
            case "PARAGRAPH":   groupType = GROUP_TYPE.PARAGRAPH; break;
            default:            groupType = GROUP_TYPE.SAME; break;
        }
    }

    public static String[] getOptions()
    {
        // Returns the same labels as typeToString, in enum order; setGroupType maps them back to
        // group types.
        return new String[]{"Leave unchanged", "Character", "Line", "Paragraph"};
    }

    @JsonIgnore
    public String getType() {
        return typeToString.get(groupType);
    }

    /**
     * Works across all pages at once and needs no filtering context, so the newer path runs the
     * same selection.
     */
    @Override
    public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList, PageContent pageContent) {
        return select(groupList);
    }

    @Override
    public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList ) {

        List<List<TPIGroup>> prepareList;

        // Each case builds one list per page, so page positions stay aligned with the input.
        switch (groupType) {

            case PARAGRAPH: {
                List<List<TPIGroup>> list = new ArrayList<>();
                for (List<TPIGroup> tpiGroups : groupList) {
                    // A fresh grouper is created for every page.
                    List<TPIGroup> groups = new ParagraphGrouper().filter(tpiGroups);
                    list.add(groups);
                }
                prepareList = list;
                break;
            }

            case LINE: {
                List<List<TPIGroup>> list = new ArrayList<>();
                for (List<TPIGroup> tpiGroups : groupList) {
                    List<TPIGroup> groups = new LineGrouper().filter(tpiGroups);
                    list.add(groups);
                }
                prepareList = list;
                break;
            }

            case BUNCH: {
                List<List<TPIGroup>> list = new ArrayList<>();
                for (List<TPIGroup> tpiGroups : groupList) {
                    List<TPIGroup> groups = StructTransformer.toBunches(tpiGroups);
                    list.add(groups);
                }
                prepareList = list;
                break;
            }

            case SAME: {
                // SAME passes the caller's outer list straight to the range filter without copying
                // it.
                prepareList = groupList;
                break;
            }

            default: {
                return new ArrayList<>();
            }
        }

        return filterByRange(prepareList);
    }

    @Override
    public boolean needText() {
        // Requests text for every type that rebuilds groups; SAME works on the groups as given.
        return groupType != GROUP_TYPE.SAME;
    }

    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList) {

        List<TPIGroup> resultList;

        // This per-list path uses StructTransformer for lines and paragraphs, while select uses
        // LineGrouper and ParagraphGrouper, so a change to one path does not reach the other.
        switch (groupType) {

            case BUNCH: {
                resultList = StructTransformer.toBunches(groupList);
                break;
            }

            case LINE: {
                resultList = StructTransformer.toLines(groupList);
                break;
            }

            case PARAGRAPH: {
                resultList =  StructTransformer.toParagraphs(groupList);
                break;
            }

            case SAME: {
                resultList = groupList;
                break;
            }

            default:
                return new ArrayList<>();
        }

        // Sorting in place by bounding box fixes the order in which indexes are counted. For SAME,
        // this reorders the caller's own list.
        Collections.sort(resultList, new Comparator<TPIGroup>() {
            RectComparator rectComp = new RectComparator();
            @Override
            public int compare(TPIGroup o1, TPIGroup o2) {
                return rectComp.compare(o1.getBbox(), o2.getBbox());
            }
        });

        return filterByIndexes(resultList, firstIndex, lastIndex);
    }

    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> groupList) {
        return null;
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {

        // Checked before the separate zero checks, so a single index of 0 gets its own message.
        if (firstIndex == lastIndex && firstIndex == 0) {
            throw new TemplateRecognitionException("Picker: group number must be non-zero");
        }

        if (firstIndex == 0) {
            throw new TemplateRecognitionException("Picker: the first range index must be non-zero");
        }

        if (lastIndex == 0) {
            throw new TemplateRecognitionException("Picker: the second range index must be non-zero");
        }
    }

    @Override
    public String getHumanReadableName() {
        return "Picker";
    }

    @Override
    public String getHumanReadableValue() {

        List<String> params = new ArrayList<>();

        // A type line is added only for the types that regroup the content.
        if (this.groupType != GROUP_TYPE.SAME) {
            switch (groupType) {
                case BUNCH:         params.add("Type: characters"); break;
                case LINE:          params.add("Type: lines"); break;
                case PARAGRAPH:     params.add("Type: paragraphs"); break;
                default:            break;
            }
        }


        if (this.firstIndex == this.lastIndex) {
            params.add(MessageFormat.format("Number of group: {0}", firstIndex));
        } else {
            params.add(MessageFormat.format("First group: {0}, last group: {1}", firstIndex, lastIndex));
        }
        return StringUtil.join("\n", params);
    }

    @Override
    public String getAnnotationString() {

        // Example: groupType LINE with indexes 2 and 4 gives "pick: type=Line, 2:4", while SAME
        // omits the type, as in "pick: 3".
        if (groupType == GROUP_TYPE.SAME) {
            if (firstIndex == lastIndex) {
                return MessageFormat.format("pick: {0}", firstIndex);
            } else {
                return MessageFormat.format("pick: {0}:{1}", firstIndex, lastIndex);
            }
        } else {
            if (firstIndex == lastIndex) {
                return MessageFormat.format("pick: type={0}, {1}", typeToString.get(groupType), firstIndex);
            } else {
                return MessageFormat.format("pick: type={0}, {1}:{2}", typeToString.get(groupType), firstIndex, lastIndex);
            }
        }
    }

    public static class Builder {

        /**
         * The defaults match the no-argument constructor; setGroupType maps the empty type to
         * SAME.
         */
        int first = 1;
        int last = 1;
        String type = "";

        public Builder() {
        }

        public Builder first(int f) {
            this.first = f;
            return this;
        }

        public Builder last(int l) {
            this.last = l;
            return this;
        }

        public Builder type(String t) {
            this.type = t;
            return this;
        }

        public Picker build() {
            return new Picker(first, last, type);
        }
    }
}
