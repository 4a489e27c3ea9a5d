/*
 * Turns expert JSON into a Template and refits a template against a real document. Parsing
 * converts each page's JSON data fields into Annotations and hands them to the inherited
 * processAnnotations, whose DataFields fill the new template. Fitting first initialises the static
 * PageProperties from the document. It then keeps the error-free data fields and builds a fresh
 * template through the inherited four-argument fitTemplate. The protected factory methods return
 * IText7TPIExtractor and IText7BorderExtractor instances for a given source and template.
 */
package com.talsarix.pdf2data.webapp.template.impl.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.io.content.impl.itext.itext7.IText7BorderExtractor;
import com.talsarix.pdf2data.io.content.impl.itext.itext7.IText7TPIExtractor;
import com.talsarix.pdf2data.template.Annotation;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.PageProperties;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonAnnotation;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.talsarix.pdf2data.webapp.template.JsonTemplateParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7JsonTemplateParser extends JsonTemplateParser {

  private final Logger logger = LoggerFactory.getLogger(IText7JsonTemplateParser.class);

  @Override
  public Template parseTemplateFromExpertJSON(String templateJSON) {
    try {
      ExpertJsonTemplate jsonTemplate = ExpertJsonTemplate.getInstance(templateJSON);
      Template template = new Template();
      List<Annotation> annotationList = new ArrayList<>();
      int numberOfPages = jsonTemplate.getNumberOfPages();
      template.setNumberOfPages(numberOfPages);
      // JSON pages are indexed from 0 but annotation pages from 1, so the list at index 1 yields
      // annotations on page 2. getDatafields must hold at least numberOfPages lists, or get throws
      // outside the caught exceptions.
      for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++) {
        int size = jsonTemplate.getDatafields().get(pageIdx).size();
        if (size != 0) { // ignore page without it annotations
          for (int j = 0; j < size; j++) {
            ExpertJsonAnnotation annotation = (ExpertJsonAnnotation) jsonTemplate.getDatafields().get(pageIdx).get(j);
            // Runs before getComment is read below, so the Builder receives the merged value.
            annotation.mergeNameAndComment();
            annotationList.add(new Annotation.Builder()
                               //  annotation page
                               .page(pageIdx + 1)
                               //  annotation borders
                               .rect(annotation.getBorders())
                               //  annotation contents. This becomes its name.
                               .build(annotation.getComment()));
          }
        }
      }
      // The DataFields built from all pages' annotations are added to the template only after
      // every page has been read.
      List<DataField> dataFields = processAnnotations(template, annotationList);
      dataFields.forEach(template::add);
      return template;
    } catch (IOException | TemplateParsingException | InterruptedException e) {
      // The interrupt is swallowed here, so the thread's interrupt flag is set again for code
      // further up. On any of the three failures the whole JSON is logged and null is returned, so
      // callers must handle null.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      logger.error("Can not parse JSON: {}", templateJSON);
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public Template fitTemplate(DocumentSource src, Template weakTemplate) throws IOException, InterruptedException {
    // Must run before fitting. ImageUtil.getScreenshot later reads the same state through
    // PageProperties.getInstance for crop-box offsets.
    PageProperties.init(src, weakTemplate);
    List<DataField> list = new ArrayList<>();
    for (DataField x : weakTemplate.getDataFieldList()) {
      // Only fields whose error text is empty go on to fitting; fields with errors are left out of
      // the result.
      if (weakTemplate.getError(x).isEmpty()) {
        list.add(x);
      }
    }
    return fitDatafields(src, weakTemplate, list);
  }

  /**
   * The new template starts with the weak template's page count and its empty data fields. The
   * inherited overload then fits the error-free list into it, and the weak template itself is not
   * returned.
   */
  private Template fitDatafields(DocumentSource src, Template weakTemplate, List<DataField> list) throws IOException, InterruptedException {
    Template template = new Template();
    template.setNumberOfPages(weakTemplate.getNumberOfPages());
    weakTemplate.getEmptyDataFields().forEach(template::add);
    fitTemplate(src, template, weakTemplate, list);
    return template;
  }

  protected TPIExtractor getTPIExtractor(DocumentSource src, Template template) throws IOException, InterruptedException {
    return new IText7TPIExtractor(src, template);
  }

  protected BorderExtractor getBorderExtractor(DocumentSource src, Template template) throws IOException, InterruptedException {
    return new IText7BorderExtractor(src, template);
  }
}
