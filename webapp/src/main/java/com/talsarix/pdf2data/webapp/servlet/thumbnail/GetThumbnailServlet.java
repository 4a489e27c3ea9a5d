/*
 * Renders a thumbnail of a stored document and writes it as the response body, or redirects when
 * the document name or the session's "storage" attribute is absent. Subclasses take the name and
 * redirect target from the session and pass them to the four-argument doGet.
 */
package com.talsarix.pdf2data.webapp.servlet.thumbnail;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.webapp.utils.ThumbnailUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class GetThumbnailServlet extends HttpServlet {

  protected void doGet(HttpServletRequest req, HttpServletResponse response, String document, String redirectLink)
          throws IOException {
    if (document != null && req.getSession().getAttribute("storage") != null) {
      // The path is plain string concatenation, so "storage" must already end with any separator
      // the name needs.
      String documentPath = req.getSession().getAttribute("storage") + document;
      String base64Thumbnail = ThumbnailUtil.renderThumbnail(new DocumentSource(new FileInputStream(documentPath)));
      // The Base64 text itself is the response body, copied in 1024-byte chunks; it is not decoded
      // to image bytes.
      ByteArrayInputStream bais = new ByteArrayInputStream(base64Thumbnail.getBytes());
      ServletOutputStream os = response.getOutputStream();
      int read;
      byte[] bufferData = new byte[1024];
      while ((read = bais.read(bufferData)) != -1) {
        os.write(bufferData, 0, read);
      }
      os.flush();
      os.close();
      bais.close();
    } else {
      response.sendRedirect(redirectLink);
    }
  }
}
