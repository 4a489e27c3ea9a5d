/*
 * Multi-line text setting registered as textArea. The three-argument constructor reuses the label
 * as the placeholder and, through JsonPlaceholderSettings, as the tooltip.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("textArea")
class JsonTextAreaSettings extends JsonPlaceholderSettings {
    JsonTextAreaSettings() { super(); }
    JsonTextAreaSettings(String id, String label, String value) {
        super(id, label, value, label);
    }
    JsonTextAreaSettings(String id, String label, String value, String placeholder) {
        super(id, label, value, placeholder);
    }
}
