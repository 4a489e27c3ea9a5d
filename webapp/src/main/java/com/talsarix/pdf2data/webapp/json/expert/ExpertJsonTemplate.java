/*
 * Marks the expert flavour of JsonTemplate for Jackson under the type name expert. getInstance
 * parses a JSON string with a new ObjectMapper and throws IOException when the text cannot be read
 * into this class.
 */
package com.talsarix.pdf2data.webapp.json.expert;

import com.talsarix.pdf2data.webapp.json.JsonTemplate;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

@JsonTypeName("expert")
public class ExpertJsonTemplate extends JsonTemplate {
    public ExpertJsonTemplate() {
        super();
    }

    public ExpertJsonTemplate(int pageCount) {
        super(pageCount);
    }

    @JsonIgnore
    public static ExpertJsonTemplate getInstance(String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(json, ExpertJsonTemplate.class);
    }
}
