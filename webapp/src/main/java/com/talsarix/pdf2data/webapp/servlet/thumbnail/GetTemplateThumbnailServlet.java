/*
 * Serves a thumbnail of the document named by the session attribute "template_name", using the
 * shared thumbnail logic, and redirects to "../parseFile" when that name or storage is missing.
 */
package com.talsarix.pdf2data.webapp.servlet.thumbnail;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetTemplateThumbnailServlet extends GetThumbnailServlet {

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse response)
          throws IOException {
    super.doGet(req, response, (String) req.getSession().getAttribute("template_name"), "../parseFile");
  }
}
