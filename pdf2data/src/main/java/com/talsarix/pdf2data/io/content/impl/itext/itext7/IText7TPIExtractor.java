/*
 * Builds per-page lists of text pieces from the glyphs of a PDF using iText 7, filling the
 * inherited tpiList. Construction opens the document, runs the extraction permission check, and
 * then chooses the pages to read. With no template it reads every page through a fixed range; with
 * a fitted template it reads the template's page ranges. Otherwise it reads each data field's
 * page, plus all pages when the field has a table selector. Each page that is still empty is
 * parsed once with CustomPdfCanvasProcessor and a fresh listener. The listener splits
 * multi-character glyphs, merges glyphs under the same actual-text tag, and keeps pieces that
 * overlap the cropbox.
 */
package com.talsarix.pdf2data.io.content.impl.itext.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.content.impl.itext.ITextTPIExtractor;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.structure.TextPieceInfo;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.itext7.IText7TPIImpl;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.talsarix.pdf2data.util.PageProperties;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.impl.itext7.IText7DocumentHelper;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.canvas.CanvasTag;
import com.itextpdf.kernel.pdf.canvas.parser.EventType;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;
import com.itextpdf.kernel.pdf.canvas.parser.data.TextRenderInfo;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IEventListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Text Piece Info Extractor implementation based on iText
public class IText7TPIExtractor extends ITextTPIExtractor {

    private static final Logger logger = LoggerFactory.getLogger(IText7TPIExtractor.class);

    /**
     * This entry point takes no template. It goes through the private constructor, whose init
     * checks permission and then reads every page.
     */
    public IText7TPIExtractor(String src) throws IOException, DocumentExtractionDeniedException, InterruptedException {
        this(new DocumentSource(src));
    }

    public IText7TPIExtractor(DocumentSource src, Template template) throws IOException, DocumentExtractionDeniedException, InterruptedException {
        try (PdfDocument pdfDoc = IText7DocumentHelper.getPdfDocument(src)) {
            // Here the permission check is made directly before init with the caller's template.
            new IText7PermissionProcessor().checkForExtraction(pdfDoc);
            init(pdfDoc, template);
        } catch (IOException ex) {
            logger.error(ex.getMessage());
            throw ex;
        }
    }

    private IText7TPIExtractor(DocumentSource src) throws IOException, DocumentExtractionDeniedException, InterruptedException {
        try (PdfDocument pdfDoc = IText7DocumentHelper.getPdfDocument(src)) {
            init(pdfDoc);
        } catch (FileNotFoundException ex) {
            if (src.withoutBytes()) {
                logger.error("Can not open a file: {}", src.getFileName());
            }
            throw ex;
        } catch (IOException ex) {
            logger.error(ex.getMessage());
            throw ex;
        }
    }

    private void init(PdfDocument pdfDocument) throws InterruptedException {
        new IText7PermissionProcessor().checkForExtraction(pdfDocument);
        init(pdfDocument, null);
    }

    //Method get lists with TPI, spaces, non-spaces symbols from pages
    private void init(PdfDocument pdfDocument, Template template) throws InterruptedException {
        // All three per-page structures are recreated with one empty list per page; only tpiList
        // is filled by this class.
        tpiList = new ArrayList<>();
        spacesList = new ArrayList<>();
        nonSpacesList = new ArrayList<>();
        int numberOfPages = pdfDocument.getNumberOfPages();
        for (int i = 1; i <= numberOfPages; i++) {
            tpiList.add(new ArrayList<>());
            spacesList.add(new ArrayList<>());
            nonSpacesList.add(new ArrayList<>());
        }
        if (template == null || template.isFitted()) {
            if (template == null) {
                // With no template, this fixed range array is resolved by ArithmeticUtil.getPages
                // against the page count, in place of template pages.
                renderPage(pdfDocument, numberOfPages, Collections.singletonList(new int[]{1, 0, 0, -1}));
            } else {
                renderPage(pdfDocument, numberOfPages, template.getPages());
            }
        } else {
            // For an unfitted template, pages come from data fields. A TableSelector among a
            // field's selectors makes every page get read, and the break stops later selectors
            // from repeating that pass. The field's own page is read as well.
            for (DataField dataField : template.getDataFieldList()) {
                for (Selector selector : dataField.getSelectorList()) {
                    if (selector instanceof TableSelector) {
                        for (int i = 1; i <= numberOfPages; i++) {
                            PortUtil.checkThreadForInterruption();
                            getPageContent(pdfDocument, i);
                        }
                        break;
                    }
                }
                PortUtil.checkThreadForInterruption();
                getPageContent(pdfDocument, dataField.getPage());
            }
        }
    }

    private void renderPage(PdfDocument pdfDocument, int numberOfPages, List<int[]> list) throws InterruptedException {
        for (int[] pageRange : list) {
            if (pageRange.length == 0)
                continue;
            Pair<Integer, Integer> pageIndexes = ArithmeticUtil.getPages(pageRange, numberOfPages);
            int firstPage = pageIndexes.getKey();
            int lastPage = pageIndexes.getValue();
            // A last page past the count is clamped: with 10 pages a range 8..12 reads pages 8, 9
            // and 10. A first page beyond the count, or after the last page, reads nothing.
            if (firstPage <= numberOfPages && firstPage <= lastPage) {
                for (int i = firstPage; i <= Math.min(lastPage, numberOfPages); i++) {
                    PortUtil.checkThreadForInterruption();
                    getPageContent(pdfDocument, i);
                }
            }
        }
    }

    /**
     * Pages are numbered from 1. A filled slot is not parsed again, so repeated requests are
     * cheap, while a page that yielded no text is parsed on each request. A NullPointerException
     * leaves the slot empty and logs a warning.
     */
    private void getPageContent(PdfDocument pdfDocument, int i) {
        if (tpiList.get(i - 1).isEmpty()) {
            final MyIEventListener listener = new MyIEventListener(i);
            PdfCanvasProcessor processor = new
                    CustomPdfCanvasProcessor(listener);
            try {
                processor.processPageContent(pdfDocument.getPage(i));
                this.tpiList.set(i - 1, listener.getPieceInfoList());
            } catch (NullPointerException ex) {
                logger.warn("Couldn't read page #" + i);
            }
        }
    }

    /**
     * Holds one page's state: the collected pieces, the page number, the cropbox, and the previous
     * glyph, which carries across events to link neighbouring glyphs.
     */
    private class MyIEventListener implements IEventListener {

        List<TextPieceInfo> pieceInfoList = new ArrayList<>();
        int page;
        Rectangle cropbox;

        MyIEventListener(int page) {
            this.page = page;
            // PageProperties is indexed from 0. With no recorded cropbox, the fallback spans all
            // doubles, so every piece passes the overlap test.
            this.cropbox = PageProperties.getInstance().getCropbox(page - 1);
            if (cropbox == null) {
                this.cropbox = new Rectangle(-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            }
        }

        @Override
        public void eventOccurred(IEventData data, EventType type) {
            switch (type) {
                case RENDER_TEXT:
                    TextRenderInfo renderInfo = (TextRenderInfo) data;
                    // Each text event is broken into per-glyph render infos, so pieces start out
                    // as single glyphs.
                    List<TextRenderInfo> listTRI = renderInfo.getCharacterRenderInfos();
                    for (TextRenderInfo textRenderInfo : listTRI) {
                        IText7TPIImpl tempTPI = new IText7TPIImpl(textRenderInfo);
                        String actualText = textRenderInfo.getActualText();
                        // A merge happens when the previous glyph and this one resolve to the same
                        // tag object with actual text. The comparison is by identity, so two
                        // different tags with equal text do not merge.
                        CanvasTag lastTagWithActualText = lastTextRenderInfo != null ? findLastTagWithActualText(lastTextRenderInfo.getCanvasTagHierarchy()) : null;
                        if (lastTagWithActualText != null && lastTagWithActualText == findLastTagWithActualText(textRenderInfo.getCanvasTagHierarchy())) {
                            // The last piece is grown to cover this glyph. x runs from the
                            // leftmost baseline start to the rightmost baseline end, and y runs
                            // from the lower bbox bottom to the higher bbox top; the lower
                            // baseline is kept. For example, x ranges 10..14 and 14..19 become
                            // 10..19. This glyph adds no piece of its own.
                            IText7TPIImpl lastTPI = (IText7TPIImpl) pieceInfoList.get(pieceInfoList.size() - 1);
                            Line lastBaseline = lastTPI.getBaseline();
                            Line tempBaseline = tempTPI.getBaseline();
                            double x1 = Math.min(lastBaseline.getStartPoint().getX(), tempBaseline.getStartPoint().getX());
                            double x2 = Math.max(lastBaseline.getFinishPoint().getX(), tempBaseline.getFinishPoint().getX());
                            double baseline = Math.min(lastTPI.getBaselineY(), tempTPI.getBaselineY());
                            Rectangle lastBbox = lastTPI.getBbox();
                            Rectangle tempBbox = tempTPI.getBbox();
                            double y1;
                            if (lastBbox.bottomY < tempBbox.bottomY) {
                                y1 = lastBbox.bottomY;
                            } else {
                                y1 = tempBbox.bottomY;
                            }
                            double y2;
                            if (lastBbox.topY > tempBbox.topY) {
                                y2 = lastBbox.topY;
                            } else {
                                y2 = tempTPI.getBbox().topY;
                            }
                            lastTPI.setBbox(new Rectangle(x1, y1, x2, y2, baseline));
                            lastTPI.setBaseline(baseline);
                            lastTPI.setSimpleSpaceWidth(textRenderInfo.getSingleSpaceWidth());
                            pieceInfoList.set(pieceInfoList.size() - 1, lastTPI);
                        } else {
                            // The first glyph of an actual-text run becomes one piece holding the
                            // tag's replacement text, and later glyphs of that run are merged into
                            // it.
                            if (actualText != null) {
                                tempTPI.setText(actualText);
                                tempTPI.setPage(page);
                                pieceInfoList.add(tempTPI);
                            } else if (tempTPI.getText().length() > 1) {
                                List<IText7TPIImpl> listTPI = new ArrayList<>();
                                Rectangle fullBbox = tempTPI.getBbox();
                                for (int i = 0; i < tempTPI.getText().length(); i++) {
                                    IText7TPIImpl partTPI = new IText7TPIImpl(textRenderInfo);
                                    partTPI.setText(tempTPI.getText().charAt(i));
                                    partTPI.setBbox(new Rectangle(fullBbox.leftX + fullBbox.getWidth() * i / tempTPI.getText().length(),
                                            fullBbox.bottomY,
                                            fullBbox.leftX + fullBbox.getWidth() * (i + 1) / tempTPI.getText().length(),
                                            fullBbox.topY,
                                            fullBbox.getBaseline()));
                                    partTPI.setSimpleSpaceWidth(0);
                                    partTPI.setPage(page);
                                    if (cropbox.overlaps(partTPI.getBbox())) {
                                        listTPI.add(partTPI);
                                    }
                                }
                                pieceInfoList.addAll(listTPI);
                            } else if (cropbox.overlaps(tempTPI.getBbox())) {
                                tempTPI.setPage(page);
                                pieceInfoList.add(tempTPI);
                            }
                        }
                        // Set after each glyph, whether kept or dropped, so the actual-text test
                        // compares neighbouring glyphs.
                        lastTextRenderInfo = textRenderInfo;
                    }
                    break;
            }
        }

        private static final boolean USE_ACTUAL_TEXT = true;
        TextRenderInfo lastTextRenderInfo;

        /**
         * Scans the hierarchy in list order and returns the first tag whose actual text is
         * non-null, or null if there is none.
         */
        private CanvasTag findLastTagWithActualText(List<CanvasTag> canvasTagHierarchy) {
            CanvasTag lastActualText = null;
            for (CanvasTag tag : canvasTagHierarchy) {
                if (tag.getActualText() != null) {
                    lastActualText = tag;
                    break;
                }
            }
            return lastActualText;
        }

        @Override
        public Set<EventType> getSupportedEvents() {
            // In iText 7 a null set delivers every event type; only RENDER_TEXT is handled in the
            // switch.
            return null;
        }

        List<TextPieceInfo> getPieceInfoList() {
            return this.pieceInfoList;
        }

    }

}
