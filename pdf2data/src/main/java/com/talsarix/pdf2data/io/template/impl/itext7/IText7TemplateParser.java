package com.talsarix.pdf2data.io.template.impl.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.io.content.impl.itext.itext7.IText7BorderExtractor;
import com.talsarix.pdf2data.io.content.impl.itext.itext7.IText7TPIExtractor;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.io.template.PdfTemplateParser;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * iText 7 implementation of the abstract utility class for creating or editing templates
 */
public class IText7TemplateParser extends PdfTemplateParser {

    private final Logger logger = LoggerFactory.getLogger(IText7TemplateParser.class);

    @Override
    public Template parseTemplate(String templatePath) throws IOException, TemplateParsingException {
        return parse(new DocumentSource(templatePath));
    }

    @Override
    public Template parseTemplate(InputStream inputStream) throws IOException, TemplateParsingException {
        return parse(new DocumentSource(inputStream));
    }

    @Override
    protected TPIExtractor getTPIExtractor(DocumentSource source, Template template) throws IOException, InterruptedException {
        return new IText7TPIExtractor(source, template);
    }

    @Override
    protected BorderExtractor getBorderExtractor(DocumentSource source, Template template) throws IOException, InterruptedException {
        return new IText7BorderExtractor(source, template);
    }

    /**
     * An IOException is logged and turned into a null return, so callers must handle null.
     * TemplateParsingException still propagates.
     */
    private Template parse(DocumentSource source) throws IOException, TemplateParsingException {
        try {
            List<DataField> dataFields = new ArrayList<>();
            Template template = new Template();

            // The extraction check throws an unchecked exception that the IOException handler does
            // not catch, so a restricted document stops parsing instead of returning null.
            try (PdfDocument pdfDoc = getPdfDocument(source)) {
                // check permission to extract data from document
                new IText7PermissionProcessor().checkForExtraction(pdfDoc);
                int pgnum = pdfDoc.getNumberOfPages();
                template.setNumberOfPages(pgnum);

                List<PdfAnnotation> annots;
                // iText page numbers are 1-based, running from 1 to pgnum inclusive.
                for (int pageIdx = 1; pageIdx <= pgnum; pageIdx++) {
                    PdfPage page = pdfDoc.getPage(pageIdx);
                    annots = page.getAnnotations();

                    if (annots != null) {
                        for (PdfAnnotation annot : annots) {
                            // Annotations with no Contents or empty text are skipped.
                            String text = annot.getContents() != null ? annot.getContents().toUnicodeString() : null;
                            if (text != null && !text.isEmpty()) {
                                List<Double> borders = new ArrayList<>();
                                // Rect holds four numbers, lower-left x and y then upper-right x
                                // and y; their order is kept in borders.
                                for (int i = 0; i < 4; i++) {
                                    borders.add(annot.getRectangle().getAsNumber(i).doubleValue());
                                }
                                parseDatafield(template, pageIdx, text, borders, dataFields);
                            }
                        }
                    }
                }

            }
            // Fitting runs after the document opened above has been closed and works from the
            // source again.
            fitTemplate(source, template, dataFields);
            return template;
        } catch (IOException | InterruptedException e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * Opens a document by its source
     *
     * @param source instance of a DocumentSource with a reference to a document
     * @return the open document
     * @throws IOException if an I/O error occurs
     */
    private PdfDocument getPdfDocument(DocumentSource source) throws IOException {
        PdfDocument pdfDocument;
        // In-memory sources are read from their bytes, file sources by name.
        if (!source.isFile()) {
            pdfDocument = new PdfDocument(
                    new PdfReader(new ByteArrayInputStream(source.getBytes()))
            );

        } else {
            pdfDocument = new PdfDocument(
                    new PdfReader(source.getFileName())
            );
        }
        return pdfDocument;
    }
}
