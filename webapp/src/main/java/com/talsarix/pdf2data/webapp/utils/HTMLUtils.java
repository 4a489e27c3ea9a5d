/*
 * Renders recognition results and crash reports as HTML fragments. getHTML has three paths. A
 * TPITable becomes an HTML table that honours row and column spans. An image PIBunch whose first
 * piece is not a BarcodeInfo becomes a size caption plus an inline data-URL image. Anything else
 * becomes its escaped toString with newlines as <br>. Every text path goes through escapeHtml
 * before line-break tags are inserted, so the inserted tags are never escaped.
 */
package com.talsarix.pdf2data.webapp.utils;

import com.talsarix.pdf2data.structure.BarcodeInfo;
import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

public class HTMLUtils {

  public static String getHTML(TPIGroup recognized){

    if (recognized instanceof TPITable) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("<table class=\"rec-table table table-bordered\"><tbody>\n");
      // Marks grid positions already covered by an emitted spanning cell. Row i's j-th cell is
      // taken as grid column j, so the code relies on each row listing its cells by grid position.
      // Spans must stay within the table's row and column counts. Example: a cell at (0,0) with
      // rowspan 2 marks (0,0) and (1,0), so row 1's cell at index 0 is skipped.
      boolean[][] isUsed = new boolean[((TPITable)recognized).getNumberOfRows()][((TPITable)recognized).getNumberOfColumns()];
      List<TPIRow> rows = ((TPITable) recognized).getRows();
      for (int i = 0; i < rows.size(); i++) {
        TPIRow row = rows.get(i);
        stringBuilder.append("<tr>");
        List<TPITableCell> cells = row.getCells();
        for (int j = 0; j < cells.size(); j++) {
          TPITableCell cell = cells.get(j);
          if (!isUsed[i][j]) {
            // Text is escaped first and only then are newlines turned into <br>, so the break tags
            // survive.
            stringBuilder.append(String.format("<td rowspan=\"%d\" colspan=\"%d\""+
                    "class=\"table-cell\">%s</td>", cell.getRowSpan(), cell.getColSpan(),
                  escapeHtml(cell.toString()).replaceAll("\n", "<br>")));
            // Marks every position in the cell's rowspan by colspan block, including its own.
            for (int x = 0; x < cell.getRowSpan(); x++) {
              for (int y = 0; y < cell.getColSpan(); y++) {
                isUsed[i + x][j + y] = true;
              }
            }
          }
        }
        stringBuilder.append("</tr>\n");
      }
      stringBuilder.append("</tbody></table>\n");
      return stringBuilder.toString();
    } else if(recognized instanceof PIBunch && ((PIBunch) recognized).isImage()) {
      // Only the first piece is examined. Locale.ROOT keeps the decimal point a dot whatever the
      // server locale, giving "Width: 12.50pt, height: 3.00pt". The piece's toString, with
      // newlines removed, is placed as the base64 part of the data URL.
      PieceInfo info = recognized.getPieceInfoList().get(0);
      if(!(info instanceof BarcodeInfo)) {
        return String.format("<div>%s<br><img class='pdf2data-screenshot img-thumbnail'" +
                        "src='data:image/jpg;base64, %s'></img></div>\n",
                String.format(Locale.ROOT, "Width: %.2fpt, height: %.2fpt",
                        ((ImagePieceInfo) info).getWidth(),
                        ((ImagePieceInfo) info).getHeight()),
                info.toString().replaceAll("\n", "")
        );
      }
    }
    // Reached by non-table groups, by PIBunches that are not images, and by image bunches whose
    // first piece is a barcode.
    return escapeHtml(recognized.toString()).replace("\n","<br>");
  }

  /**
   * Escapes the five HTML-special characters one at a time, so an existing "&amp;" becomes
   * "&amp;amp;". A null input gives "".
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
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

  /**
   * The stack trace is escaped before it is written, so exception messages cannot inject markup
   * into the page.
   */
  public static void printCrashReportForm(PrintWriter out, Exception crashException) {

    out.print("<div id='exception' class='pdf2data-text'>");
    out.print("<p>Exception occured while processing your PDF file.<br>");
    out.print("<i>Please attach this stacktrace when reporting this issue " +
            "to an iText representative.</i></p>");
    out.print(displayErrorForWeb(crashException));
    out.print("</div>");
  }

  private static String displayErrorForWeb(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    String stackTrace = sw.toString();
    // printStackTrace ends lines with the platform line separator, so replacing that exact
    // separator turns every trace line into an HTML break.
    return escapeHtml(stackTrace).replace(System.getProperty("line.separator"), "<br/>\n");
  }

}
