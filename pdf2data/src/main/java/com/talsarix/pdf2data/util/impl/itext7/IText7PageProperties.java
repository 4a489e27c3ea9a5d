/*
 * Opens the source once, checks extraction permission, sizes the per-page storage from the page
 * count and then records the crop box of each page picked by the template's page ranges, or by one
 * fixed range when there is no template. The document is closed by try-with-resources after all
 * boxes are read, and pages with no CropBox entry keep whatever init stored.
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

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7PageProperties extends PageProperties {
    private final static Logger logger = LoggerFactory.getLogger(IText7PageProperties.class);

    public IText7PageProperties(DocumentSource source, Template template) throws IOException {
        try (PdfDocument document = IText7DocumentHelper.getPdfDocument(source)){
            new IText7PermissionProcessor().checkForExtraction(document);
            // init gets the page count before setCropboxes, which writes into cropboxes by page
            // index.
            init(document.getNumberOfPages());
            if (template == null) {
                setCropboxes(document, document.getNumberOfPages(), Collections.singletonList(new int[]{1, 0, 0, -1}));
            } else {
                setCropboxes(document, document.getNumberOfPages(), template.getPages());
            }
        }
    }

    private void setCropboxes(PdfDocument document, int numberOfPages, List<int[]> pagesList) {
        Pair<Integer, Integer> pageIndexes;
        PdfPage page;
        for (int[] pages : pagesList) {
            // Empty range arrays are skipped before they reach ArithmeticUtil.getPages.
            if (pages.length == 0) {
                continue;
            }
            pageIndexes = ArithmeticUtil.getPages(pages, numberOfPages);
            int firstPage = pageIndexes.getKey();
            int lastPage = pageIndexes.getValue();
            // Ranges that start past the last page, or that are reversed, are skipped. The loop
            // bound below also clips the end at numberOfPages, so a range of 3..10 on a 5-page
            // file reads pages 3, 4 and 5.
            if (firstPage > numberOfPages || firstPage > lastPage) {
                continue;
            }
            for (int i = firstPage; i <= Math.min(lastPage, numberOfPages); i++) {
                try{
                    page = document.getPage(i);
                } catch (NullPointerException e) {
                    logger.warn("Couldn't read page #" + i);
                    continue;
                }
                PdfArray cropBox = (PdfArray) page.getPdfObject().get(PdfName.CropBox);
                if (cropBox == null)
                    continue;
                // Page numbers are one-based and the list is zero-based. The four CropBox numbers
                // go into the Rectangle in array order.
                cropboxes.set(i - 1,
                        new Rectangle(
                                cropBox.getAsNumber(0).doubleValue(),
                                cropBox.getAsNumber(1).doubleValue(),
                                cropBox.getAsNumber(2).doubleValue(),
                                cropBox.getAsNumber(3).doubleValue()
                        )
                );
            }
        }
    }
}
