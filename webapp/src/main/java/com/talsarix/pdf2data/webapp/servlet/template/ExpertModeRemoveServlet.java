/*
 * Removes data fields in expert mode without re-running parsing, fitting or recognition. The
 * posted expert JSON lists the fields to keep, and update prunes the session's last template and
 * values to those. The pruned result is then stored back and returned as editor JSON.
 */
package com.talsarix.pdf2data.webapp.servlet.template;

import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.webapp.json.JsonFactory;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.talsarix.pdf2data.webapp.utils.TemplateUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ExpertModeRemoveServlet extends ExpertModeServlet {

    @Override
    protected void doPost(HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // Reads the request body as one string, with lines joined by the platform line separator.
        String json = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        HttpSession session = req.getSession();
        Template template =
                (Template) req.getSession().getAttribute("last_template");
        Map<String, List<List<TPIGroup>>> recElements =
                (Map<String, List<List<TPIGroup>>>) req.getSession().getAttribute(
                        "last_template_values");
        try {
            final ExpertJsonTemplate expertJsonTemplate = ExpertJsonTemplate.getInstance(json);
            // update needs "last_template" to be set. With a null template it throws inside
            // update, and the generic Exception branch handles it.
            final Pair<Template, Map<String, List<List<TPIGroup>>>> pair =
                    update(expertJsonTemplate, template, recElements);
            template = pair.getKey();
            recElements = pair.getValue();
            session.setAttribute("bad_expert_parsed",
                    TemplateUtils.buildBadParsedExpertJson(template, expertJsonTemplate, false));
            json = processTemplate(template, session, recElements, req);
        } catch (TemplateParsingException e) {
            // After a parsing error, the reply is built from the pruned template with runtime
            // errors included.
            json = mergeJson(JsonFactory.getJsonForExpertMode(template), req, recElements, template, true);
        } catch (OutOfMemoryError e) {
            // do nothing
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every outcome and stores whatever template and values hold at that point;
            // json is printed as last assigned.
            setSessionAttributes(session, template, recElements);
            printJson(resp, json);
        }
    }
}
