/*
 * Parses an expert JSON string into a Template as a Callable, using the factory-supplied
 * JsonTemplateParser. It passes on whatever parseTemplateFromExpertJSON returns, including null.
 */
package com.talsarix.pdf2data.webapp.task;

import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.webapp.lib.WebLibFactory;
import com.talsarix.pdf2data.webapp.template.JsonTemplateParser;

import java.util.concurrent.Callable;

public class TemplateParseTask implements Callable<Template> {

    String json;

  public TemplateParseTask(String json) {
    this.json = json;
  }

  @Override
  public Template call() {
      JsonTemplateParser templateParser = WebLibFactory.getInstance().getJsonTemplateParser();
      return templateParser.parseTemplateFromExpertJSON(json);
    }
}
