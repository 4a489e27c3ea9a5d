/*
 * Declares two abstract ways to build a Template, one from a String and one from an InputStream,
 * and either may throw IOException or TemplateParsingException.
 */
package com.talsarix.pdf2data.io.template;

import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.template.Template;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds no state of its own, so a concrete subclass must implement both overloads.
 */
public abstract class PdfTemplateParser extends TemplateParser {
    public abstract Template parseTemplate(String templateFile) throws IOException, TemplateParsingException;
    public abstract Template parseTemplate(InputStream inputStream) throws IOException, TemplateParsingException;
}
