/*
 * Extends TemplateParser with two JSON-side operations: building a Template from expert JSON, and
 * fitting an existing template to a document source. The task classes call both.
 */
package com.talsarix.pdf2data.webapp.template;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.template.TemplateParser;
import com.talsarix.pdf2data.template.Template;

import java.io.IOException;

public abstract class JsonTemplateParser extends TemplateParser {
    public abstract Template parseTemplateFromExpertJSON(String templateJSON);
    public abstract Template fitTemplate(DocumentSource src, Template weakTemplate) throws IOException, InterruptedException ;
}
