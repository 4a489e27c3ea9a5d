/*
 * Carries one template annotation: its rectangle, page, text extractor, border extractor and
 * renderer, all set through the Builder. When built from text, the first line of that text becomes
 * the name and each later non-empty line becomes a selector string. Template.addDatafield reads
 * the name, rectangle and selector lines from it. Building without text leaves the name and
 * selectorList null.
 */
package com.talsarix.pdf2data.template;

import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.PortUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a single PDF Annotation.
 */
public class Annotation {

    ///////////////////////////////////////////////////////////////////////////
    // Private fields
    ///////////////////////////////////////////////////////////////////////////

    private String name;

    private Rectangle rect;

    private int page;

    private TPIExtractor tpiExtractor;

    private BorderExtractor borderExtractor;

    private PdfRenderer pdfRenderer;

    /**
     * Null when built without text. isEmpty treats null and empty alike.
     */
    private List<String> selectorList;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    private Annotation(Builder builder) {
        // The text-less path: name and selectorList are left null, so getSelectorList returns
        // null.
        page = builder.page;
        tpiExtractor = builder.tpiExtractor;
        borderExtractor = builder.borderExtractor;
        pdfRenderer = builder.pdfRenderer;
        rect = builder.rect;
    }

    private Annotation(Builder builder, String annotationText) {

        page = builder.page;
        tpiExtractor = builder.tpiExtractor;
        borderExtractor = builder.borderExtractor;
        pdfRenderer = builder.pdfRenderer;
        rect = builder.rect;
        // Despite its name, this call parses the text and fills both name and selectorList.
        getSelectorList(annotationText);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public PdfRenderer getPdfRenderer() {
        return pdfRenderer;
    }

    public String getName() {
        return name;
    }

    public Rectangle getRect() {
        return rect;
    }

    public List<String> getSelectorList() {
        return selectorList;
    }

    public boolean isEmpty() {
        return selectorList == null || selectorList.isEmpty();
    }

    public TPIExtractor getTextExtractor() {
        return tpiExtractor;
    }

    public int getPage() {
        return page;
    }

    public BorderExtractor getBorderExtractor() {
        return borderExtractor;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////

    private void getSelectorList(String textOfAnnotation) {

        // If the split yields no lines, the name becomes an empty string and the selector list
        // stays empty. The name keeps any multiplier suffix, which Template strips later.
        List<String> lines = PortUtil.getLines(textOfAnnotation);
        name = !lines.isEmpty() ? lines.get(0) : "";

        selectorList = new ArrayList<>();
        // Starts at 1 to skip the name line. Only zero-length lines are dropped, so lines of
        // spaces are kept. DataField.parseSelectors skips empty strings and trims the rest.
        for (int i = 1; i < lines.size(); i++) {
            if (!lines.get(i).isEmpty()) {
                selectorList.add(lines.get(i));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Builder
    ///////////////////////////////////////////////////////////////////////////

    public static class Builder {

        /**
         * Package-private and unset by default: null references and page 0.
         */
        Rectangle rect;
        int page;
        TPIExtractor tpiExtractor;
        BorderExtractor borderExtractor;
        PdfRenderer pdfRenderer;

        public Builder rect(Rectangle rect) {
            this.rect = rect;
            return this;
        }

        /**
         * Takes the first four values in list order for the Rectangle constructor. A shorter list
         * throws IndexOutOfBoundsException, and extra values are ignored.
         */
        public Builder rect(List<Double> borders) {
            this.rect = new Rectangle(borders.get(0), borders.get(1), borders.get(2), borders.get(3));
            return this;
        }

        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public Builder textExtractor(TPIExtractor extractor) {
            this.tpiExtractor = extractor;
            return this;
        }

        public Builder borderExtractor(BorderExtractor extractor) {
            this.borderExtractor = extractor;
            return this;
        }

        public Builder pdfRenderer(PdfRenderer renderer) {
            this.pdfRenderer = renderer;
            return this;
        }

        public Annotation build(String annotationText) {
            return new Annotation(this, annotationText);
        }

        public Annotation build() {
            return new Annotation(this);
        }
    }

}
