/*
 * Builds PdfRenderer objects for a document and an optional template. Every public method ends in
 * createInstance, so each call returns a new PdfBoxRenderer and nothing is cached or shared here.
 */
package com.talsarix.pdf2data.rendering;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.rendering.impl.PdfBoxRenderer;
import com.talsarix.pdf2data.template.Template;

import java.io.IOException;

public final class PdfRendererFactory {

    private PdfRendererFactory() {
    }

    public static PdfRenderer createRenderer(DocumentSource source, Template template, float scale) throws IOException {
        return createInstance(source, template, scale);
    }

    /**
     * A renderer of every page for the caller alone, who closes it.
     */
    public static PdfRenderer createNonSharedRenderer(DocumentSource source, float scale) throws IOException {
        // Uses the same path as createRenderer, with no template.
        return createRenderer(source, null, scale);
    }

    private static PdfRenderer createInstance(DocumentSource source, Template template, float scale) throws IOException {
        // This is the only place the concrete renderer class is named.
        return new PdfBoxRenderer(source, template, scale);
    }

}
