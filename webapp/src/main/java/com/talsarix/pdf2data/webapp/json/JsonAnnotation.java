/*
 * Abstract base for one datafield in JSON, holding its name, bounding box and recognition Result.
 * The type-name annotations make Jackson tag each instance as "expert_anno" or "user_anno", so a
 * list of JsonAnnotation reads back into the right subclasses. setRecognizedBboxes fills the
 * Result with per-page rectangles from recognized groups.
 */
package com.talsarix.pdf2data.webapp.json;

import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonAnnotation;
import com.talsarix.pdf2data.webapp.json.user.UserJsonAnnotation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ExpertJsonAnnotation.class, name = "expert_anno"),
        @JsonSubTypes.Type(value = UserJsonAnnotation.class, name = "user_anno")
})


public abstract class JsonAnnotation {
    @JsonProperty
    protected String name;

    @JsonProperty
    protected Rectangle bbox;

    @JsonProperty
    protected Result result;

    // Every new annotation starts with the default Result, whose errorType is "empty", until
    // recognition replaces it.
    public JsonAnnotation() {
        result = new Result();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Rectangle getBbox() {
        return this.bbox;
    }

    public void setBbox(Rectangle coords) {
        this.bbox = coords;
    }

    public void setBbox(double x1, double y1, double x2, double y2) {
        bbox = new Rectangle(x1, y1, x2, y2);
    }

    @JsonIgnore
    public void setResult(String answer) {
        // The error type here is an empty string, unlike the "empty" that the default Result
        // carries.
        result = new Result(answer, "");
    }

    @JsonIgnore
    public void setResult(String answer, String errorMessage) {
        result = new Result(answer, errorMessage);
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    // Replaces result.bboxes with one list per entry of groups and files each rectangle by its own
    // 1-based page, not by the outer index i. Tables add one rectangle per page from their map.
    // With three page lists and a table on pages 2 and 3, rectangles go to bboxes[1] and
    // bboxes[2]. Any page greater than groups.size() throws IndexOutOfBoundsException.
    public void setRecognizedBboxes(List<List<TPIGroup>> groups) {
        result.bboxes = new ArrayList<>();

        for (List<TPIGroup> x : groups) {
            result.bboxes.add(new ArrayList<>());
        }

        for (int i = 0; i < groups.size(); i++) {
            List<TPIGroup> groupList = groups.get(i);
            for (TPIGroup group : groupList) {
                if (group instanceof TPITable) {
                    for (Map.Entry<Integer, Rectangle> entry : ((TPITable) group).getBboxes().entrySet()) {
                        result.bboxes.get(entry.getKey() - 1).add(entry.getValue());
                    }
                } else {
                    result.bboxes.get(group.getPage() - 1).add(group.getBbox());
                }
            }
        }

    }

    // JsonTemplate.removeEmptyUnnamedDatafields pairs this with an empty name to decide what to
    // drop.
    @JsonIgnore
    public abstract boolean isEmpty();
}
