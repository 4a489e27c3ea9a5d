/*
 * Holds the user-mode view of a data field annotation, with cardinality as a list of check
 * settings and each selector as a JsonSelector object. It is built from a DataField, or filled
 * from an ExpertJsonAnnotation through setNameAndBbox, which turns the expert name suffix back
 * into settings. getSettings flattens the settings into an id-to-value map and getStringForExpert
 * joins the selectors' expert strings; ExpertJsonAnnotation reads both when converting the other
 * way.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.webapp.json.JsonAnnotation;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonAnnotation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonTypeName("user_anno")
public class UserJsonAnnotation extends JsonAnnotation {
    @JsonProperty
    private List<JsonSettings> settings;
    @JsonProperty
    private List<JsonSelector> selectors;

    /**
     * Starts with empty lists, an empty name and a new Rectangle, so setNameAndBbox and the
     * getters work on an instance that no JSON has filled yet.
     */
    public UserJsonAnnotation() {
        super();
        selectors = new ArrayList<>();
        settings = new ArrayList<>();
        name = "";
        bbox = new Rectangle();
    }

    public UserJsonAnnotation(DataField dataField) {
        name = dataField.getName();
        bbox = dataField.getBbox();
        settings = new ArrayList<>();
        // Settings are added zeroOrOne first, then oneOrMany.
        addZeroOrOne(dataField.zeroOrOne());
        addOneOrMany(dataField.oneOrMore());
        selectors = new ArrayList<>();
        for (Selector selector : dataField.getSelectorList()) {
            JsonSelector jsonSelector = new JsonSelector(selector);
            selectors.add(jsonSelector);
        }
    }


    @JsonIgnore
    public Map<String, Object> getSettings() {
        // If two settings share an id, the later one in the list wins in the map.
        Map<String, Object> map = new HashMap<>();
        for (JsonSettings setting : settings) {
            map.put(setting.getId(), setting.getValue());
        }
        return map;
    }

    @JsonIgnore
    public String getStringForExpert() {
        StringBuilder joiner = new StringBuilder();
        boolean first = true;
        // Strings are joined one per line with no trailing newline; no selectors gives an empty
        // string.
        for (JsonSelector selector : selectors) {
            if (!first) {
                joiner.append("\n");
            }
            String expertString = selector.getExpertString();
            joiner.append(expertString);
            first = false;
        }
        return joiner.toString();
    }

    @JsonIgnore
    @Override
    public boolean isEmpty() {
        // Emptiness is judged by the selector list, not by any text as in the expert form.
        return selectors.isEmpty();
    }

    @JsonIgnore
    public void setNameAndBbox(ExpertJsonAnnotation parent) {
        name = parent.getName();
        String expertName = parent.getExpertName();
        // Only the final character counts: the expert name total+ adds oneOrMany true and no
        // zeroOrOne setting, while a name with no suffix adds both as false. name was already
        // stripped of the suffix by the parent's getName.
        if (!expertName.isEmpty() && "?+*".contains(String.valueOf(expertName.charAt(expertName.length() - 1)))) {
            switch (expertName.charAt(expertName.length() - 1)) {
                case '?':
                    addZeroOrOne(true);
                    break;
                case '+':
                    addOneOrMany(true);
                    break;
                case '*':
                    addZeroOrOne(true);
                    addOneOrMany(true);
                    break;
            }
        } else {
            addZeroOrOne(false);
            addOneOrMany(false);
        }
        bbox = parent.getBbox();
    }

    private void addZeroOrOne(boolean value) {
        settings.add(new JsonCheckSettings("zeroOrOne", "Zero results allowed", value).tooltip("Can match zero values"));
    }

    private void addOneOrMany(boolean value) {
        settings.add(new JsonCheckSettings("oneOrMany", "Multiple results allowed", value).tooltip("Can match more than one value"));
    }

}
