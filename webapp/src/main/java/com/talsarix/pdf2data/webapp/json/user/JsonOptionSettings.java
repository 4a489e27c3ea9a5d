/*
 * Choice setting registered as option that serialises its list of allowed choices beside the
 * shared fields; the selected value is kept as an untyped Object.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonTypeName("option")
class JsonOptionSettings extends JsonSettings {
    @JsonProperty
    private List<String> options;
    JsonOptionSettings() {
        super();
        options = new ArrayList<>();
    }
    JsonOptionSettings(String id, String label, String[] option, Object value) {
        super(id, label,  value);
        // Arrays.asList gives a fixed-size list backed by the passed array.
        options = Arrays.asList(option);
    }
}
