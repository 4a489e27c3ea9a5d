/*
 * Reads a rectangle and a page number as JSON from the request body, builds a one-field template
 * around that rectangle, and runs recognition against the session's template file. It writes the
 * recognized table headers back as plain text lines. The response is written in a finally block,
 * so it is always sent, and it is empty whenever anything failed.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.selector.impl.PageSelector;
import com.talsarix.pdf2data.selector.impl.table.FrequencyTableSelector;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TableHeadersServlet extends RecognitionServlet {
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The whole request body is read into one string, with lines joined by the platform
        // separator.
        String json = req.getReader().lines()
                .collect(Collectors.joining(System.lineSeparator()));
        HttpSession session = req.getSession();
        // The two attributes are concatenated without a separator, so "storage" has to end with
        // one to form a valid path.
        String templateFile = (String) session.getAttribute("storage") + session.getAttribute("template_name");
        Map<String, List<List<TPIGroup>>> recElements = null;
        try {
            Template template = buildTemplate(json);
            File file = new File(templateFile);
            recElements = recognize(template, new DocumentSource(file.getAbsolutePath()));
            // Any parsing, recognition or runtime error throws away the results so that nothing is
            // printed; the exception thrown here is caught just below and only logged.
            if (!template.getParsingErrors().isEmpty() || !template.getRecognitionErrors().isEmpty() || template.hasRuntimeErrors()) {
                recElements = null;
                throw new TemplateParsingException("There are several errors during recognition.");
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            resp.setContentType("application/json");
            PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8), true);
            // Nothing was recognized if building the template or recognition failed
            if (recElements != null) {
                // Reads the results for "df", the single field built by buildTemplate; the break
                // after the inner loop means only the first non-empty list is printed, so [[],
                // [table]] skips the empty list and prints the table's headers.
                for (List<TPIGroup> list : recElements.get("df")) {
                    if (list.isEmpty()) {
                        continue;
                    }
                    for (TPIGroup group : list) {
                        // For a table, each header cell goes on its own line; any other group is
                        // printed whole through toString.
                        if (group instanceof TPITable) {
                            for (TPITableCell cell : ((TPITable) group).getHeaders().getCells()) {
                                out.println(cell.toString());
                            }
                        } else {
                            out.println(group.toString());
                        }
                    }
                    break;
                }
            }
            out.close();
        }
    }

    /**
     * Builds a template with one field named "df", which must match the key doPost reads, limited
     * to one page, the rectangle and a frequency-based table selector, added in that order. For
     * example, left 10, bottom 20, right 300, top 400 give Rectangle(10, 20, 300, 400).
     */
    private Template buildTemplate(String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // If the JSON is malformed, readValue throws an IOException, which doPost catches as an
        // ordinary Exception.
        RectangleForTableHeaders object = mapper.readValue(json, RectangleForTableHeaders.class);
        Template template = new Template();
        Rectangle rectangle = new Rectangle(object.left, object.bottom, object.right, object.top);
        DataField df = new DataField(rectangle);
        df.setName("df");
        df.setPage(object.page);
        PageSelector ps = new PageSelector(object.page);
        df.getSelectorList().add(ps);
        BoundarySelector boundarySelector = new BoundarySelector();
        boundarySelector.fit(null, rectangle);
        df.getSelectorList().add(boundarySelector);
        FrequencyTableSelector frequencyTableSelector = new FrequencyTableSelector.Builder(rectangle).build();
        df.getSelectorList().add(frequencyTableSelector);
        template.add(df);
        return template;
    }
}
