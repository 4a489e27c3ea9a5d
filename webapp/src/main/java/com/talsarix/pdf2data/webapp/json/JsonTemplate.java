/*
 * Holds datafields as a list of per-page lists of JsonAnnotation, where the outer index is the
 * 0-based page. Jackson tags the template as "expert" or "user". addAnnotation needs the page list
 * to exist already, so templates meant to be filled are built with the page-count constructor.
 * Other methods look up fields by name, flatten the pages, and merge another template's fields,
 * optionally skipping names already on the same page. It can also drop empty unnamed or
 * expert-only fields, and toString renders itself as pretty JSON.
 */
package com.talsarix.pdf2data.webapp.json;

import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.talsarix.pdf2data.webapp.json.user.UserJsonTemplate;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ExpertJsonTemplate.class, name = "expert"),
        @JsonSubTypes.Type(value = UserJsonTemplate.class, name = "user")
})
public class JsonTemplate {
    @JsonProperty("datafields")
    private List<List<JsonAnnotation>> datafields = new ArrayList<>();

    // No pages at all; used when Jackson fills datafields from JSON.
    public JsonTemplate() {
    }

    // Creates n empty page lists, so addAnnotation accepts pages 0 to n - 1.
    public JsonTemplate(int n) {
        for (int i = 0; i < n; i++) {
            datafields.add(new ArrayList<>());
        }
    }

    // Returns the first match, in page order then list order, or null if none; every annotation
    // name must be non-null, since equals is called on it.
    public JsonAnnotation getAnnotation(String name) {
        for (List<JsonAnnotation> annotationList : datafields) {
            for (JsonAnnotation annotation : annotationList) {
                if (annotation.getName().equals(name))
                    return annotation;
            }
        }
        return null;
    }

    @JsonIgnore
    public List<JsonAnnotation> getFlattenDatafields() {
        List<JsonAnnotation> annotations = new ArrayList<>();
        for (List<JsonAnnotation> datafield : datafields) {
            annotations.addAll(datafield);
        }

        return annotations;
    }

    // Moves the other template's annotations page by page as the same objects; this template needs
    // at least as many pages as the source.
    public void addDatafields(JsonTemplate template) {
        if (template == null)
            return;

        for (int i = 0; i < template.getDatafields().size(); i++) {
            for (JsonAnnotation annotation : template.getDatafields().get(i)) {
                addAnnotation(i, annotation);
            }
        }
    }

    // The names are taken from this template's page before adding and are not updated while
    // adding. If page 0 holds "a" and the incoming page 0 holds "a", "b", "b", both "b"s are
    // added.
    public void addDatafields(JsonTemplate template, boolean uniqueOnly) {
        if (template == null)
            return;

        if (!uniqueOnly) {
            addDatafields(template);
        } else {
            for (int i = 0; i < template.getDatafields().size(); i++) {
                List<String> names = new ArrayList<>();
                for (JsonAnnotation jsonAnnotation : datafields.get(i)) {
                    String name = jsonAnnotation.getName();
                    names.add(name);
                }

                for (JsonAnnotation annotation : template.getDatafields().get(i)) {
                    if (!names.contains(annotation.getName())) {
                        addAnnotation(i, annotation);
                    }
                }
            }
        }
    }

    @JsonIgnore
    public int getNumberOfPages() {
        return datafields.size();
    }

    public List<List<JsonAnnotation>> getDatafields() {
        return this.datafields;
    }

    public void addAnnotation(int page, JsonAnnotation annotation) {
        this.datafields.get(page).add(annotation);
    }

    // Drops only annotations with an empty name and isEmpty() true; collecting first and removing
    // afterwards avoids modifying the list while iterating it.
    public void removeEmptyUnnamedDatafields() {
        for (List<JsonAnnotation> annotations : datafields) {
            List<JsonAnnotation> toRemove = new ArrayList<>();
            for (JsonAnnotation annotation : annotations) {
                if (annotation.getName().isEmpty() && annotation.isEmpty())
                    toRemove.add(annotation);
            }

            annotations.removeAll(toRemove);
        }
    }

    // Iterator.remove deletes during the loop; the result is true only when no expert-only
    // annotation was found.
    public boolean removeOnlyExpertDatafields() {
        boolean isOnlyUserMode = true;
        for (List<JsonAnnotation> annotations : datafields) {
            for (Iterator<JsonAnnotation> iterator = annotations.iterator(); iterator.hasNext(); ) {
                JsonAnnotation annotation = iterator.next();
                if (annotation.getResult().onlyExpertMode()) {
                    isOnlyUserMode = false;
                    iterator.remove();
                }
            }
        }

        return isOnlyUserMode;
    }

    @JsonIgnore
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return "";
    }

    @JsonIgnore
    public boolean isEmpty() {
        for (List<JsonAnnotation> datafield : datafields) {
            if (!datafield.isEmpty())
                return false;
        }

        return true;
    }
}
