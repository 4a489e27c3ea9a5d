/*
 * Checks whether iText 7 can read the annotation list of each page in a PDF, and returns false at
 * the first page where that fails. The DocumentSource overload opens the document through
 * IText7DocumentHelper, closes it with try-with-resources, and logs an IOException and returns
 * false. The PdfDocument overload walks the pages and skips any page that cannot be loaded.
 */
package com.talsarix.pdf2data.util.impl.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.util.PdfAnnotationUtil;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7PdfAnnotationUtil extends PdfAnnotationUtil {

    private static final Logger logger = LoggerFactory.getLogger(IText7PdfAnnotationUtil.class);

    @Override
    public boolean isAnnotationsExtracted(DocumentSource source) {
        try (PdfDocument pdfDocument = IText7DocumentHelper.getPdfDocument(source)) {
            return isAnnotationsExtracted(pdfDocument);
        } catch (IOException e) {
            logger.error(e.getMessage());
            return false;
        }
    }

    public boolean isAnnotationsExtracted(PdfDocument pdfDocument) {
        // iText numbers pages from 1, so the loop runs up to and including getNumberOfPages. A
        // document with zero pages skips the loop and returns true.
        for (int i = 1; i <= pdfDocument.getNumberOfPages(); i++) {
            PdfPage page;
            try {
                page = pdfDocument.getPage(i);
            } catch (NullPointerException e) {
                logger.warn("Couldn't read page #" + i);
                // An unreadable page is only logged as a warning and does not make the result
                // false.
                continue;
            }
            try {
                // The returned list is discarded. The call is made only to see whether reading the
                // annotations throws.
                page.getAnnotations();
            } catch (RuntimeException e) {
                logger.error("Annotations can't be extracted.");
                return false;
            }
        }
        return true;
    }
}
