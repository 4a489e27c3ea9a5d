package com.talsarix.pdf2data.io.template;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.io.pdf.DocumentCleaner;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.FooterSelector;
import com.talsarix.pdf2data.selector.impl.HeaderSelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.template.Annotation;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.PageProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared parsing and fitting logic; subclasses supply the library-specific border and text
 * extractors.
 */
public abstract class TemplateParser {

    /**
     * Creates a new DataField from a given description
     *
     * @param template the template to add the DataField to
     * @param pageIdx current index of the page
     * @param text description of the DataField
     * @param borders bounding box of the DataField
     * @param dataFields that represents all the DataFields from the document
     * @throws IOException if an I/O error occurs
     * @throws TemplateParsingException
     * @see DataField
     * @see Annotation
     */
    protected void parseDatafield(Template template, int pageIdx, String text, List<Double> borders,
                                  List<DataField> dataFields) throws IOException, TemplateParsingException, InterruptedException
    {
        Annotation anno = new Annotation.Builder()
                .page(pageIdx)
                .rect(borders)
                .build(text);

        processAnnotation(template, anno, pageIdx, dataFields);
    }

    /**
     * Turns annotations built from text into DataFields, as parseDatafield does for each one, and
     * returns the fields to fit; empty annotations go into the template as is.
     */
    protected List<DataField> processAnnotations(Template template, List<Annotation> annotations)
            throws IOException, TemplateParsingException, InterruptedException {
        List<DataField> dataFields = new ArrayList<>();
        for (Annotation anno : annotations) {
            processAnnotation(template, anno, anno.getPage(), dataFields);
        }
        return dataFields;
    }

    private void processAnnotation(Template template, Annotation anno, int pageIdx, List<DataField> dataFields)
            throws IOException, TemplateParsingException, InterruptedException {
        // An annotation that reports empty goes into the template as is. Only the others become
        // DataFields and reach the fitting list.
        if (anno.isEmpty()) {
            template.addDatafield(anno, pageIdx);
        } else {
            DataField dataField = template.initNewDatafield(anno.getName(), anno.getRect(), pageIdx);
            // A field is kept for fitting only if its selectors parse successfully.
            if (dataField != null && template.parseDataField(dataField, anno.getSelectorList())) {
                dataFields.add(dataField);
            }
        }
    }

    /**
     * Fits a template according to a given document
     *
     * @param source document to which a new template is being created
     * @param template to fit DataFields to a document
     * @param dataFields to operate on fitting
     * @throws IOException if an I/O error occurs
     * @see Template
     * @see DataField
     */
    protected void fitTemplate(DocumentSource source, Template template, List<DataField> dataFields) throws IOException, InterruptedException {
        // Page properties are set up before any extractor is created.
        PageProperties.init(source, template);

        // Extractors are built against a template holding every parsed field, not just the
        // error-free ones.
        Template weakTemplate = new Template(dataFields);

        // Fields that already have a recorded error are left out of fitting.
        List<DataField> list = new ArrayList<>();
        for (DataField x : dataFields) {
            if (template.getError(x).isEmpty()) {
                list.add(x);
            }
        }

        fitTemplate(source, template, weakTemplate, list);
    }

    /**
     * Fits the given fields, building the extractors against weakTemplate, and adds the fitted
     * ones to template.
     *
     * @param source document to which a new template is being created
     * @param template to add the fitted DataFields to
     * @param weakTemplate template the extractors are built against
     * @param list DataFields to fit
     * @throws IOException if an I/O error occurs
     */
    protected void fitTemplate(DocumentSource source, Template template, Template weakTemplate, List<DataField> list)
            throws IOException, InterruptedException {
        DocumentCleaner cleaner = PdfLibFactory.getInstance().getDocumentCleaner();

        BorderExtractor borderExtractor = null;
        PdfRenderer pdfRenderer = null;

        TPIExtractor textExtractor = null;

        for (DataField dataField : list) {
            for (Selector selector : dataField.getSelectorList()) {
                // Extractors are created lazily, at most once each, by the first selector that
                // needs them, and are then shared by all later fields.
                if (needBorderExtractor(selector) || selector.needText()) {
                    if (borderExtractor == null || textExtractor == null) {

                        if (needBorderExtractor(selector) && borderExtractor == null) {
                            // Cleaning runs once, just before the first border extractor is built.
                            cleaner.removeAnnotationsAndImages(source);
                            borderExtractor = getBorderExtractor(source, weakTemplate);
                            // The border extractor closes its own renderer once the borders are read.
                            pdfRenderer = PdfLibFactory.getInstance().getPdfRenderer(source, weakTemplate, 1);
                        }

                        if (selector.needText() && textExtractor == null) {
                            textExtractor = getTPIExtractor(source, weakTemplate);
                        }
                    } else {
                        // Once both extractors exist the rest of this field's selectors need not
                        // be scanned.
                        break;
                    }
                }
            }

            Rectangle rect = dataField.getBbox();
            // Either extractor may still be null here if no selector so far has needed it.
            Annotation anno = new Annotation.Builder()
                    .textExtractor(textExtractor)
                    .borderExtractor(borderExtractor)
                    .pdfRenderer(pdfRenderer)
                    .page(dataField.getPage())
                    .rect(rect)
                    .build();

            // A field is added only if fitting succeeds, and then only when addIfNotEmpty accepts
            // it.
            if (template.fitDataField(dataField, anno)) {
                template.addIfNotEmpty(dataField);
            }
        }
    }

    /**
     * Returns an object for extracting borders of blocks or rule lines from a document
     *
     * @param source the document to extract from
     * @param template instance of the Template, from which borders need to be extracted
     * @return an instance of the BorderExtractor
     * @throws IOException if an I/O error occurs
     */
    protected abstract BorderExtractor getBorderExtractor(DocumentSource source, Template template) throws IOException, InterruptedException;

    /**
     * Returns an object for extracting text lines with data and their bounding boxes from a document
     *
     * @param source the document to extract from
     * @param template instance of the Template, from which lines need to be extracted
     * @return an instance of the TPIExtractor
     * @throws IOException if an I/O error occurs
     */
    protected abstract TPIExtractor getTPIExtractor(DocumentSource source, Template template) throws IOException, InterruptedException;

    /**
     * Checks if a specific selector needs borders in its work
     *
     * @param selector the selector that is being checked
     * @return if a specific selector needs borders
     */
    private boolean needBorderExtractor(Selector selector) {
        // A new selector type that relies on borders must be listed here, or no border extractor
        // is created for it.
        return selector instanceof TableSelector
                || selector instanceof FooterSelector
                || selector instanceof HeaderSelector;
    }
}
