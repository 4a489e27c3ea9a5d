/*
 * Range input setting registered as range, with its value kept as a String; the three-argument
 * constructor uses the label as both placeholder and tooltip.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("range")
class JsonRangeSettings extends JsonPlaceholderSettings {
    JsonRangeSettings() { super(); }
    JsonRangeSettings(String id, String label, String value) {
        super(id, label, value, label);
    }
    JsonRangeSettings(String id, String label, String value, String placeholder) {
        super(id, label, value, placeholder);
    }
}
