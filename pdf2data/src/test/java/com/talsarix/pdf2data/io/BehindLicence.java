/*
 * Parses a template from PDF bytes, then runs each data field's selectors over the page content
 * and collects the per-page groups under the field's name. recognize first seeds every field name
 * with one empty list per page. It replaces an entry only when that field's chain yields
 * something, so even failed or empty fields keep a key. A field with a template error is skipped,
 * and an exception in one field is stored on the template without stopping the others. runField
 * reshapes the page lists according to each selector's type before selecting, then maps the final
 * groups into lines, unwrapped cells or raw groups.
 */
package com.talsarix.pdf2data.io;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.content.PageContent;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.selector.base.AbstractSelector;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.FooterSelector;
import com.talsarix.pdf2data.selector.impl.HeaderSelector;
import com.talsarix.pdf2data.selector.impl.group.ParagraphGrouper;
import com.talsarix.pdf2data.selector.impl.table.ClusterTableSelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.StructTransformer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What Recognizer does once its licence check has passed (recognize(Template, PageContent) and
 * runSelectors), step by step, so tests reach recognition without getting past the check. Keep in
 * step with Recognizer.
 */
final class BehindLicence {

    /**
     * Holds only static helpers; nothing creates an instance.
     */
    private BehindLicence() {
    }

    static Template template(byte[] pdf) throws Exception {
        return PdfLibFactory.getInstance().getTemplateParser().parseTemplate(new ByteArrayInputStream(pdf));
    }

    static Map<String, List<List<TPIGroup>>> recognize(Template template, byte[] pdf) throws Exception {
        // try-with-resources keeps PageContent open while every field runs and closes it once the
        // map is built.
        try (PageContent pageContent = new PageContent(new DocumentSource(new ByteArrayInputStream(pdf)), template)) {
            int pages = pageContent.getPageCount();
            // Field names iterate in reverse natural order, so "Stock" comes before "Date".
            Map<String, List<List<TPIGroup>>> recognized = new TreeMap<>(Comparator.reverseOrder());
            for (DataField field : template.getDataFieldList()) {
                List<List<TPIGroup>> empty = new ArrayList<>();
                for (int i = 0; i < pages; i++) {
                    empty.add(new ArrayList<>());
                }
                recognized.put(field.getName(), empty);
            }
            List<DataField> fields = new ArrayList<>();
            // Fields are rearranged before running, and the error lookup and runtime error below
            // both use the rearranged object.
            for (DataField field : template.getDataFieldList()) {
                fields.add(field.rearrange());
            }
            for (DataField field : fields) {
                // A field with non-empty error text keeps its empty seed lists.
                if (!template.getError(field).isEmpty()) {
                    continue;
                }
                try {
                    List<List<TPIGroup>> lists = runField(field, pageContent, pages);
                    // null means no page kept any group, so the seeded empty lists stay in place.
                    if (lists != null) {
                        recognized.put(field.getName(), lists);
                    }
                } catch (Exception e) {
                    // The exception is recorded on the template and the loop moves on to the next
                    // field.
                    template.setRuntimeError(field, e);
                }
            }
            return recognized;
        }
    }

    /** One field's selector chain; null when every page came out empty. */
    private static List<List<TPIGroup>> runField(DataField field, PageContent pageContent, int pages) throws Exception {
        // Tracks whether whitespace groups are already in the page lists. A named ParagraphGrouper
        // resets it to false, so a later table or cluster selector adds the spaces again.
        boolean addedSpaces = false;
        List<List<TPIGroup>> lists = new ArrayList<>();
        for (int i = 1; i <= pages; i++) {
            // getInfo numbers pages from 1 while lists is indexed from 0. Each page gets a fresh
            // copy, so the addAll below changes the copy and not the list getNonSpaces returned.
            lists.add(new ArrayList<>(pageContent.getInfo(i).getNonSpaces()));
        }
        if (field.isImageDataField()) {
            // Image groups are appended page by page; index i of allImages matches page i + 1.
            List<List<TPIGroup>> allImages = pageContent.getImages();
            for (int i = 0; i < allImages.size(); i++) {
                lists.get(i).addAll(allImages.get(i));
            }
        }
        for (Selector selector : field.getSelectorList()) {
            if (selector instanceof TableSelector) {
                TableSelector table = (TableSelector) selector;
                for (int i = 0; i < lists.size(); i++) {
                    // Before a table selector each page is turned into bunches, gets its spaces
                    // once, and passes its border lines to the selector.
                    List<TPIGroup> groups = StructTransformer.toBunches(lists.get(i));
                    PageContent info = pageContent.getInfo(i + 1);
                    if (!addedSpaces) groups.addAll(info.getSpaces());
                    table.setPageLines(info.getBorders());
                    lists.set(i, groups);
                }
                // Footer top and header bottom are measured on the rendered document and handed to
                // the table selector with the borders of every page.
                FooterSelector footer = new FooterSelector();
                footer.fit(pageContent.getPdfRenderer());
                HeaderSelector header = new HeaderSelector();
                header.fit(pageContent.getPdfRenderer());
                table.setHeadersFooters(header.getHeaderBottom(), footer.getFooterTop());
                // The selector receives all pages at once, which lets one table carry on onto a
                // later page.
                lists = table.select(lists, pageContent.getAllBorders());
                addedSpaces = true;
            } else if (selector instanceof ClusterTableSelector
                    || (selector instanceof ParagraphGrouper && ((ParagraphGrouper) selector).isNamed())) {
                for (int i = 0; i < lists.size(); i++) {
                    List<TPIGroup> groups = StructTransformer.toBunches(lists.get(i));
                    if (!addedSpaces) groups.addAll(pageContent.getInfo(i + 1).getSpaces());
                    lists.set(i, groups);
                }
                // After ClusterTableSelector the spaces count as added; after a named
                // ParagraphGrouper they do not.
                addedSpaces = !(selector instanceof ParagraphGrouper);
                lists = ((AbstractSelector) selector).select(lists, pageContent);
            } else {
                lists = ((AbstractSelector) selector).select(lists, pageContent);
            }
            // Unless the field is zeroOrOne, a null or all-empty result ends the chain before the
            // remaining selectors.
            if (!field.zeroOrOne() && (lists == null || isEmpty(lists))) {
                break;
            }
        }
        boolean nonEmpty = false;
        for (List<TPIGroup> list : lists) {
            // Groups with no pieces are dropped; nonEmpty turns true as soon as any page keeps a
            // group.
            list.removeIf(group -> group.getPieceInfoList().isEmpty());
            nonEmpty |= !list.isEmpty();
        }
        if (!nonEmpty) {
            return null;
        }
        // Each page is mapped by the type of its first group. Text bunches become lines and tables
        // are kept, except that a 1x1 table is replaced by its single cell. Images, other groups
        // and empty pages pass through unchanged.
        List<List<TPIGroup>> mapping = new ArrayList<>();
        for (List<TPIGroup> list : lists) {
            if (list.isEmpty()) {
                mapping.add(list);
            } else if (list.get(0) instanceof PIBunch && !((PIBunch) list.get(0)).isImage()) {
                mapping.add(StructTransformer.toLines(list));
            } else if (list.get(0) instanceof TPITable) {
                List<TPIGroup> mapped = new ArrayList<>();
                for (TPIGroup element : list) {
                    TPITable table = (TPITable) element;
                    mapped.add(table.getNumberOfColumns() == 1 && table.getNumberOfRows() == 1 ? table.getCell(0, 0) : table);
                }
                mapping.add(mapped);
            } else {
                mapping.add(list);
            }
        }
        return mapping;
    }

    /**
     * Returns true when every page list is empty, and also when there are no pages.
     */
    private static boolean isEmpty(List<List<TPIGroup>> lists) {
        for (List<TPIGroup> list : lists) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
