/*
 * Extracts per-page text pieces from a PDF with iText7 into the inherited `tpiList`, one
 * `TextPieceInfo` per character. The constructors open the document, check extraction permission
 * and call `init`, which sizes the per-page lists and chooses which pages to parse from the
 * template. That means every page when an unfitted template has a table selector, each data
 * field's page otherwise, the template's page ranges for a fitted template, or a fixed range spec
 * with no template. `getPageContent` parses a page only while its slot is empty, using a fresh
 * `MyIEventListener` that splits multi-character glyphs and drops pieces outside the page crop
 * box.
 */
package com.talsarix.pdf2data.io.content.impl.itext.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.content.impl.itext.ITextTPIExtractor;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.structure.TextPieceInfo;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.itext7.IText7TPIImpl;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.talsarix.pdf2data.util.PageProperties;
import com.talsarix.pdf2data.util.Pair;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.canvas.parser.EventType;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;
import com.itextpdf.kernel.pdf.canvas.parser.data.TextRenderInfo;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IEventListener;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link com.talsarix.pdf2data.io.content.impl.itext.ITextTPIExtractor} implementation based on iText7.
 */
public class IText7TPIExtractor extends ITextTPIExtractor {

    private static final Logger logger = LoggerFactory.getLogger(IText7TPIExtractor.class);

    /**
     * Builds a template-less extractor by wrapping the path in a `DocumentSource` and delegating
     * to the private constructor.
     */
    public IText7TPIExtractor(String src) throws IOException, DocumentExtractionDeniedException {
        this(new DocumentSource(src));
    }

    public IText7TPIExtractor(DocumentSource source, Template template) throws IOException,
            DocumentExtractionDeniedException {

        try (PdfDocument pdfDocument = getPdfDocument(source)) {
            new IText7PermissionProcessor().checkForExtraction(pdfDocument);
            init(pdfDocument, template);
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Here the permission check runs inside `init(PdfDocument)` rather than in the constructor
     * body; both caught exceptions are rethrown unchanged after logging.
     */
    private IText7TPIExtractor(DocumentSource source) throws IOException, DocumentExtractionDeniedException {

        try (PdfDocument pdfDocument = getPdfDocument(source)) {
            init(pdfDocument);
        } catch (FileNotFoundException e) {
            if (source.isFile()) {
                logger.error("Can not open a file: {}", source.getFileName());
            }
            throw e;
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    private PdfDocument getPdfDocument(DocumentSource source) throws IOException {
        if (!source.isFile()) {
            return new PdfDocument(new PdfReader(new ByteArrayInputStream(source.getBytes())));
        } else {
            return new PdfDocument(new PdfReader(source.getFileName()));
        }
    }

    private void init(PdfDocument pdfDocument) {
        // Checks permission before delegating with a null template, which selects the fixed
        // default range in the other overload.
        new IText7PermissionProcessor().checkForExtraction(pdfDocument);

        init(pdfDocument, null);
    }

    private void init(PdfDocument pdfDocument, Template template) {
        // All three lists are replaced with one empty list per page, slot page-1 for each page;
        // only `tpiList` is filled in this class.
        tpiList = new ArrayList<>();
        spacesList = new ArrayList<>();
        nonSpacesList = new ArrayList<>();

        int numberOfPages = pdfDocument.getNumberOfPages();
        for (int i = 1; i <= numberOfPages; i++) {
            tpiList.add(new ArrayList<>());
            spacesList.add(new ArrayList<>());
            nonSpacesList.add(new ArrayList<>());
        }

        // An unfitted template is parsed data field by data field, a fitted one by its page
        // ranges.
        if (template != null && !template.isFitted()) {
            List<DataField> dataFieldList = template.getDataFieldList();
            for (DataField dataField : dataFieldList) {
                List<Selector> selectorList = dataField.getSelectorList();
                for (Selector selector : selectorList) {
                    // One table selector in a field is enough to parse every page, after which the
                    // selector loop stops; the field's own page is still requested below at no
                    // cost, since it is already filled.
                    if (selector instanceof TableSelector) {
                        for (int i = 1; i <= numberOfPages; i++) {
                            getPageContent(pdfDocument, i);
                        }
                        break;
                    }
                }
                // `getPage()` is used as a 1-based index, so a value outside 1..numberOfPages
                // makes `tpiList.get` throw `IndexOutOfBoundsException`.
                getPageContent(pdfDocument, dataField.getPage());
            }
        } else if (template != null) {
            renderPage(pdfDocument, numberOfPages, template.getPages());
        } else {
            // Without a template a single fixed range spec is resolved by
            // `ArithmeticUtil.getPages`.
            renderPage(pdfDocument, numberOfPages, Collections.singletonList(new int[]{1, 0, 0, -1}));
        }
    }

    /**
     * Empty specs, ranges starting past the last page and inverted ranges are skipped.
     */
    private void renderPage(PdfDocument pdfDocument, int numberOfPages, List<int[]> pagesList) {
        for (int[] pages : pagesList) {
            if (pages.length == 0) {
                continue;
            }
            Pair<Integer, Integer> pageIndexes = ArithmeticUtil.getPages(pages, numberOfPages);
            int firstPage = pageIndexes.getKey();
            int lastPage = pageIndexes.getValue();
            if (firstPage > numberOfPages || firstPage > lastPage) {
                continue;
            }

            // A range that only ends past the document is clamped; with 5 pages a range resolving
            // to 3..8 parses pages 3, 4 and 5.
            for (int i = firstPage; i <= Math.min(lastPage, numberOfPages); i++) {
                getPageContent(pdfDocument, i);
            }
        }
    }

    /**
     * A non-empty slot means the page was already parsed, so repeated requests from several fields
     * or ranges cost nothing; a page with no text stays empty and is parsed again on each request.
     */
    private void getPageContent(PdfDocument pdfDocument, int page) {
        if (tpiList.get(page - 1).isEmpty()) {
            IEventListener listener = new MyIEventListener(page);
            PdfCanvasProcessor processor = new CustomPdfCanvasProcessor(listener);
            processor.processPageContent(pdfDocument.getPage(page));
            tpiList.set(page - 1, ((MyIEventListener) listener).getPieceInfoList());
        }
    }

    /**
     * Collects the text pieces of one page; a fresh instance per page keeps pieces and crop box
     * from mixing pages.
     */
    private class MyIEventListener implements IEventListener {

        List<TextPieceInfo> pieceInfoList = new ArrayList<>();
        int page;
        Rectangle cropbox;

        MyIEventListener(int page) {
            this.page = page;
            // Crop boxes are looked up by zero-based index; without one, a rectangle spanning the
            // whole double range lets every finite box pass the overlap test.
            cropbox = PageProperties.getInstance().getCropbox(page - 1);
            if (cropbox == null) {
                cropbox = new Rectangle(-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            }
        }

        @Override
        public void eventOccurred(IEventData data, EventType type) {

            switch (type) {
                case RENDER_TEXT:
                    TextRenderInfo renderInfo = (TextRenderInfo) data;
                    // Each text chunk is split into one render info per glyph before wrapping.
                    List<TextRenderInfo> listTRI = renderInfo.getCharacterRenderInfos();
                    List<IText7TPIImpl> listTPI = new ArrayList<>();

                    for (TextRenderInfo textRenderInfo : listTRI) {
                        IText7TPIImpl fullTPI = new IText7TPIImpl(textRenderInfo);

                        // A glyph whose text has several characters becomes one piece per
                        // character, dividing the box width evenly and keeping bottom, top and
                        // baseline; for "fi" in a box from x=10 to x=18, piece 0 spans 10 to 14
                        // and piece 1 spans 14 to 18. Each part gets simple space width 0 and is
                        // kept only if it overlaps the crop box.
                        if (fullTPI.getText().length() > 1) {
                            Rectangle fullBbox = fullTPI.getBbox();
                            for (int i = 0; i < fullTPI.getText().length(); i++) {
                                IText7TPIImpl partTPI = new IText7TPIImpl(textRenderInfo);
                                partTPI.setText(fullTPI.getText().charAt(i));

                                partTPI.setBbox(new Rectangle(fullBbox.leftX + fullBbox.getWidth() * i / fullTPI.getText().length(),
                                        fullBbox.bottomY,
                                        fullBbox.leftX + fullBbox.getWidth() * (i + 1) / fullTPI.getText().length(),
                                        fullBbox.topY,
                                        fullBbox.getBaseline()));

                                partTPI.setSimpleSpaceWidth(0);

                                partTPI.setPage(page);

                                if (cropbox.overlaps(partTPI.getBbox())) {
                                    listTPI.add(partTPI);
                                }
                            }
                        } else if (cropbox.overlaps(fullTPI.getBbox())) {
                            // Single-character and empty pieces are kept whole when they overlap
                            // the crop box, and only then get their page set.
                            fullTPI.setPage(page);

                            listTPI.add(fullTPI);
                        }
                    }

                    // Pieces are appended in the order iText reports them, so the list follows the
                    // page's drawing order.
                    pieceInfoList.addAll(listTPI);
                    break;
            }
        }

        @Override
        public Set<EventType> getSupportedEvents() {
            // Returning null makes iText deliver every event type, so the switch in
            // `eventOccurred` does the filtering.
            return null;
        }

        List<TextPieceInfo> getPieceInfoList() {
            return pieceInfoList;
        }
    }

}
