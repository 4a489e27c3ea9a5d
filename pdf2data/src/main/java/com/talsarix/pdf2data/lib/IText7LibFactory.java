/*
 * Binds each library-dependent service declared by PdfLibFactory to a concrete class, and is the
 * object PdfLibFactory.getInstance returns. Most extractor getters pass the DocumentSource, and
 * the Template when one is given, straight to the matching constructor. Template parsing,
 * permission checks, writing, cleaning, preprocessing, tagged tables and annotation helpers each
 * map to an iText 7 class, while images and page rendering go through the classes noted at those
 * getters.
 */
package com.talsarix.pdf2data.lib;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.content.ImageExtractor;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.io.content.TaggedTableExtractor;
import com.talsarix.pdf2data.io.content.impl.itext.itext7.IText7BorderExtractor;
import com.talsarix.pdf2data.io.content.impl.itext.itext7.IText7TPIExtractor;
import com.talsarix.pdf2data.io.content.impl.itext.itext7.IText7TaggedTableExtractor;
import com.talsarix.pdf2data.io.content.impl.itext.itext7.ITextScreenshotImageExtractor;
import com.talsarix.pdf2data.io.pdf.DocumentCleaner;
import com.talsarix.pdf2data.io.pdf.PdfPreprocessor;
import com.talsarix.pdf2data.io.pdf.PdfWriter;
import com.talsarix.pdf2data.io.pdf.impl.itext7.IText7PdfPreprocessor;
import com.talsarix.pdf2data.io.pdf.impl.itext7.IText7PdfWriter;
import com.talsarix.pdf2data.io.permission.PermissionProcessor;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.io.template.PdfTemplateParser;
import com.talsarix.pdf2data.io.template.impl.itext7.IText7TemplateParser;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.rendering.PdfRendererFactory;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ChunkSpaceUtil;
import com.talsarix.pdf2data.util.PdfAnnotationUtil;
import com.talsarix.pdf2data.util.impl.itext7.IText7ChunkSpaceUtil;
import com.talsarix.pdf2data.util.impl.itext7.IText7PdfAnnotationUtil;

import java.io.IOException;

/**
 * iText 7 implementation of the library factory. Apart from rendering, each getter builds a new
 * object on every call, so nothing is shared between callers.
 */
public class IText7LibFactory extends PdfLibFactory {

    @Override
    public ChunkSpaceUtil getChunkSpaceUtil() {
        // The chunk-space helper is built with no arguments, so callers need no document to obtain
        // it.
        return new IText7ChunkSpaceUtil();
    }

    @Override
    public BorderExtractor getBorderExtractor(DocumentSource source) throws IOException, InterruptedException {
        // Passes a null template, so this behaves like the two-argument form with no template
        // given.
        return new IText7BorderExtractor(source, null);
    }

    @Override
    public BorderExtractor getBorderExtractor(DocumentSource source, Template template) throws IOException, InterruptedException {
        // The template is forwarded as given, including null, which the one-argument form relies
        // on.
        return new IText7BorderExtractor(source, template);
    }

    @Override
    public TPIExtractor getTPIExtractor(String src) throws IOException, InterruptedException {
        // This form takes a raw path rather than a DocumentSource, and no template.
        return new IText7TPIExtractor(src);
    }

    @Override
    public TPIExtractor getTPIExtractor(DocumentSource source) throws IOException {
        return null;
    }

    @Override
    public TPIExtractor getTPIExtractor(DocumentSource source, Template template) throws IOException, InterruptedException {
        // This is the same construction IText7TemplateParser uses in its own getTPIExtractor, so
        // both routes yield the same extractor type for a given source and template.
        return new IText7TPIExtractor(source, template);
    }

    @Override
    public ImageExtractor getImageExtractor(DocumentSource source, Template template) throws IOException, InterruptedException {
        // Images come from the screenshot-based extractor, which is not an IText7 class, so
        // changing iText-specific classes does not affect image extraction.
        return new ITextScreenshotImageExtractor(source, template);
    }

    @Override
    public PdfRenderer getPdfRenderer(DocumentSource source, Template template, float scale) throws IOException {
        // Rendering always goes through PdfRendererFactory, which returns a PDFBox-backed
        // renderer, so page images are never drawn with iText even under this factory.
        return PdfRendererFactory.createRenderer(source, template, scale);
    }

    @Override
    public PdfTemplateParser getTemplateParser() {
        // The parser returned here takes its renderer and document cleaner from
        // PdfLibFactory.getInstance while fitting, that is, from this factory.
        return new IText7TemplateParser();
    }

    @Override
    public PermissionProcessor getPermissionProcessor() {
        return new IText7PermissionProcessor();
    }

    @Override
    public PdfWriter getPdfWriter() {
        // The writer returned here is the PdfWriter subclass whose abstract overloads receive the
        // convenience calls.
        return new IText7PdfWriter();
    }

    @Override
    public DocumentCleaner getDocumentCleaner() {
        // The same class serves as both cleaner and preprocessor; each call makes a separate
        // instance, so a cleaner and a preprocessor obtained separately are distinct objects.
        return new IText7PdfPreprocessor();
    }

    @Override
    public PdfPreprocessor getPdfPreprocessor() {
        return new IText7PdfPreprocessor();
    }

    @Override
    public TaggedTableExtractor getTaggedTableExtractor() {
        return new IText7TaggedTableExtractor();
    }

    @Override
    public PdfAnnotationUtil getPdfAnnotationUtil() {
        return new IText7PdfAnnotationUtil();
    }


}
