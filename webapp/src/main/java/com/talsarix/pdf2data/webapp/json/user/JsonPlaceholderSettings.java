/*
 * Base for text-like settings that adds a placeholder string, left empty by the no-argument
 * constructor Jackson uses. It has no type name of its own, so only its registered subclasses
 * appear in JSON.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.fasterxml.jackson.annotation.JsonProperty;

class JsonPlaceholderSettings extends JsonSettings{
    @JsonProperty
    String placeholder = "";

    JsonPlaceholderSettings() {
        super();
    }

    JsonPlaceholderSettings(String id, String label, String value, String placeholder) {
        super(id, label, value);
        this.placeholder = placeholder;
        // By default tooltip is the same with placeholder
        this.tooltip = placeholder;
    }
}
