/*
 * Renders the template viewer from attributes already stored in the HTTP session. doGet answers
 * with JSON: the name of the template to view, or the bare literal null when no storage is set.
 * doPost writes an HTML fragment. If a crash exception is in the session, that fragment is only a
 * crash report form. Otherwise it holds alert boxes, a count of data fields, the navigation
 * buttons, and one table per data field with its selectors and extracted values, followed by lists
 * of invalid, unrecognized and empty fields. Nothing is written back to the session, but
 * printTemplate sorts the session's template field list in place.
 */
package com.talsarix.pdf2data.webapp.servlet.viewer;

import com.talsarix.pdf2data.io.permission.Permission;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.RegExpSelector;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.webapp.json.JsonAnnotation;
import com.talsarix.pdf2data.webapp.json.JsonFactory;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonAnnotation;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.talsarix.pdf2data.webapp.json.user.UserJsonTemplate;
import com.talsarix.pdf2data.webapp.utils.HTMLUtils;
import com.talsarix.pdf2data.webapp.utils.TemplateUtils;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ViewTemplateServlet extends HttpServlet {
    /**
     * Returns either an object with a single "name" entry or the text null, and both are valid
     * JSON for the declared content type. Only whether storage is null is tested; its value is
     * never read, and template_name may itself be null inside the object.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        JsonNodeFactory factory = JsonNodeFactory.instance;
        ObjectNode objectNode = factory.objectNode();
        String storage = (String) req.getSession().getAttribute("storage");
        String template_name = (String) req.getSession().getAttribute("template_name_for_view");
        PrintWriter out = response.getWriter();
        if (storage != null) {
            objectNode.put("name", template_name);
            out.print(objectNode.toString());
        } else {
            out.print("null");
        }
        out.flush();
        out.close();
    }

    /**
     * The order of checks matters. A stored exception hides everything else. Permission and
     * license alerts are mutually exclusive, while the service alert is decided on its own, so up
     * to two alert boxes can appear above the summary.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            HttpSession session = request.getSession();
            String serviceMessage = (String) session.getAttribute("service_message");
            String permissionMessage = (String) session.getAttribute("permission_message");
            String licenseMessage = (String) session.getAttribute("license_message");
            Exception crashException = (Exception) session.getAttribute("exception");
            Template template = (Template) session.getAttribute("last_template");
            if (crashException != null) {
                HTMLUtils.printCrashReportForm(out, crashException);
            } else {
                // The permission message is suppressed only when a Permission object exists and it
                // is both extractive and annotated. A missing Permission object always shows the
                // message.
                if (permissionMessage != null) {
                    Permission permission = (Permission) session.getAttribute("template_permission");
                    if (permission != null) {
                        if (permission.extractive() && permission.annotated()) {

                        } else {
                            out.print(String.format(
                                    "<pre class=\"alert-danger\"><div id='exception' role=\"alert\"><h4 class='pdf2data-text'>%s</h4></div></pre>",
                                    permissionMessage));
                        }
                    } else {
                        out.print(String.format(
                                "<pre class=\"alert-danger\"><div id='exception' role=\"alert\"><h4 class='pdf2data-text'>%s</h4></div></pre>",
                                permissionMessage));
                    }
                } else if (licenseMessage != null) {
                    out.print(String.format(
                            "<pre class=\"alert-danger\"><div id='exception' role=\"alert\"><h4 class='pdf2data-text'>%s</h4></div></pre>",
                            licenseMessage));
                }
                // Parsing errors produce a generic alert only when no explicit service message is
                // present, so one of these two alerts appears at most.
                if (serviceMessage != null) {
                    out.print(String.format(
                            "<pre class=\"alert-danger\"><div id='exception' role=\"alert\"><h4 class='pdf2data-text'>%s</h4></div></pre>",
                            serviceMessage));
                } else if (template != null && !template.getParsingErrors().isEmpty()) {
                    serviceMessage = "There are several errors during recognition.";
                    out.print(String.format(
                            "<pre class=\"alert-danger\"><div id='exception' role=\"alert\"><h4 class='pdf2data-text'>%s</h4></div></pre>",
                            serviceMessage));
                }

                //summary about data fields
                if (template != null) {
                    out.print("<div>");
                    out.print(String.format("<span style=\"display: inline-block; font-weight: bold\">Defined data fields: %d</span><br>", template.getSize()));
                    out.print("</div>");
                }
                // This outer div stays open until after the left-floated template buttons are
                // printed below, so the right-floated Next link and those buttons share one row.
                out.println("<div style='overflow: auto'>");
                out.println("<div style='float:right'>");
                // Next leads on to parsing only when the template has fields, and the count above
                // is printed even when it is zero.
                if (template != null && !template.isEmpty()) {
                    out.print("<a id='next' class='btn pdf2data-btn' href='./parseFile' role='button'>Next <span class=\"glyphicon glyphicon-play\" style=\"font-size: 1.6rem;\"></span></a>");
                }
                out.println("</div>");

                // Failed user-level parse results are converted to the expert form and merged with
                // the failed expert results. The merged value drives both the button label and the
                // invalid data field list, and it is null-checked before each use.
                UserJsonTemplate userJsonTemplate = (UserJsonTemplate) session.getAttribute("bad_user_parsed");
                ExpertJsonTemplate expertJsonTemplate = JsonFactory.transformUserToExpert(userJsonTemplate);
                ExpertJsonTemplate badAnnos = (ExpertJsonTemplate) session.getAttribute("bad_expert_parsed");
                badAnnos = TemplateUtils.mergeTemplates(expertJsonTemplate, badAnnos);
                printTemplateButtons(out, badAnnos, template);
                out.println("</div>");
                // The field tables, invalid annotations, unrecognized fields and empty fields are
                // printed only with a template, and always in this order.
                if (template != null) {
                    printTemplate(request, out, template);
                    if (badAnnos != null && !badAnnos.getFlattenDatafields().isEmpty())
                        printBadParsedDatafields(out, badAnnos);
                    if (!template.getRecognitionErrors().isEmpty())
                        printBadRecognizedDatafields(out, template);
                    if (!template.getEmptyDataFields().isEmpty())
                        printEmptyDatafields(out, template);
                }
            }
        }
    }

    /**
     * Each empty field is listed by name, and the name is used both as the icon tooltip and as the
     * visible text.
     */
    private void printEmptyDatafields(PrintWriter out, Template template) {
        out.println("<h3>Empty data fields</h3>");
        List<String> emptyList = template.getEmptyDataFields().stream().map(DataField::getName).collect(Collectors.toList());
        for (String name : emptyList) {
            out.println(String.format("<h4 style='color: #000; font-weight: bold'><span class='%s' title='%s'></span> Data field <i>%s</i></h4>\n", "icon-alert-warning",  escapeHtml(name), escapeHtml(name)));
        }
    }

    /**
     * Fields with recognition errors are listed in ascending page order. Each one gets a warning
     * heading, whose tooltip is the error text, and a table of its selectors.
     */
    private void printBadRecognizedDatafields(PrintWriter out, Template template) {
        out.println("<h3>Unrecognized data fields</h3>");
        List<Map.Entry<DataField, String>> entries = template.getRecognitionErrors().entrySet().stream()
                        .sorted(Comparator.comparingInt(x -> x.getKey().getPage())).collect(Collectors.toList());
        for (Map.Entry<DataField, String> entry : entries) {
            out.println(String.format("<h4 style='color: #000; font-weight: bold'><span class='%s' title='%s'></span> Data field <i>%s</i>, page %d</h4>\n",
                    "icon-alert-warning", escapeHtml(entry.getValue()).replaceAll("'", "\\\\'"), escapeHtml(entry.getKey().getName()),
                    entry.getKey().getPage()));
            out.println("<table class=\"table table-striped table-hover table-bordered\">\n" +
                    "<style type='text/css'>td {white-space: pre-line}</style>");
            out.println("<thead>");
            out.println("<tr>");
            out.println("<th class=\"col-xs-2 col-sm-2 col-md-2\">Selector</th>\n" +
                    "<th class=\"col-xs-6 col-sm-6 col-md-6\">Property</th>\n" +
                    "<th class=\"col-xs-2 col-sm-4 col-md-4\">Error</th>");
            out.println("</tr>");
            out.println("</thead>");
            out.println("<tbody>");
            List<Selector> selectorList = entry.getKey().getSelectorList();
            for (int i = 0; i < selectorList.size(); i++) {
                Selector selector = selectorList.get(i);
                out.println("<tr>");
                out.println(String.format("<td class=\"col-xs-2 col-sm-2 col-md-2\">%s</td>\n", escapeHtml(selector.getHumanReadableName())));
                out.println(String.format("<td class=\"col-xs-6 col-sm-6 col-md-6\">%s</td>\n", escapeHtml(selector.getHumanReadableValue())));
                // The error cell is emitted once on the first row with rowspan equal to the
                // selector count, so later rows have only two cells. For three selectors, row 0
                // carries rowspan="3" and rows 1 and 2 print a blank line instead. With no
                // selectors, the body stays empty.
                if (i == 0) {
                    out.print(String.format("<td rowspan=\"%d\" class=\"col-xs-4 col-sm-4 col-md-4\">", selectorList.size()));
                    out.println(String.format("<p>%s</p>", escapeHtml(entry.getValue())));
                    out.println("</td>");
                } else {
                    out.println("");
                }
                out.println("</tr>");
            }
            out.println("</tbody>");
            out.println("</table>");
        }
    }

    /**
     * The outer list index is treated as a zero-based page index, so annotations at index 0 are
     * reported as page 1. Each annotation gets its own two-column table.
     */
    private void printBadParsedDatafields(PrintWriter out, ExpertJsonTemplate badAnnos) {
        out.println("<h3>Invalid data fields</h3>");
        for (int i = 0; i < badAnnos.getDatafields().size(); i++)
            for (JsonAnnotation anno : badAnnos.getDatafields().get(i)) {
                ExpertJsonAnnotation annotation = (ExpertJsonAnnotation) anno;
                out.println(String.format("<h4 style='font-weight: bold'><span class='icon-alert-warning' title='%s'></span> Data field <i>%s</i>, page %d</h4>\n",
                        escapeHtml(annotation.getResult().getText()), escapeHtml(annotation.getName()), i + 1));
                out.println("<table class=\"table table-striped table-hover table-bordered\">");
                out.println("<thead>");
                out.println("<tr>");
                out.println("<th class=\"col-xs-8 col-sm-8 col-md-8\">Annotation text</th>\n" +
                        "<th class=\"col-xs-4 col-sm-4 col-md-4\">Error</th>");
                out.println("</tr>");
                out.println("</thead>");
                out.println("<tbody>");
                out.println("<tr>");
                // Escaping happens before newlines become <br>, so the inserted tags survive while
                // any markup in the annotation text is shown literally.
                out.println(String.format("<td class=\"col-xs-8 col-sm-8 col-md-8\">%s</td>\n", escapeHtml(annotation.getComment()).replaceAll("\\n", "<br>")));
                out.println(String.format("<td class=\"col-xs-4 col-sm-4 col-md-4\">%s</td>\n", escapeHtml(annotation.getResult().getText()).replaceAll("\\n", "<br>")));
                out.println("</tr>");
                out.println("</tbody>");
                out.println("</table>");
            }
    }

    private void printTemplate(HttpServletRequest request,PrintWriter out, Template template) {
        // This sorts the template's own list, so the stored template keeps page order after this
        // call. Fields on the same page keep their previous relative order because List.sort is
        // stable.
        template.getDataFieldList().sort(Comparator.comparingInt(DataField::getPage));
        // The map is keyed by data field name and is dereferenced for every selector row, so it
        // must be present in the session whenever a template is.
        Map<String, List<List<TPIGroup>>> values = (Map<String, List<List<TPIGroup>>>) request.getSession().getAttribute("template_values");
        //print fields, selectors, values
        List<DataField> dataFieldList = template.getDataFieldList();
        for (int k = 0; k < dataFieldList.size(); k++) {
            DataField dataField = dataFieldList.get(k);
            // printDataFieldName calls isEmpty on this value, so getError must return an empty
            // string rather than null for a field without errors.
            String error = template.getError(dataField);
            printDataFieldName(out, dataField, error);

            out.println("<table class=\"table table-striped table-hover table-bordered\">\n" +
                    "<style type='text/css'>td {white-space: pre-line}</style>");
            out.println("<thead>");
            out.println("<tr>");

            out.println("<th class=\"col-xs-2 col-sm-2 col-md-2\">Selector</th>\n" +
                    "<th class=\"col-xs-6 col-sm-6 col-md-6\">Property</th>\n" +
                    "<th class=\"col-xs-2 col-sm-4 col-md-4\">Value</th>"
            );
            out.println("</tr>");
            out.println("</thead>");
            out.println("<tbody>");;
            List<Selector> selectorList = dataField.getSelectorList();
            for (int i = 0; i < selectorList.size(); i++) {
                Selector selector = selectorList.get(i);
                out.println("<tr>");
                out.println(String.format("<td class=\"col-xs-2 col-sm-2 col-md-2\">%s</td>\n", escapeHtml(selector.getHumanReadableName())));
                String value;
                // Table selector values are escaped line by line and keep their newlines, which
                // the pre white-space style then displays. Other selectors are escaped and have
                // newlines turned into <br>.
                if (selector instanceof TableSelector) {
                    value = getHTMLStringFromTableSelector(selector.getHumanReadableValue());
                } else {
                    value = escapeHtml(selector.getHumanReadableValue());
                    value = value.replaceAll("\n", "<br>");
                }
                out.println(String.format("<td class=\"col-xs-6 col-sm-6 col-md-6\" style='white-space:pre'>%s</td>\n", value));

                // All groups recognized for this field are flattened into one list across the
                // nested lists. Only the first row prints them, inside a cell spanning every
                // selector row.
                List<TPIGroup> recognized = new ArrayList<>();
                List<List<TPIGroup>> lists = values.get(dataField.getName());
                if (lists != null)
                    lists.forEach(recognized::addAll);
                if (i == 0) {
                    out.print(String.format("<td rowspan=\"%d\" class=\"col-xs-4 col-sm-4 col-md-4\">", selectorList.size()));
                    // Several values are numbered. For two groups this prints "Extracted value 1:"
                    // and "Extracted value 2:", each followed by a blank line. A single value is
                    // printed without a label, and none leaves the cell empty.
                    if (recognized.size() > 1)
                        for (int j = 0; j < recognized.size(); j++) {
                            out.print(String.format("<b><i>Extracted value %d: </i></b>", j + 1));
                            if (recognized.get(j) instanceof PIBunch && ((PIBunch) recognized.get(j)).isImage())
                                out.print("<br>"); // line break before an image
                            out.print(HTMLUtils.getHTML(recognized.get(j)));
                            out.print("<br><br>");
                        }
                    else if (!recognized.isEmpty()) {
                        out.print(HTMLUtils.getHTML(recognized.get(0)));
                    }
                    out.println("</td>");
                } else {
                    out.println("");
                }
                out.println("</tr>");
            }
            out.println("</tbody>");
            out.println("</table>");
        }
    }

    /**
     * A field without error gets a plain heading with cardinality icons. Both flags together show
     * only the star, one flag shows its own icon, and neither flag shows no icon. A field with an
     * error gets the warning heading, whose tooltip is that error, and no cardinality icons.
     */
    private void printDataFieldName(PrintWriter out, DataField dataField, String error) {
        if (error.isEmpty()) {
            out.println(String.format("<h4 style='font-weight: bold'>Data field <b>%s</b>, page %d",
                    escapeHtml(dataField.getName()), dataField.getPage()));
            if (dataField.zeroOrOne() && dataField.oneOrMore()) {
                out.println(String.format("<span style='border: 1px' class='%s' title='%s'></span>", "glyphicon glyphicon-star",
                        "Can match any number of values"));
            } else {
                if (dataField.zeroOrOne()) {
                    out.println(String.format("<span class='%s' title='%s'></span>", "glyphicon glyphicon-question-sign",
                            "Can match zero values"));
                }
                if (dataField.oneOrMore()) {
                    out.println(String.format("<span class='%s' title='%s'></span>", "glyphicon glyphicon-plus-sign",
                            "Can match more than one value"));
                }
            }
            out.println("</h4>\n");
        } else {
            out.println(String.format("<h4 style='color: #000; font-weight: bold'><span class='%s' title='%s'></span> Data field <b>%s</b>, page %d</h4>\n",
                    "icon-alert-warning", escapeHtml(error), escapeHtml(dataField.getName()), dataField.getPage()));
        }
    }

    /**
     * Every line after the one containing "Generated parameters:" is wrapped in italics, but the
     * marker line itself is not, because the flag is set after that line is added. For example,
     * "a\nGenerated parameters:\nx" becomes "a\nGenerated parameters:\n<i>x</i>". Trailing empty
     * lines are dropped by split.
     */
    private String getHTMLStringFromTableSelector(String s) {
        List<String> params = new ArrayList<>();
        boolean italicTag = false;
        for (String line : s.split("\n")) {
            if (italicTag) {
                params.add("<i>" + escapeHtml(line) + "</i>");
            } else {
                params.add(escapeHtml(line));
            }
            if (line.contains("Generated parameters:")) {
                italicTag = true;
            }
        }
        return String.join("\n", params);
    }

    /**
     * Returns null for null input, which String.format then prints as the text "null". Escapes the
     * five HTML-significant characters, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". The
     * single quote matters because the title attributes built here are single-quoted.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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
     * The label is chosen by priority: any invalid annotation, parsing error or recognition error
     * gives "Fix", a non-empty template gives "Edit", and otherwise "Define". Every label links to
     * the same editor page. Without a template, the empty floating div is still printed so the
     * surrounding layout keeps its structure.
     */
    private void printTemplateButtons(PrintWriter out, ExpertJsonTemplate badAnnos, Template template) {
        out.println("<div style=\"float:left\">");
        if (template != null) {
            String message;
            String icon;
            if ((badAnnos != null && !badAnnos.getFlattenDatafields().isEmpty()) ||
                    !template.getParsingErrors().isEmpty() || !template.getRecognitionErrors().isEmpty()) {
                message = "Fix data fields";
                icon = "icon-wrench";
            } else if (!template.isEmpty()) {
                message = "Edit data fields";
                icon = "glyphicon glyphicon-pencil";
            } else {
                message = "Define data fields";
                icon = "glyphicon glyphicon-plus";
            }
            out.print(String.format("<a class=\"btn pdf2data-btn\" href=\"./editor/editTemplate\" role=\"button\">%s <span class='%s'></span></a>", message, icon));
        }
        out.println("</div>");
    }
}
