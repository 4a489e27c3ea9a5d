/*
 * Marks the user flavour of JsonTemplate for Jackson under the type name user. getInstance parses
 * a JSON string with a new ObjectMapper and throws IOException when the text cannot be read into
 * this class.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.talsarix.pdf2data.webapp.json.JsonTemplate;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

@JsonTypeName("user")
public class UserJsonTemplate extends JsonTemplate {
    public UserJsonTemplate() {
        super();
    }

    public UserJsonTemplate(int pageCount) {
        super(pageCount);
    }

    @JsonIgnore
    public static UserJsonTemplate getInstance(String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(json, UserJsonTemplate.class);
    }
}
