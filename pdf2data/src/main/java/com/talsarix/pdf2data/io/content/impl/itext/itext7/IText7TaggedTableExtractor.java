/*
 * Walks a tagged PDF's structure tree depth-first and groups the marked-content IDs (MCIDs) it
 * meets inside tables into cells, rows and tables, each paired with its page number.
 * extractMCIDTables resets the shared traversal state, inspectKids and inspectKid recurse, and
 * parseTag records each MCID into the cell being built. Once per page, parseTag also runs the page
 * content through MarkedContentEventListener to collect the text of each MCID. The current cell,
 * row, table and inTable flag are fields changed by the recursion, so an instance must run one
 * extraction at a time.
 */
package com.talsarix.pdf2data.io.content.impl.itext.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.content.TaggedTableExtractor;
import com.talsarix.pdf2data.structure.tagging.MCIDTable;
import com.talsarix.pdf2data.structure.tagging.MCIDTableCell;
import com.talsarix.pdf2data.structure.tagging.MCIDTableRow;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.impl.itext7.IText7DocumentHelper;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.parser.EventType;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;
import com.itextpdf.kernel.pdf.canvas.parser.data.TextRenderInfo;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IEventListener;
import com.itextpdf.kernel.pdf.canvas.parser.listener.ITextExtractionStrategy;
import com.itextpdf.kernel.pdf.canvas.parser.listener.LocationTextExtractionStrategy;
import com.itextpdf.kernel.pdf.tagging.IStructureNode;
import com.itextpdf.kernel.pdf.tagging.PdfMcr;
import com.itextpdf.kernel.pdf.tagging.PdfStructElem;
import com.itextpdf.kernel.pdf.tagging.PdfStructTreeRoot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IText7TaggedTableExtractor extends TaggedTableExtractor {
    protected PdfDocument document;
    /**
     * Keyed by page dictionary, with MCID-to-text maps as values, so each page's content stream is
     * processed at most once per extraction.
     */
    private Map<PdfDictionary, Map<Integer, String>> parsedTags = new HashMap<>();
    /**
     * True from the moment a Table element is entered until that element is finished; MCIDs met
     * while it is false are not recorded.
     */
    private boolean inTable = false;
    private List<MCIDTable> tables;
    private MCIDTable currentTable = new MCIDTable();
    private MCIDTableRow currentRow = new MCIDTableRow();
    private MCIDTableCell currentCell = new MCIDTableCell();

    @Override
    public List<MCIDTable> extractMCIDTables(DocumentSource source) throws IOException, InterruptedException {
        // The fields are reset here because the same instance can be called for several documents.
        try {
            document = IText7DocumentHelper.getPdfDocument(source);
            tables = new ArrayList<>();
            inTable = false;
            currentTable = new MCIDTable();
            currentRow = new MCIDTableRow();
            currentCell = new MCIDTableCell();
            PdfStructTreeRoot structTreeRoot = document.getStructTreeRoot();
            // An untagged PDF has no structure tree and yields an empty list; the finally block
            // still closes the document.
            if (structTreeRoot == null) {
                return new ArrayList<>();
            }
            inspectKids(structTreeRoot.getKids());
            removeEmptyRows(tables);
            return tables;
        } finally {
            parsedTags.clear();
            if (this.document != null) {
                this.document.close();
                this.document = null;
            }
        }
    }

    private void inspectKids(List<IStructureNode> kids) throws InterruptedException {
        if (kids != null) {
            for (IStructureNode kid : kids) {
                // Checked once per node so that an interrupted thread is noticed even in a deep or
                // wide tree.
                PortUtil.checkThreadForInterruption();
                inspectKid(kid);

            }
        }
    }

    private void inspectKid(IStructureNode kid) throws InterruptedException {
        if (kid instanceof PdfStructElem) {
            PdfStructElem structElem = (PdfStructElem) kid;
            PdfName role = structElem.getRole();
            String tagName = role.getValue();

            if (tagName.equals("Table")) {
                this.inTable = true;
            }

            // Children are handled before the closing checks below, which makes this post-order: a
            // TR with two TD kids holding MCIDs 3 and 4 yields a row [cell{3}, cell{4}] before the
            // row is added to the table.
            this.inspectKids(structElem.getKids());

            if (this.inTable) {
                if (tagName.equals("TD") || tagName.equals("TH")) {
                    this.currentRow.add(this.currentCell);
                    this.currentCell = new MCIDTableCell();
                }
                if (tagName.equals("TR")) {
                    this.currentTable.add(this.currentRow);
                    this.currentRow = new MCIDTableRow();
                }
                // Checked last, so a Table's final row has already been appended before the table
                // is stored and a fresh one started.
                if (tagName.equals("Table")) {
                    this.inTable = false;
                    this.tables.add(currentTable);
                    this.currentTable = new MCIDTable();
                }
            }

        } else if (kid instanceof PdfMcr) {
            this.parseTag((PdfMcr) kid);
        }
    }

    private void parseTag(PdfMcr kid) {
        int mcid = kid.getMcid();
        PdfDictionary pageDic = kid.getPageObject();
        // An MCID of -1 means the reference carries no MCID, so it cannot be matched to page
        // content and is skipped.
        if (mcid != -1 && this.inTable) {
            currentCell.add(mcid, document.getPageNumber(pageDic));
            // Only the first MCID seen on a page triggers parsing; later MCIDs on that page reuse
            // the cached result.
            if (!parsedTags.containsKey(pageDic)) {
                MarkedContentEventListener listener = new MarkedContentEventListener();
                PdfCanvasProcessor processor = new PdfCanvasProcessor(listener);
                PdfPage page = document.getPage(pageDic);
                processor.processContent(page.getContentBytes(), page.getResources());
                parsedTags.put(pageDic, listener.getMcidContent());
            }
        }
    }

    /**
     * Collects rendered text per MCID while a page's content stream is processed.
     */
    private class MarkedContentEventListener implements IEventListener {
        private Map<Integer, ITextExtractionStrategy> contentByMcid = new HashMap<>();

        MarkedContentEventListener() {
        }

        @Override
        public void eventOccurred(IEventData data, EventType type) {
            switch (type) {
                case RENDER_TEXT: {
                    TextRenderInfo textInfo = (TextRenderInfo) data;
                    int mcid = textInfo.getMcid();
                    // Text drawn outside any marked-content sequence reports -1 and is ignored.
                    if (mcid != -1) {
                        ITextExtractionStrategy textExtractionStrategy = contentByMcid.get(mcid);

                        // One LocationTextExtractionStrategy per MCID keeps each MCID's text
                        // separate and ordered by position on the page.
                        if (textExtractionStrategy == null) {
                            textExtractionStrategy = new LocationTextExtractionStrategy();
                            contentByMcid.put(mcid, textExtractionStrategy);
                        }

                        textExtractionStrategy.eventOccurred(data, type);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public Set<EventType> getSupportedEvents() {
            // A null set lets the processor deliver every event type; the switch above keeps only
            // text rendering.
            return null;
        }

        /**
         * Turns each per-MCID strategy into its final text so callers get plain strings.
         */
        Map<Integer, String> getMcidContent() {
            Map<Integer, String> content = new HashMap<>();
            for (int id : this.contentByMcid.keySet()) {
                content.put(id, contentByMcid.get(id).getResultantText());
            }

            return content;
        }

    }
}
