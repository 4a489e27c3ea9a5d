/*
 * Renders an HTML fragment listing the values recognized for each template data field, each with a
 * page screenshot and a pre-checked "Correct?" box. doPost first lets isMessagePrinted show any
 * session message; if nothing blocks and answers exist, it strips annotations from a copy of the
 * stored file, renders screenshots from that copy, and walks the answers map. printAnswers then
 * emits one table per page through printPageAnswers, or a placeholder row through printEmptyTable.
 * One renderer serves every screenshot of a request and is closed when doPost ends.
 */
package com.talsarix.pdf2data.webapp.servlet.viewer;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.permission.Permission;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.rendering.PdfRendererFactory;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.webapp.utils.HTMLUtils;
import com.talsarix.pdf2data.webapp.utils.ImageUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ViewAnswersServlet extends HttpServlet {

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setContentType("text/html;charset=UTF-8");
    // Maps each field name to one list of recognized groups per page index; null means nothing
    // after the messages is printed.
    Map<String, List<List<TPIGroup>>> answers = (Map<String, List<List<TPIGroup>>>) request.getSession().getAttribute("answers");
    PdfRenderer renderer = null;
    try (PrintWriter out = response.getWriter()) {
      // A permission warning alone returns false, so the results still follow it; any other
      // message stops rendering.
      if (!isMessagePrinted(request, out) && answers != null) {
        // A separate source is built from the stored file path and stripped of annotations before
        // the renderer is created from it, so screenshots come from the stripped copy.
        DocumentSource targetSourceWithoutAnno = new DocumentSource(request.getSession().getAttribute("storage") +
                (String) request.getSession().getAttribute("fileName"));
        PdfLibFactory.getInstance().getPdfPreprocessor().removeAnnotations(targetSourceWithoutAnno);
        renderer = PdfRendererFactory.createNonSharedRenderer(targetSourceWithoutAnno, 2);
        DocumentSource targetSource = (DocumentSource) request.getSession().getAttribute("target_source");
        // If the session's target source had its annotations fail to extract, the stripped copy
        // replaces it under "target_source".
        if (!PdfLibFactory.getInstance().getPdfAnnotationUtil().isAnnotationsExtracted(targetSource)) {
          printDangerMessage(out, "Error occurred during parsing annotations. They are ignored and will be deleted after document overwriting.");
          request.getSession().setAttribute("target_source", targetSourceWithoutAnno);
        }
        printButtons(request, out);
        out.print("<div style='margin-top: 15px'>");
        List<String> inputs = new ArrayList<>(answers.keySet());
        request.setAttribute("inputs", inputs.toArray());
        Template template = (Template) request.getSession().getAttribute("template");
        // Fields print in the map's key iteration order, the same order used for the "inputs"
        // array.
        for (String key : answers.keySet()) {
          printAnswers(key, answers, template, out, renderer);
        }
        out.print("</div>");
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Closed here on every path, including when an exception occurs.
      if (renderer != null) {
        renderer.close();
      }
    }
  }

  /**
   * Writes a toolbar with the XML download button and coordinates checkbox; the PDF download
   * button appears only when "rec_permission" reports annotated.
   */
  private void printButtons(HttpServletRequest request, PrintWriter out) {
    out.println("<div class=\"btn-toolbar\" role=\"toolbar\">");
    out.println("<div class=\"btn-group\" role=\"group\">" +
            "<button class=\"btn pdf2data-btn\" type=\"button\" onClick=\"downloadXML();\">Download XML</button>\n" +
            "<br><input type=\"checkbox\" id=\"coordinates\">Extract coordinates" +
            "</div>");
    Permission permission = (Permission) request.getSession().getAttribute("rec_permission");
    if (permission != null && permission.annotated()) {
      out.println("<div class=\"btn-group\" role=\"group\">" +
              "<button type=\"button\" class=\"btn pdf2data-btn\" onClick=\"downloadPDF();\">Download PDF</button>" +
              "</div>");
    }
    out.print("</div>");
    out.print("</div>");
  }

  /**
   * Checks session messages in a fixed priority: crash exception, then permission, license and
   * service messages; only the first present one is printed. Returns true when that message should
   * stop the results from being shown.
   */
  private boolean isMessagePrinted(HttpServletRequest request, PrintWriter out) {
    HttpSession session = request.getSession();
    String permissionMessage = (String) session.getAttribute("permission_rec_message");
    String serviceMessage = (String) session.getAttribute("rec_service_message");
    Exception crashException = (Exception) session.getAttribute("exception");
    String licenseMessage = (String) session.getAttribute("license_message");
    if (crashException != null) {
      HTMLUtils.printCrashReportForm(out, crashException);
      return true;
    } else if (permissionMessage != null) {
      Permission permission = (Permission) session.getAttribute("rec_permission");
      // Only a permission that is both extractive and annotated turns the message into a yellow
      // warning that lets results follow; otherwise it is shown as an error and blocks them.
      if (permission != null && permission.extractive() && permission.annotated()) {
        out.print(String.format("<pre class=\"alert-warning\"><div id='permission' role=\"alert\"><h4 class='pdf2data-text'>%s" +
                "</h4></div></pre>", permissionMessage));
        return false;
      } else {
        printDangerMessage(out, permissionMessage);
        return true;
      }
    } else if (licenseMessage != null) {
      printDangerMessage(out, licenseMessage);
      return true;
    } else if (serviceMessage != null) {
      printDangerMessage(out, serviceMessage);
      return true;
    }
    return false;
  }

  /**
   * Wraps the message in an alert-danger block with id 'exception'; the text is inserted without
   * escaping.
   */
  private void printDangerMessage(PrintWriter out, String message) {
    out.print(String.format("<pre class=\"alert-danger\"><div id='exception' role=\"alert\">" +
            "<h4 class='pdf2data-text'>%s</h4></div></pre>", message));
  }

  /**
   * Prints the escaped field name as a heading, then a "Not found" table when the field has no
   * list or every page list is empty, else one table per non-empty page.
   */
  private void printAnswers(String key, Map<String, List<List<TPIGroup>>> answers, Template template, PrintWriter out,
                            PdfRenderer renderer) throws IOException {
    out.print(String.format("<h4>%s</h4>\n", escapeHtml(key)));
    List<List<TPIGroup>> lists = answers.get(key);
    if (lists == null || lists.stream().allMatch(List::isEmpty)) {
      printEmptyTable(key, template, out);
    } else {
      String color;
      String toolTipMessage;
      // Sums values over all pages, e.g. [[a], [], [b]] gives 2; more than one value for a field
      // that does not allow oneOrMore marks every row of that field, on all pages, as a warning.
      if (lists.stream().map(List::size).reduce(0, (a, b) -> a + b) > 1 && !template.getDataFieldByName(key).oneOrMore()) {
        color = "warning";
        toolTipMessage = "Found more than one value, but only one value was expected";
      } else {
        color = "";
        toolTipMessage = "";
      }
      // i is the 0-based page index and is passed on as the page number.
      for (int i = 0; i < lists.size(); i++) {
        List<TPIGroup> recognized = lists.get(i);
        if (!recognized.isEmpty()) {
          printPageAnswers(key, out, renderer, color, toolTipMessage, i, recognized);
        }
      }
    }
  }

  /**
   * A field allowed zeroOrOne gets a yellow "may be not found" row; any other field gets a red
   * "should be recognized" row. The checkbox is still pre-checked.
   */
  private void printEmptyTable(String key, Template template, PrintWriter out) {
    out.print("<table class=\"table table-hover table-bordered\">");
    printTableStyleAndHead(out);
    out.print("<tbody>");
    String color;
    String toolTipMessage;
    if (template.getDataFieldByName(key).zeroOrOne()) {
      color = "warning";
      toolTipMessage = "This datafield may be not found.";
    } else {
      color = "danger";
      toolTipMessage = "This datafield should be recognized.";
    }
    out.print(String.format("<tr title='%s' style='border-bottom: 1px solid #ddd' class='%s'>", toolTipMessage, color));
    out.print("<td class=\"col-xs-8 col-sm-8 col-md-8\"><i>Not found</i></td>\n");
    out.print("<td class=\"col-xs-3 col-sm-3 col-md-3\"></td>\n");
    out.print(String.format("<td class=\"col-xs-1 col-sm-1 col-md-1\"><input type=\"checkbox\" name=\"%s\" checked></td>", escapeHtml(key)));
    out.print("</tr>");
    out.print("</tbody>");
    out.print("</table>");
  }

  private void printTableStyleAndHead(PrintWriter out) {
    // Every cell keeps its whitespace unless it overrides this, as the value cell does.
    out.print("<style type=text/css> td { white-space:pre } </style>");
    out.print("<thead>");
    out.print("<tr>");
    out.print("<th class=\"col-xs-8 col-sm-8 col-md-8\">Value</th>\n" +
            "<th class=\"col-xs-3 col-sm-3 col-md-3\">Screenshot</th>\n" +
            "<th class=\"col-xs-1 col-sm-1 col-md-1\">Correct?</th>\n");
    out.print("</tr>");
    out.print("</thead>");
  }

  private void printPageAnswers(String key, PrintWriter out, PdfRenderer renderer, String color, String toolTipMessage, int page, List<TPIGroup> recognized) throws IOException {
    // The heading is 1-based, e.g. index 0 prints "Page 1".
    out.print(String.format("<h5>Page %s</h5>\n", page + 1));
    out.print("<table class=\"table table-hover table-bordered\">");
    printTableStyleAndHead(out);
    out.print("<tbody>");
    for (TPIGroup ans : recognized) {
      out.print(String.format("<tr title='%s' style='border-bottom: 1px solid #ddd' class='%s'>", toolTipMessage, color));
      out.print(String.format("<td style='white-space: normal;' class=\"col-xs-8 col-sm-8 col-md-8\">%s</td>\n", HTMLUtils.getHTML(ans)));
      // Tables use a table-specific screenshot; other groups are cropped by their bounding box on
      // page getPage() - 1, the 0-based index getScreenshot passes on.
      if (ans instanceof TPITable) {
        printScreenshot(key, out, ImageUtil.getTableScreenshot(renderer, ans));
      } else {
        printScreenshot(key, out, getScreenshot(renderer, ans.getPage() - 1, ans));
      }
      // Every row of a field shares the checkbox name, the escaped field key, so one form field
      // carries several values.
      out.print(String.format("<td class=\"col-xs-1 col-sm-1 col-md-1\"><input type=\"checkbox\" name=\"%s\" checked></td>", escapeHtml(key)));
      out.print("</tr>");
    }
    out.print("</tbody>");
    out.print("</table>");
  }

  /**
   * An empty bounding box yields an empty string, which printScreenshot shows as a capture
   * failure.
   */
  private String getScreenshot(PdfRenderer renderer, int page, TPIGroup ans) {
    if (!ans.getBbox().isEmpty()) {
      return ImageUtil.getBase64Screenshot(page, ans.getBbox(), renderer);
    }
    return "";
  }

  private void printScreenshot(String key, PrintWriter out, String stringImage) {
    // The same Base64 string feeds both the lightbox link and the thumbnail image.
    if (!stringImage.isEmpty()) {
      out.print(String.format("<td align='center' class='col-xs-3 col-sm-3 col-md-3'><a href='data:image/jpg;base64, %s' data-lightbox='screenshot' data-title='%s'><img class='pdf2data-screenshot img-thumbnail'" +
              "src='data:image/jpg;base64, %s'" +
              "title='%s'/></a></td>\n", stringImage, escapeHtml(key), stringImage, escapeHtml(key)));
    } else {
      out.print("<td align='center' class='col-xs-3 col-sm-3 col-md-3'><i>Screenshot capture failure</i></td>\n");
    }
  }

  /**
   * Replaces the five HTML-special characters with entities, e.g. "a<b & 'c'" becomes "a&lt;b
   * &amp; &#39;c&#39;"; null stays null, which String.format prints as "null".
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
