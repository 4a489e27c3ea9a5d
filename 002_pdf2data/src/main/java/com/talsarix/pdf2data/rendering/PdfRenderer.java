package com.talsarix.pdf2data.rendering;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.template.Template;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the rendered page images, indexed by zero-based page, together with the scale they were
 * drawn at.
 */
public abstract class PdfRenderer {

    protected List<ImageWrapper> images;

    protected float scale;

    protected PdfRenderer(float scale) {
        this.scale = scale;
        images = new ArrayList<>();
    }

    public List<ImageWrapper> getImages() {
        return images;
    }

    /**
     * Removes lines from pageLines in place. A null image for the page leaves the lines untouched,
     * and an index past the list throws IndexOutOfBoundsException.
     */
    public void removeInvisibleLines(PageTableBorders pageLines, int pageIndex) {
        if (images.get(pageIndex) != null) {
            VisibleLinesExtractor.removeInvisibleLines(pageLines, images.get(pageIndex), scale);
        }
    }

    public float getScale() {
        return scale;
    }

    public static class Builder {

        /**
         * The default of 1 draws one pixel per PDF unit. The int is widened to float when handed
         * to the factory.
         */
        int scale = 1;

        public Builder setScale(int scale) {
            this.scale = scale;
            return this;
        }

        public PdfRenderer build(String fileName) throws IOException {
            return PdfRendererFactory.createRenderer(new DocumentSource(fileName), null, scale);
        }

        public PdfRenderer build(DocumentSource source) throws IOException {
            return build(source, null);
        }

        public PdfRenderer build(DocumentSource source, Template template) throws IOException {
            return PdfRendererFactory.createRenderer(source, template, scale);
        }

    }

}
