/*
 * Jackson-serializable holder that wraps each Selector in a JsonSelector and exposes the list as
 * the "selectors" property.
 */
package com.talsarix.pdf2data.webapp.servlet.template;

import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.webapp.json.user.JsonSelector;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

class Selectors {
    @JsonProperty
    List<JsonSelector> selectors;

    Selectors() {
        selectors = new ArrayList<>();
    }

    void add(final Selector selector) {
        selectors.add(new JsonSelector(selector));
    }
}
