/*
 * Describes one setting control of an annotation as JSON: an id, label, value, tooltip and a list
 * of property flags. Jackson picks the concrete subclass from a type name written as an external
 * property, using the seven names listed below. Constructors start with an empty tooltip and an
 * empty property list. tooltip, required, hidden and hiding return this, so they can be chained
 * straight after construction, as UserJsonAnnotation does with tooltip.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Class is polymorphic, so type property is needed
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type")
@JsonSubTypes({
        // These names repeat the JsonTypeName on each subclass; the type property in the JSON
        // selects the class to build.
        @JsonSubTypes.Type(value = JsonOptionSettings.class, name = "option"),
        @JsonSubTypes.Type(value = JsonCheckSettings.class, name = "check"),
        @JsonSubTypes.Type(value = JsonRadioSettings.class, name = "radio"),
        @JsonSubTypes.Type(value = JsonTextSettings.class,  name = "text"),
        @JsonSubTypes.Type(value = JsonTextAreaSettings.class, name = "textArea"),
        @JsonSubTypes.Type(value = JsonNumberSettings.class, name = "number"),
        @JsonSubTypes.Type(value = JsonRangeSettings.class, name = "range")
})
class JsonSettings {
    @JsonProperty
    String id;
    @JsonProperty
    String label;
    @JsonProperty
    Object value;
    @JsonProperty
    String tooltip;
    @JsonProperty
    List<String> properties;

    // Jackson uses this constructor; value stays null until the JSON supplies one.
    JsonSettings() {
        this.id = "";
        this.label = "";
        this.tooltip = "";
        this.value = null;
        this.properties = new ArrayList<>();
    }

    JsonSettings(String id, String label, Object value) {
        this.id = id;
        this.label = label;
        this.value = value;
        this.tooltip = "";
        this.properties = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public JsonSettings tooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    void addProperty(String property) {
        properties.add(property);
    }

    // Flags are appended with no duplicate check, so calling required twice stores it twice.
    JsonSettings required() {
        properties.add("required");
        return this;
    }

    JsonSettings hidden() {
        properties.add("hidden");
        return this;
    }

    JsonSettings hiding() {
        properties.add("hiding");
        return this;
    }
}
