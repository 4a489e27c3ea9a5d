/*
 * Number input setting registered as number. The three-argument constructor reuses the label as
 * the placeholder, which JsonPlaceholderSettings also copies into the tooltip.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("number")
class JsonNumberSettings extends JsonPlaceholderSettings {
    JsonNumberSettings() { super(); }
    JsonNumberSettings(String id, String label, String value) {
        super(id, label, value, label);
    }
    JsonNumberSettings(String id, String label, String value, String placeholder) {
        super(id, label, value, placeholder);
    }
}
