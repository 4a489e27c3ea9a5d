/*
 * Process-wide access point for the web layer's processor and parser: getInstance always returns
 * the single IText7WebLibFactory built when this class loads, so callers never choose an
 * implementation themselves.
 */
package com.talsarix.pdf2data.webapp.lib;

import com.talsarix.pdf2data.webapp.annotation.AnnotationProcessor;
import com.talsarix.pdf2data.webapp.template.JsonTemplateParser;

public abstract class WebLibFactory {
    private static final WebLibFactory instance = new IText7WebLibFactory();

    public static WebLibFactory getInstance() {
        return instance;
    }

    public abstract AnnotationProcessor getAnnotationProcessor();

    public abstract JsonTemplateParser getJsonTemplateParser();
}
