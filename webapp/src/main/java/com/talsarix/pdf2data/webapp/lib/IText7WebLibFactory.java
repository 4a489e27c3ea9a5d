/*
 * Concrete factory that returns the IText7 implementations of the annotation processor and JSON
 * template parser, creating a new object on every call rather than reusing one.
 */
package com.talsarix.pdf2data.webapp.lib;

import com.talsarix.pdf2data.webapp.annotation.AnnotationProcessor;
import com.talsarix.pdf2data.webapp.annotation.IText7AnnotationProcessor;
import com.talsarix.pdf2data.webapp.template.JsonTemplateParser;
import com.talsarix.pdf2data.webapp.template.impl.itext7.IText7JsonTemplateParser;

public class IText7WebLibFactory extends WebLibFactory {
    @Override
    public AnnotationProcessor getAnnotationProcessor() {
        return new IText7AnnotationProcessor();
    }

    @Override
    public JsonTemplateParser getJsonTemplateParser() {
        return new IText7JsonTemplateParser();
    }
}
