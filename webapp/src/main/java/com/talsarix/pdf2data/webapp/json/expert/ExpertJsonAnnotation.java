/*
 * Builds the expert-mode view of one data field annotation, where cardinality rides as a suffix on
 * the name and the selectors become newline-joined text in comment. It can be filled from a
 * DataField or converted from a UserJsonAnnotation, whose zeroOrOne and oneOrMany check settings
 * become the suffix. getName strips that suffix, while getFullName and getExpertName return it
 * unchanged; UserJsonAnnotation.setNameAndBbox reads both forms to rebuild its settings.
 */
package com.talsarix.pdf2data.webapp.json.expert;

import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.webapp.json.JsonAnnotation;
import com.talsarix.pdf2data.webapp.json.user.UserJsonAnnotation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Arrays;
import java.util.List;

@JsonTypeName("expert_anno")
public class ExpertJsonAnnotation extends JsonAnnotation {
    @JsonProperty
    private String comment;

    public ExpertJsonAnnotation() {
    }

    public ExpertJsonAnnotation(DataField df) {
        name = df.getName();
        Boolean zeroOrOne = df.zeroOrOne();
        Boolean oneOrMany = df.oneOrMore();
        // Both flags give '*', one flag gives '?' or '+', and neither leaves the name bare; for
        // example, a field named total that allows zero and many results becomes total*.
        if (zeroOrOne && oneOrMany)
            name += '*';
        else {
            if (zeroOrOne)
                name += '?';
            if (oneOrMany)
                name += '+';
        }
        bbox = df.getBbox();
        StringBuilder joiner = new StringBuilder();
        boolean first = true;
        // Each selector adds one line, with newlines only between lines; with no selectors comment
        // is an empty string, so isEmpty returns true.
        for (Selector selector : df.getSelectorList()) {
            String annotationString = selector.getAnnotationString();
            if (!first) {
                joiner.append("\n");
            }
            joiner.append(annotationString);
            first = false;
        }
        comment = joiner.toString();
    }

    public ExpertJsonAnnotation(UserJsonAnnotation annotation) {
        name = annotation.getName();
        // getSettings returns a map keyed by setting id, so these lookups rely on the zeroOrOne
        // and oneOrMany check settings that UserJsonAnnotation adds.
        Boolean zeroOrOne = (Boolean) annotation.getSettings().get("zeroOrOne");
        Boolean oneOrMany = (Boolean) annotation.getSettings().get("oneOrMany");
        if (zeroOrOne && oneOrMany)
            name += '*';
        else {
            if (zeroOrOne)
                name += '?';
            if (oneOrMany)
                name += '+';
        }
        bbox = annotation.getBbox();
        comment = annotation.getStringForExpert();
        result = annotation.getResult();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @JsonIgnore
    @Override
    public String getName() {
        if (name.isEmpty())
            return name;
        // Only the final character is removed, so total* gives total.
        if ("*?+".contains(String.valueOf(name.charAt(name.length() - 1))))
            return name.substring(0, name.length() - 1);
        return name;
    }

    @JsonIgnore
    public String getFullName() {
        return name;
    }

    @JsonIgnore
    @Override
    public boolean isEmpty() {
        return comment == null || comment.isEmpty();
    }

    @JsonIgnore
    public List<Double> getBorders() {
        // The order is left, bottom, right, top.
        return Arrays.asList(bbox.leftX, bbox.bottomY, bbox.rightX, bbox.topY);
    }

    /**
     * Merges name with comment with '\n' as delimiter
     */
    public void mergeNameAndComment() {
        if (name != null) {
            // The field is read directly, so the suffix stays: name total? and comment x give
            // comment total? then a newline then x.
            comment = name + "\n" + comment;
        }
    }

    @JsonIgnore
    public String getExpertName() {
        return name;
    }


}
