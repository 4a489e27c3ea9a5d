/*
 * Gives one shared factory from which callers get the PDF-handling components: border, text, image
 * and tagged-table extractors, a page renderer, a template parser, a writer, and permission,
 * cleaning, preprocessing and annotation helpers. Callers go through getInstance, and each getter
 * returns its component from the concrete factory. Getters that read a document take a
 * DocumentSource or a file name, and some also take a Template.
 */
package com.talsarix.pdf2data.lib;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.content.ImageExtractor;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.io.content.TaggedTableExtractor;
import com.talsarix.pdf2data.io.pdf.DocumentCleaner;
import com.talsarix.pdf2data.io.pdf.PdfPreprocessor;
import com.talsarix.pdf2data.io.pdf.PdfWriter;
import com.talsarix.pdf2data.io.permission.PermissionProcessor;
import com.talsarix.pdf2data.io.template.PdfTemplateParser;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ChunkSpaceUtil;
import com.talsarix.pdf2data.util.PdfAnnotationUtil;

import java.io.IOException;

public abstract class PdfLibFactory {

    /**
     * Created once, when the class is initialized, as an IText7LibFactory, so every call to
     * getInstance returns this same object. Changing the implementation for the whole program
     * means changing only this line.
     */
    private static final PdfLibFactory instance = new IText7LibFactory();

    public static PdfLibFactory getInstance() {
        return instance;
    }

    public abstract ChunkSpaceUtil getChunkSpaceUtil();

    /**
     * The overload without a template and the one with it may both fail on I/O or when the thread
     * is interrupted.
     */
    public abstract BorderExtractor getBorderExtractor(DocumentSource source) throws IOException, InterruptedException;

    public abstract BorderExtractor getBorderExtractor(DocumentSource source, Template template) throws IOException, InterruptedException;

    public abstract TPIExtractor getTPIExtractor(String src) throws IOException, InterruptedException;

    public abstract TPIExtractor getTPIExtractor(DocumentSource source) throws IOException;

    public abstract TPIExtractor getTPIExtractor(DocumentSource source, Template template) throws IOException, InterruptedException;

    public abstract ImageExtractor getImageExtractor(DocumentSource source, Template template) throws IOException, InterruptedException;

    /**
     * The scale is passed on to the renderer, which uses it to map PDF units to image pixels.
     */
    public abstract PdfRenderer getPdfRenderer(DocumentSource source, Template template, float scale) throws IOException;

    public abstract PdfTemplateParser getTemplateParser();

    public abstract PermissionProcessor getPermissionProcessor();

    public abstract PdfWriter getPdfWriter();

    public abstract DocumentCleaner getDocumentCleaner();

    public abstract PdfPreprocessor getPdfPreprocessor();

    public abstract TaggedTableExtractor getTaggedTableExtractor();

    public abstract PdfAnnotationUtil getPdfAnnotationUtil();

}
