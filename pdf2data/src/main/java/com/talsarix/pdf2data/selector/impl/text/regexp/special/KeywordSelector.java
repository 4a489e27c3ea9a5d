/*
 * Contract for a selector that names a keyword and supplies the candidate regular expressions
 * matching its kind of value.
 */
package com.talsarix.pdf2data.selector.impl.text.regexp.special;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public interface KeywordSelector {
    String getKeyword();

    @JsonIgnore
    List<String> getPatterns();
}
