/*
 * Radio-button setting registered as radio, holding a Boolean value like JsonCheckSettings but
 * under its own type name.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("radio")
class JsonRadioSettings extends JsonSettings {
    JsonRadioSettings() { super(); }
    JsonRadioSettings(String id, String label, Boolean value) {
        super(id,label,value);
    }
}
