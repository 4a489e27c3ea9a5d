package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.impl.itext7.IText7PageProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Page data of the document being processed, shared by the extractors. init builds the shared
 * instance, replacing the one before.
 */
public abstract class PageProperties {

    private static PageProperties instance;

    /**
     * One entry per page, by zero-based index; null where the page has no crop box of its own.
     */
    protected List<Rectangle> cropboxes;

    public static void init(DocumentSource source, Template template) throws IOException {
        instance = new IText7PageProperties(source, template);
    }

    /**
     * Null until init has been called.
     */
    public static PageProperties getInstance() {
        return instance;
    }

    protected void init(int numberOfPages) {
        cropboxes = new ArrayList<>(Collections.nCopies(numberOfPages, null));
    }

    public Rectangle getCropbox(int pageIndex) {
        return cropboxes.get(pageIndex);
    }
}
