/*
 * Reads a PDF from a file or from bytes and records a crop rectangle for each page in the selected
 * page ranges. The constructor opens the document, checks extraction permission and sizes the
 * per-page store through init. It then fills that store from the CropBox entries of the pages
 * chosen by the template's ranges, or by one default range when there is no template. The document
 * is closed before the constructor returns.
 */
package com.talsarix.pdf2data.util.impl.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.talsarix.pdf2data.util.PageProperties;
import com.talsarix.pdf2data.util.Pair;
import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class IText7PageProperties extends PageProperties {
    public IText7PageProperties(DocumentSource source, Template template) throws IOException {
        // try-with-resources closes the document even when the permission check or the reading
        // throws.
        try (PdfDocument document = getPdfDocument(source)) {
            new IText7PermissionProcessor().checkForExtraction(document);
            init(document.getNumberOfPages());
            if (template == null) {
                setCropboxes(document, document.getNumberOfPages(), Collections.singletonList(
                        new int[]{1, 0, 0, -1}));
            } else {
                setCropboxes(document, document.getNumberOfPages(), template.getPages());
            }
        }
    }

    private PdfDocument getPdfDocument(DocumentSource source) throws IOException {
        final PdfDocument document;
        // File sources are opened by file name, and all other sources are read from their byte
        // array in memory.
        if (source.isFile()) {
            document = new PdfDocument(new PdfReader(source.getFileName()));
        } else {
            document = new PdfDocument(new PdfReader(new ByteArrayInputStream(source.getBytes())));
        }
        return document;
    }

    private void setCropboxes(PdfDocument document, int numberOfPages, List<int[]> pagesList) {
        for (int[] pages : pagesList) {
            // Empty range arrays are skipped instead of being passed to getPages.
            if (pages.length == 0) {
                continue;
            }

            Pair<Integer, Integer> pageIndexes = ArithmeticUtil.getPages(pages, numberOfPages);
            final int firstPage = pageIndexes.getKey();
            final int lastPage = pageIndexes.getValue();

            // A range is skipped if it starts past the last page or if its first page comes after
            // its last, and its end is clamped to the page count; for example, with 10 pages a
            // range of 8 to 12 reads pages 8, 9 and 10.
            if (firstPage <= numberOfPages && firstPage <= lastPage) {

                for (int i = firstPage; i <= Math.min(lastPage, numberOfPages); i++) {
                    PdfPage page = document.getPage(i);
                    PdfArray cropBox = (PdfArray) page.getPdfObject().get(PdfName.CropBox);
                    // Only a CropBox stored in the page's own dictionary is read, and pages
                    // without one keep what init set. Page numbers start at 1 while cropboxes is
                    // indexed from 0, hence i - 1.
                    if (cropBox != null) {
                        cropboxes.set(i - 1, new Rectangle(cropBox.getAsNumber(0).doubleValue(),
                                cropBox.getAsNumber(1).doubleValue(),
                                cropBox.getAsNumber(2).doubleValue(),
                                cropBox.getAsNumber(3).doubleValue()));
                    }
                }
            }
        }
    }
}
