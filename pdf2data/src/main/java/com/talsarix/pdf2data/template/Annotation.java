/*
 * Holds one annotated region of a template PDF: its rectangle, page, document source and the text
 * extractor, border extractor and renderer that work on it. Instances are made only through the
 * nested Builder, whose fields the private constructors copy. Building with annotation text also
 * splits that text into a name (first line) and a list of selector strings (later non-empty
 * lines). Building without text leaves the name and selector list null, so the name comes only
 * from setName.
 */
package com.talsarix.pdf2data.template;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.PortUtil;

import java.util.ArrayList;
import java.util.List;

public class Annotation {
    private String name;
    private Rectangle rect;
    private int page;
    private DocumentSource source;
    private TPIExtractor tpiExtractor;
    private BorderExtractor borderExtractor;
    private PdfRenderer pdfRenderer;
    private List<String> selectorList;

    /**
     * Copies the builder's settings only; name and selectorList remain null.
     */
    private Annotation(Builder builder) {
        this.page = builder.page;
        this.tpiExtractor = builder.tpiExtractor;
        this.borderExtractor = builder.borderExtractor;
        this.pdfRenderer = builder.pdfRenderer;
        this.rect = builder.rect;
        this.source = builder.source;
    }

    /**
     * Copies the builder's settings like the text-free constructor, then fills name and
     * selectorList from the annotation text.
     */
    private Annotation(Builder builder, String annotationText) {
        this.page = builder.page;
        this.tpiExtractor = builder.tpiExtractor;
        this.borderExtractor = builder.borderExtractor;
        this.pdfRenderer = builder.pdfRenderer;
        this.rect = builder.rect;
        this.source = builder.source;

        getSelectorList(annotationText);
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

    /**
     * Requires an instance built with annotation text, since only that path creates selectorList.
     */
    public boolean isEmpty() {
        return selectorList.isEmpty();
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

    public DocumentSource getSource() {
        return source;
    }

    public void setName(String name) {
        this.name = name;
    }


    public PdfRenderer getPdfRenderer(){
        return pdfRenderer;
    }

    /**
     * Fills fields instead of returning a list. For example, if getLines yields ["Total", "",
     * "regex"], name becomes "Total" and selectorList becomes ["regex"]; the blank line is
     * dropped.
     */
    private void getSelectorList(String textOfAnnotation) {
        List<String> lines = PortUtil.getLines(textOfAnnotation);
        // No lines at all gives an empty name and, below, an empty selector list.
        this.name = !lines.isEmpty() ? lines.get(0) : "";

        selectorList = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++)
            if (!lines.get(i).isEmpty())
                selectorList.add(lines.get(i));
    }

    /**
     * Collects settings through chained calls that each return this; build reads its
     * package-private fields directly, and any field never set stays 0 or null.
     */
    public static class Builder {
        int page;
        TPIExtractor tpiExtractor;
        BorderExtractor borderExtractor;
        PdfRenderer pdfRenderer;
        Rectangle rect;
        DocumentSource source;

        public Builder rect(Rectangle rect) {
            this.rect = rect;
            return this;
        }
        /**
         * Uses the first four values in list order as the Rectangle constructor arguments, so the
         * list needs at least four entries or get throws IndexOutOfBoundsException.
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

        public Builder source(DocumentSource source) {
            this.source = source;
            return this;
        }

        /**
         * Produces an annotation whose name and selectors come from the given text.
         */
        public Annotation build(String annotationText) {
            return new Annotation(this, annotationText);
        }

        /**
         * Produces an annotation with no name or selectors set.
         */
        public Annotation build() {
            return new Annotation(this);
        }
    }
}
