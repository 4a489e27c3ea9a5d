/*
 * Wraps template fitting as a Callable. call() takes the JsonTemplateParser from
 * WebLibFactory.getInstance() and passes it the document source and template. It returns the
 * Template that fitTemplate builds, and lets its IOException or InterruptedException propagate.
 */
package com.talsarix.pdf2data.webapp.task;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.webapp.lib.WebLibFactory;
import com.talsarix.pdf2data.webapp.template.JsonTemplateParser;

import java.io.IOException;
import java.util.concurrent.Callable;

public class TemplateFitTask implements Callable<Template> {

  DocumentSource src;
  Template template;

  public TemplateFitTask(DocumentSource src, Template template) {
    this.src = src;
    this.template = template;
  }

  @Override
  public Template call() throws IOException, InterruptedException {
    JsonTemplateParser templateParser = WebLibFactory.getInstance().getJsonTemplateParser();
    return templateParser.fitTemplate(src, template);
  }
}
