package com.talsarix.pdf2data.rendering;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ImageUtil;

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
     * The image of the page with the given zero-based index; null for a page that was not
     * rendered.
     */
    public ImageWrapper getImage(int pageIndex) {
        return images.get(pageIndex);
    }

    /**
     * The part of the page image under the area, which is given in PDF units; null when the page
     * was not rendered or the area lies outside it.
     */
    public ImageWrapper getImage(int pageIndex, Rectangle area) {
        return ImageUtil.crop(images.get(pageIndex), area, scale);
    }

    public int size() {
        return images.size();
    }

    /**
     * Drops the rendered images.
     */
    public void clear() {
        images.clear();
    }

    /**
     * Releases the rendered images; the renderer holds nothing else.
     */
    public void close() {
        clear();
    }

    /**
     * The pages are rendered when the renderer is built and kept until clear or close, so there
     * is nothing to switch here.
     */
    public void setCacheMode(boolean cacheMode) {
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
