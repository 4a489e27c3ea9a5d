/*
 * Runs a template's data fields over a PDF and collects, for each field name, one list of matched
 * groups per page. The public recognize methods open a PageContent for the file or stream. The
 * private recognize then stores the page count, seeds the result map with empty per-page lists and
 * calls runSelectors. runSelectors starts each field from the page's non-space text plus, for
 * image fields, the page images, and passes these lists through the field's selectors in order. It
 * then cleans and reshapes the result and stores it under the field name, with the pages and
 * addedSpaces fields carrying state between these private steps.
 */
package com.talsarix.pdf2data.io;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.content.ImageExtractor;
import com.talsarix.pdf2data.io.content.PageContent;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.io.pdf.DocumentCleaner;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.selector.base.AbstractSelector;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.FooterSelector;
import com.talsarix.pdf2data.selector.impl.HeaderSelector;
import com.talsarix.pdf2data.selector.impl.group.ParagraphGrouper;
import com.talsarix.pdf2data.selector.impl.table.ClusterTableSelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.PageProperties;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.Pdf2DataProductInfo;
import com.talsarix.pdf2data.util.StructTransformer;
import com.itextpdf.licensekey.LicenseKey;
import com.itextpdf.licensekey.LicenseKeyProduct;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recognizes data from pdf file or stream according to template.
 */
public class Recognizer {
    private final Logger logger = LoggerFactory.getLogger(Recognizer.class);

    /**
     * Page count of the current document; set in recognize before preparingForSelect and
     * runSelectors read it.
     */
    private int pages;
    /**
     * Whether space groups are already merged into the per-page lists of the current field;
     * addAdditionals skips adding spaces while it is true.
     */
    private boolean addedSpaces;

    /**
     * Finds text from input PDF file that matches data fields of specified template.
     *
     * @param template Template containing data fields describing user's data.
     * @param sampleFile Path to a source PDF file.
     * @return Recognized elements map.
     */
    public Map<String, List<List<TPIGroup>>> recognize(Template template, String sampleFile) throws IOException {
        // A null template yields null instead of an exception.
        if (template == null) {
            return null;
        }
        // PageContent is closed on every exit; an InterruptedException is rethrown as an
        // InterruptedIOException that keeps only its message.
        try (PageContent pageContent = new PageContent(new DocumentSource(sampleFile), template)) {
            return recognize(template, pageContent);
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        }
    }

    /**
     * @param template Template containing data fields describing user's data.
     * @param inputStream Document input stream.
     * @see #recognize(Template, String)
     */
    public Map<String, List<List<TPIGroup>>> recognize(Template template, InputStream inputStream) throws IOException {
        if (template == null) {
            return null;
        }
        try (PageContent pageContent = new PageContent(new DocumentSource(inputStream), template)) {
            return recognize(template, pageContent);
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        }
    }

    /**
     * Recognizes the source with the template. The web app reaches this method by reflection; it
     * passes the same checks as the public recognize methods.
     */
    private Map<String, List<List<TPIGroup>>> recognizeImpl(Template template, DocumentSource source) throws IOException, InterruptedException {
        if (template == null) {
            return null;
        }
        try (PageContent pageContent = new PageContent(source, template)) {
            return recognize(template, pageContent);
        }
    }

    private Map<String, List<List<TPIGroup>>> recognize(Template template, PageContent pageContent) throws IOException {
        LicenseKey.scheduledCheck(new LicenseKeyProduct(Pdf2DataProductInfo.PRODUCT_NAME, Pdf2DataProductInfo.MAJOR_VERSION, Pdf2DataProductInfo.MINOR_VERSION));
        pages = pageContent.getPageCount();
        // The map is filled before selection, so every data field has an entry with one empty list
        // per page even when nothing is found or its selectors fail.
        Map<String, List<List<TPIGroup>>> recElements = preparingForSelect(template);

        runSelectors(template , pageContent, recElements);
        logger.info("Recognition completed.");
        return recElements;
    }

    private void runSelectors(Template template , PageContent pageContent, Map<String, List<List<TPIGroup>>> recognizedElements) throws IOException {
        LicenseKey.scheduledCheck(new LicenseKeyProduct(Pdf2DataProductInfo.PRODUCT_NAME, Pdf2DataProductInfo.MAJOR_VERSION, Pdf2DataProductInfo.MINOR_VERSION));
        // The DataField objects returned by rearrange() are the ones run by the loop below, not
        // the template's own list entries.
        List<DataField> result = new ArrayList<>();
        for (DataField dataField : template.getDataFieldList()) {
            result.add(dataField.rearrange());
        }
        for (DataField dataField : result) {
            addedSpaces = false;
            // Fields the template already reports errors for are skipped and keep their empty
            // per-page lists.
            if (!template.getError(dataField).isEmpty()) continue;
            try {
                List<List<TPIGroup>> lists = new ArrayList<>();
                // Index i of lists holds page i+1; each page's non-space groups are copied into a
                // new list that the selectors can then modify.
                for (int i = 1; i <= pages; i++) {
                    lists.add(new ArrayList<>(pageContent.getInfo(i).getNonSpaces()));
                }
                if (dataField.isImageDataField()) {
                    List<List<TPIGroup>> allImages = pageContent.getImages();
                    // Image lists are appended by the same zero-based index, so the images of page
                    // i join the text of page i.
                    for (int i = 0; i < allImages.size(); i++) {
                        List<TPIGroup> images = allImages.get(i);
                        lists.get(i).addAll(images);
                    }
                }
                for (Selector selector : dataField.getSelectorList()) {
                    // Before a table selector runs, each page is turned into bunches with spaces
                    // added and page borders set. Header and footer limits are also computed from
                    // the renderer, and then select runs over all pages together with all borders.
                    if (selector instanceof TableSelector) {
                        for (int i = 0; i < lists.size(); i++) {
                            List<TPIGroup> groups = StructTransformer.toBunches(lists.get(i));
                            addAdditionals(pageContent, selector, i, groups, true);
                            lists.set(i, groups);
                        }

                        FooterSelector fs = new FooterSelector();
                        fs.fit(pageContent.getPdfRenderer());

                        HeaderSelector hs = new HeaderSelector();
                        hs.fit(pageContent.getPdfRenderer());

                        ((TableSelector) selector).setHeadersFooters(hs.getHeaderBottom(), fs.getFooterTop());

                        lists = ((TableSelector) selector).select(lists, pageContent.getAllBorders());
                        // Marks the spaces as merged, so a later bunching selector for this field
                        // does not add them a second time.
                        addedSpaces = true;
                    } else if (selector instanceof ClusterTableSelector || (selector instanceof ParagraphGrouper && ((ParagraphGrouper) selector).isNamed())) {
                        for (int i = 0; i < lists.size(); i++) {
                            List<TPIGroup> groups = StructTransformer.toBunches(lists.get(i));
                            addAdditionals(pageContent, selector, i, groups, false);
                            lists.set(i, groups);
                        }
                        // Set before select runs. It becomes true after a cluster table selector
                        // and false after a paragraph grouper, so in the latter case a following
                        // bunching selector adds the spaces again.
                        addedSpaces = !(selector instanceof ParagraphGrouper);
                        lists = ((AbstractSelector) selector).select(lists, pageContent);
                    } else {
                        lists = ((AbstractSelector) selector).select(lists, pageContent);
                    }

                    // For fields that are not zeroOrOne, a null or all-empty result logs an error
                    // and stops the remaining selectors of this field from running.
                    if (!dataField.zeroOrOne() && (lists == null || isEmptyListCollection(lists))) {
                        logger.error("\033[31mNot found data for region {}\033[0m", dataField.getName());
                        break;
                    }
                }
                // Groups without any piece info are removed page by page; if every page ends up
                // empty, nothing is stored and the field keeps the empty lists from
                // preparingForSelect.
                boolean hasNonEmptyList = false;
                for (List<TPIGroup> list: lists) {
                    List<TPIGroup> emptyGroups = new ArrayList<>();
                    for (TPIGroup group: list) {
                        if (group.getPieceInfoList().isEmpty()) {
                            emptyGroups.add(group);
                        }
                    }
                    list.removeAll(emptyGroups);
                    if (!list.isEmpty()) hasNonEmptyList = true;
                }
                if (hasNonEmptyList) {
                    List<List<TPIGroup>> mapping = new ArrayList<>();
                    // Each page is reshaped according to the type of its first element. Non-image
                    // bunches become lines, a table with one row and one column is replaced by its
                    // only cell, and other tables and all other kinds are kept as they are.
                    for (List<TPIGroup> currentList : lists) {
                        if (currentList.isEmpty()) {
                            mapping.add(currentList);
                        }
                        else if (currentList.get(0) instanceof PIBunch && !((PIBunch) currentList.get(0)).isImage()) {
                            mapping.add(StructTransformer.toLines(currentList));
                        } else if (currentList.get(0) instanceof TPITable) {
                            List<TPIGroup> mapped = new ArrayList<>();
                            for (TPIGroup element : currentList) {
                                TPITable table = (TPITable) element;
                                if (table.getNumberOfColumns() == 1 && table.getNumberOfRows() == 1) {
                                    mapped.add(table.getCell(0, 0));
                                } else {
                                    mapped.add(table);
                                }
                            }
                            mapping.add(mapped);
                        } else {
                            mapping.add(currentList);
                        }
                    }
                    lists = mapping;
                    // For fields not marked oneOrMore, a page holding two or more groups only
                    // triggers a warning; all groups are still stored.
                    if (!dataField.oneOrMore() && hasListWithTwoOrMoreElements(lists)) {
                        logger.warn("Found more than one block of data matching data field '{}'", dataField.getName());
                    }
                    recognizedElements.put(dataField.getName(), lists);
                }
            } catch (Exception e) {
                logger.error(MessageFormat.format("Exception during file recognition.\nData field ''{0}'', exception: {1}", dataField.getName(), e.toString()), e);
                template.setRuntimeError(dataField, e);
            }
        }
    }

    /**
     * Returns true as soon as one page has more than one group, and false for an empty collection.
     */
    private boolean hasListWithTwoOrMoreElements(Collection<List<TPIGroup>> lists) {
        for (List<TPIGroup> lst : lists) {
            if (lst.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every list is empty, including when the collection holds no lists at all.
     */
    private boolean isEmptyListCollection(Collection<List<TPIGroup>> lists) {
        for (List<TPIGroup> lst : lists) {
            if (!lst.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * page is the zero-based list index, hence page + 1 for the one-based getInfo. Spaces are
     * added only while addedSpaces is false, and page borders are set only when needBorders is
     * true, which requires the selector to be a TableSelector for the cast.
     */
    private void addAdditionals(PageContent pageContent, Selector selector, int page, List<TPIGroup> groups, boolean needBorders) throws IOException, InterruptedException {
        PageContent info = pageContent.getInfo(page + 1);
        if (!addedSpaces) groups.addAll(info.getSpaces());
        if (needBorders) ((TableSelector) selector).setPageLines(info.getBorders());
    }

    private Map<String, List<List<TPIGroup>>> preparingForSelect(Template t) throws IOException {
        // Keys are kept in reverse string order, for example "total" before "date" before
        // "amount"; OutputXmlMaster sorts them ascending again when writing.
        Map<String, List<List<TPIGroup>>> recognizedElements = new TreeMap<>(new Comparator<String>(){
            @Override
            public int compare(String o1, String o2) {
                return -o1.compareTo(o2);
            }
        });
        // A duplicate data field name replaces the earlier entry, leaving a single entry for that
        // name.
        for (DataField dataField : t.getDataFieldList()) {
            List<List<TPIGroup>> list = new ArrayList<>();
            for (int i = 0; i < pages; i++) {
                list.add(new ArrayList<TPIGroup>());
            }
            recognizedElements.put(dataField.getName(), list);
        }
        return recognizedElements;
    }

    /**
     * Holds one page's text, spaces and borders at a time. Each getInfo call overwrites them.
     * Older form of io.content.PageContent, on which recognition now runs.
     */
    private class LegacyPageContent {
        List<TPIGroup> spaces;
        List<TPIGroup> nonSpaces;
        PageTableBorders borders;
        List<List<TPIGroup>> images;

        TPIExtractor textExtractor;
        BorderExtractor borderExtractor;
        ImageExtractor imageExtractor;

        PdfRenderer pdfRenderer;
        int pages;

        /**
         * An image extractor is created once if any field is an image field, and a text extractor
         * once if any other field exists.
         */
        LegacyPageContent(DocumentSource source, Template template) throws IOException, InterruptedException {
            template.isFitted(true);
            textExtractor = null;

            PageProperties.init(source, template);

            DocumentCleaner cleaner = PdfLibFactory.getInstance().getDocumentCleaner();

            for (DataField dataField: template.getDataFieldList()) {
                if (dataField.isImageDataField()) {
                    if (imageExtractor == null) {
                        imageExtractor = PdfLibFactory.getInstance().getImageExtractor(source, template);
                    }
                    continue;
                }
                if (textExtractor == null) {
                    textExtractor = PdfLibFactory.getInstance().getTPIExtractor(source, template);
                }
            }

            for (DataField dataField: template.getDataFieldList()) {
                for (Selector selector: dataField.getSelectorList()) {
                    // The first selector that needs borders triggers removal of annotations and
                    // images from the source, followed by creation of the border extractor and
                    // renderer; later selectors reuse them.
                    if (selector.needBorders() && borderExtractor == null) {
                        cleaner.removeAnnotationsAndImages(source);
                        borderExtractor = PdfLibFactory.getInstance().getBorderExtractor(source, template);
                        pdfRenderer = borderExtractor.getPdfRenderer();
                    }
                }
            }

            // The page count comes from the text extractor, or else from the number of image
            // pages; with neither extractor it stays 0.
            if (textExtractor != null) {
                pages = textExtractor.getPageCount();
            } else if (imageExtractor != null) {
                pages = imageExtractor.getImages().size();
            }
        }

        LegacyPageContent getInfo(int page) throws IOException {
            // Without a text extractor, the page yields empty text and space lists.
            if (textExtractor != null) {
                Pair<List<TPIGroup>, List<TPIGroup>> text = textExtractor.getAllTPIBunches(page);
                nonSpaces = text.getKey();
                spaces = text.getValue();
            } else {
                nonSpaces = new ArrayList<>();
                spaces = new ArrayList<>();
            }

            // The border extractor counts pages from zero, hence page - 1; borders stay null when
            // no selector needs them.
            borders = borderExtractor != null ? borderExtractor.getAllBorders(page - 1) : null;

            return this;
        }

        int getPageCount() {
            return pages;
        }

        /**
         * Requires a border extractor, which is created only if some selector needs borders.
         */
        List<PageTableBorders> getAllBorders() throws IOException {
            return borderExtractor.getAllBorders();
        }

        List<TPIGroup> getNonSpaces() {
            return nonSpaces;
        }

        List<List<TPIGroup>> getImages() {
            // Images are loaded on the first call and cached; setImages replaces the cached value.
            if (images == null && imageExtractor != null) {
                images = imageExtractor.getImages();
            }
            return  images;
        }

        public void setImages(List<List<TPIGroup>> images) {
            this.images = images;
        }

        List<TPIGroup> getSpaces() {
            return spaces;
        }

        PageTableBorders getBorders() {
            return borders;
        }
    }
}
