/*
 * Builds only the extractors and renderers that a template's data fields need, then serves text,
 * spaces and border data for one page at a time. The constructor marks the template fitted,
 * rotates the source and initialises PageProperties before it creates anything, so construction
 * must come before any page query. getInfo(page) overwrites the shared nonSpaces, spaces and
 * borders fields and returns this, so the getters reflect only the last page requested. Renderers
 * are built on annotation-free DocumentSource copies and are released by close, which also runs if
 * construction fails partway.
 */
package com.talsarix.pdf2data.io.content;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.pdf.PdfPreprocessor;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.rendering.PdfRendererFactory;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.BarcodeSelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.tagging.MCIDTable;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.BarcodeUtil;
import com.talsarix.pdf2data.util.PageProperties;
import com.talsarix.pdf2data.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageContent implements AutoCloseable{

    private List<TPIGroup> spaces;
    private List<TPIGroup> nonSpaces;
    private PageTableBorders borders;
    private List<List<TPIGroup>> images;
    private List<MCIDTable> mcidTables;
    private TPIExtractor textExtractor;
    private BorderExtractor borderExtractor;
    private ImageExtractor imageExtractor;
    private PdfRenderer pdfRenderer;
    private PdfRenderer barcodeRenderer;
    /**
     * Page count comes from the text extractor if one exists, otherwise from the number of
     * per-page image lists; it stays 0 when neither extractor was created.
     */
    int pages;

    /**
     * Creates only the extractors and renderers that are required by the
     * Data Field types (selectors) presented in template.
     */
    public PageContent(DocumentSource source, Template template) throws IOException, InterruptedException {
        template.isFitted(true);
        PdfLibFactory pdfLibFactory = PdfLibFactory.getInstance();
        PdfPreprocessor pdfPreprocessor = pdfLibFactory.getPdfPreprocessor();
        // Rotation happens before any extractor or renderer is created from the source, so all of
        // them are built from the rotated document.
        pdfPreprocessor.rotate(source);
        
        PageProperties.init(source, template);

        List<DataField> dataFields = template.getDataFieldList();
        // The first pass picks extractors. Image fields need the image extractor, and they need
        // the text extractor only when they also have a relative boundary selector. Every other
        // field needs the text extractor. Each extractor is created at most once.
        for (int i = 0; i < dataFields.size(); i++) {
            DataField df = dataFields.get(i);
            if (df.isImageDataField()) {
                if (imageExtractor == null) {
                    imageExtractor = pdfLibFactory.getImageExtractor(source, template);
                }
                if (df.hasRelativeBoundarySelector() && textExtractor == null) {
                    textExtractor = pdfLibFactory.getTPIExtractor(source, template);
                }
            } else if (textExtractor == null) {
                textExtractor = pdfLibFactory.getTPIExtractor(source, template);
            }
        }
        try {
        for (DataField df : dataFields) {
            for (Selector selector : df.getSelectorList()) {
                // A selector that needs no rendering matters here only if it is a barcode
                // selector, which gets its own renderer at BarcodeUtil.SCALE.
                if (!selector.needRendering()) {
                    if (selector instanceof BarcodeSelector) {
                        if (barcodeRenderer == null) {
                            // Annotations are removed from a new DocumentSource built from source,
                            // not from source itself, which the extractors keep using.
                            DocumentSource src = new DocumentSource(source);
                            PdfLibFactory.getInstance().getPdfPreprocessor().removeAnnotations(src);
                            barcodeRenderer = PdfRendererFactory.createNonSharedRenderer(src, BarcodeUtil.SCALE);
                        }
                    }
                    continue;
                }
                // The first selector that needs rendering triggers tagged-table and border
                // extraction; later selectors reuse the results.
                if (mcidTables == null) {
                    mcidTables = pdfLibFactory.getTaggedTableExtractor().extractMCIDTables(source);
                }
                if (borderExtractor == null) {
                    borderExtractor = pdfLibFactory.getBorderExtractor(source, template);
                }
                // Only the first TableSelector creates the scale-1 renderer; other rendering
                // selectors stop after the shared extractors.
                if (!(selector instanceof TableSelector) || pdfRenderer != null) {
                    continue;
                }
                DocumentSource src = new DocumentSource(source);
                PdfLibFactory.getInstance().getPdfPreprocessor().removeAnnotations(src);
                pdfRenderer = PdfRendererFactory.createNonSharedRenderer(src, 1);
            }
        }
        } catch (Exception e) {
            // Renderers opened before the failure are closed, and a close failure is attached as
            // suppressed, so the original exception is the one rethrown.
            try {
                close();
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }

        if (textExtractor != null) {
            pages = textExtractor.getPageCount();
        } else if (imageExtractor != null) {
            pages = imageExtractor.getImages().size();
        }
    }

    @Override
    public void close() throws IOException {
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        if (barcodeRenderer != null) {
            barcodeRenderer.close();
        }
    }

    /**
     * Retrieves the text and border elements (lines and rectangles) of the
     * given page from the corresponding extractors.
     */
    public PageContent getInfo(int page) throws IOException, InterruptedException {
        // The text extractor receives page as given, while the border extractor receives page - 1;
        // for example, page 3 reads border entry 2. Without a text extractor both lists become
        // empty rather than null, and borders is null without a border extractor.
        if (textExtractor != null) {
            Pair<List<TPIGroup>, List<TPIGroup>> allTextInfo = textExtractor.getAllTPIBunches(page);
            nonSpaces = allTextInfo.getKey();
            spaces = allTextInfo.getValue();
        } else {
            nonSpaces = new ArrayList<>();
            spaces = new ArrayList<>();
        }
        borders = (borderExtractor != null) ? borderExtractor.getAllBorders(page - 1) : null;
        return this;
    }

    public int getPageCount() {
        return pages;
    }

    /**
     * Requires a border extractor, which is created only when some selector needs rendering.
     */
    public List<PageTableBorders> getAllBorders() throws IOException {
        return borderExtractor.getAllBorders();
    }

    public List<TPIGroup> getNonSpaces() {
        return nonSpaces;
    }

    public List<List<TPIGroup>> getImages() {
        // The extractor's list is fetched on the first call only; a list already set through
        // setImages is never replaced here.
        if (images == null && imageExtractor != null) {
            images = imageExtractor.getImages();
        }
        return images;
    }

    public void setImages(List<List<TPIGroup>> images) {
        this.images = images;
    }

    public List<TPIGroup> getSpaces() {
        return spaces;
    }

    public PageTableBorders getBorders() {
        return borders;
    }

    public PdfRenderer getBarcodeRenderer() {
        return barcodeRenderer;
    }

    public PdfRenderer getPdfRenderer() {
        return pdfRenderer;
    }

    public List<MCIDTable> getMcidTables() {
        return mcidTables;
    }
}
