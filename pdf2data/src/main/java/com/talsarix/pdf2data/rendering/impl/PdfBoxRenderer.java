/*
 * Renders the pages of a PDF into the inherited images list, one slot per page. It takes the
 * document bytes from the source, or reads them from its file when the source holds no bytes, then
 * loads them with PDFBox. Next it adds a null slot for each page and renders the page ranges of
 * the template, or one default range when there is no template, into those slots at dpiScale.
 * Pages outside every range stay null. Failures are logged, and they are thrown on only when no
 * slot was ever created.
 */
package com.talsarix.pdf2data.rendering.impl;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.talsarix.pdf2data.util.Pair;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfBoxRenderer extends PdfRenderer {

    public PdfBoxRenderer(DocumentSource documentSource, Template template, float dpiScale) throws IOException {
        super(dpiScale);
        byte[] bytes = documentSource.getBytes();
        // The file is read only when the source has no bytes and is file-backed; otherwise the
        // in-memory bytes are used as they are.
        if (bytes == null && documentSource.isFile()) {
            bytes = new DocumentSource(new FileInputStream(documentSource.getFileName())).getBytes();
        }
        // The document is closed by try-with-resources once rendering ends or fails.
        try (PDDocument document = PDDocument.load(bytes)) {
            PDFRenderer pdfRenderer = new PDFRenderer(document);
            if (template == null) {
                renderPages(document, pdfRenderer, Collections.singletonList(new int[]{1, 0, 0, -1}), dpiScale);
            } else {
                renderPages(document, pdfRenderer, template.getPages(), dpiScale);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger logger = LoggerFactory.getLogger(PdfBoxRenderer.class);
            logger.error("Exception during pdf rendering", e);
            // Pages not rendered stay null, which the readers take as not rendered; a document
            // that could not be loaded at all has no page slots, and that is reported.
            if (images.isEmpty()) {
                // A non-empty list means slots exist and some pages may already be rendered, so
                // the partial result is kept instead of failing.
                throw e;
            }
        }

    }

    private void renderPages(PDDocument document, PDFRenderer pdfRenderer, List<int[]> pagesList, float scale) throws IOException {
        // a scale of -1 means that pages are not rendered
        for (int page = 0; page < document.getNumberOfPages(); page++) {
            // The slots must exist before any range is rendered, because the later set calls index
            // into them by page.
            if (scale != -1.0F) images.add(null);
        }
        for (int[] pages : pagesList) {
            // An empty range array names no pages and is skipped.
            if (pages.length == 0) {
                continue;
            }
            renderPages(document, pdfRenderer, pages, scale);
        }
    }

    private void renderPages(PDDocument document, PDFRenderer pdfRenderer, int[] pages, float scale) throws IOException {
        Pair<Integer, Integer> pageIndexes = ArithmeticUtil.getPages(pages, document.getNumberOfPages());
        int firstPage = pageIndexes.getKey();
        int lastPage = pageIndexes.getValue();
        // A range that runs past the page count or is reversed renders nothing. For example, in a
        // 3-page document a range resolved to (2, 3) fills slots 1 and 2, while (2, 5) fills none.
        if (firstPage <= document.getNumberOfPages() && lastPage <= document.getNumberOfPages() && firstPage <= lastPage) {
            for (int page = firstPage; page <= lastPage; page++) {
                if (scale != -1.0F) {
                    // Pages are 1-based here, and the PDFBox renderer and the slot list are
                    // 0-based, hence page - 1.
                    ImageWrapper bim = new ImageWrapper(pdfRenderer.renderImage(page - 1, scale, ImageType.RGB));
                    images.set(page - 1, bim);
                }
            }
        }
    }
}
