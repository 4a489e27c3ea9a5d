/*
 * Recognition outcome for one datafield: text, error type, rectangles found per page, and flags
 * for expert-only and image results. The default constructor describes a field with no selectors,
 * with errorType "empty". JsonTemplate.removeOnlyExpertDatafields reads the package-private
 * onlyExpertMode() to prune results.
 */
package com.talsarix.pdf2data.webapp.json;

import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Result {
    /**
     * Package-private so JsonAnnotation.setRecognizedBboxes can replace it; the outer index is the
     * 0-based page.
     */
    @JsonProperty
    List<List<Rectangle>> bboxes = new ArrayList<>();

    @JsonProperty
    private String errorType;
    @JsonProperty
    private String text;
    @JsonProperty
    private boolean onlyExpertMode;
    @JsonProperty
    private boolean image;

    public Result() {
        this.errorType = "empty";
        this.text = "There are no selectors for recognition.";
        this.onlyExpertMode = false;
        this.image = false;
    }

    public Result(String answer, String errorType) {
        this.errorType = errorType;
        this.text = answer;
        this.onlyExpertMode = false;
        this.image = false;
    }

    /**
     * The argument order is the reverse of the two-argument constructor: error type first, then
     * text.
     */
    public Result(String errorType, String exception, boolean onlyExpert) {
        this.errorType = errorType;
        this.text = exception;
        this.onlyExpertMode = onlyExpert;
        this.image = false;
    }

    @Override
    public String toString() {
        // Just the text, which is null if a constructor received null.
        return text;
    }

    public void onlyExpertMode(boolean onlyExpert) {
        onlyExpertMode = onlyExpert;
    }

    /**
     * Sets the image flag; it returns nothing despite its name.
     */
    public void isImage(boolean image) {
        this.image = image;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    boolean onlyExpertMode() {
        return this.onlyExpertMode;
    }
}
