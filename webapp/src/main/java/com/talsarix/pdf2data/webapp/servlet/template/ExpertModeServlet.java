/*
 * Handles expert-mode edits. The posted expert JSON is parsed into a Template, fitted to the
 * session's "template_source" document and run through recognition, each stage with its own
 * timeout. The reply merges in parts that failed to parse, fields that recognized nothing and
 * empty fields, so the editor can show them. The field order of the posted JSON is restored at the
 * end. When a stage fails, every field is marked with a runtime error, and a result is still
 * stored and printed.
 */
package com.talsarix.pdf2data.webapp.servlet.template;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.RecognitionTimeoutException;
import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.webapp.json.JsonFactory;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.talsarix.pdf2data.webapp.json.user.UserJsonTemplate;
import com.talsarix.pdf2data.webapp.utils.TemplateUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ExpertModeServlet extends EditorServlet {

    /**
     * Static, so one value is shared by every request and session of this class; clean resets it
     * to the empty string.
     */
    private static String lastJson = "";

    public static void clean() {
        lastJson = "";
    }

    protected void doPost(HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        String json = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        HttpSession session = req.getSession();
        // A body identical to the previous one makes doGet write the stored last result first.
        if (json.equals(lastJson)) {
            doGet(req, resp);
        }
        lastJson = json;
        DocumentSource templateSource =
                (DocumentSource) session.getAttribute("template_source");
        Template template = null;
        Map<String, List<List<TPIGroup>>> recElements = null;
        try {
            ExpertJsonTemplate expertJsonTemplate = ExpertJsonTemplate.getInstance(json);
            // Saves the field-name order of the posted JSON; mergeJson reads it back to regroup
            // the reply.
            session.setAttribute("order",
                    TemplateUtils.getNamesOrderly(expertJsonTemplate));
            template = parse(expertJsonTemplate.toString());
            // Records which parts of the posted JSON did not parse, before fit and recognition
            // run. Both mergeJson implementations read this session attribute.
            session.setAttribute("bad_expert_parsed",
                    TemplateUtils.buildBadParsedExpertJson(template, expertJsonTemplate, false));
            template = fit(templateSource, template);
            recElements = recognize(template, templateSource);
            json = processTemplate(template, session, recElements, req);
        } catch (TemplateParsingException e) {
            json = mergeJson(JsonFactory.getJsonForExpertMode(template), req, recElements, template, true);
        } catch (RecognitionTimeoutException e) {
            // template is still null if parsing itself timed out, which gives an empty map. At
            // this point json still holds the posted body.
            recElements = setTimeoutError(template);
        } catch (OutOfMemoryError e) {
            recElements = setParsingError(template);
        } catch (Exception e) {
            recElements = setParsingError(template);
            e.printStackTrace();
        } finally {
            setSessionAttributes(session, template, recElements);
            printJson(resp, json);
        }
    }

    @Override
    protected String getJsonForEditor(final Template tmpl) {
        return JsonFactory.getJsonForExpertMode(tmpl);
    }

    @Override
    String mergeJson(final String json, HttpServletRequest req,
            final Map<String, List<List<TPIGroup>>> answers, final Template template,
            final boolean withErrors) throws IOException {
        HttpSession session = req.getSession();
        ExpertJsonTemplate badParsedExpertTemplate =
                (ExpertJsonTemplate) req.getSession().getAttribute(
                        "bad_expert_parsed");
        UserJsonTemplate badParsedUserTemplate =
                (UserJsonTemplate) session.getAttribute("bad_user_parsed");
        // Combines the expert and user bad-parse records with the current template into one set of
        // unparsed fields.
        ExpertJsonTemplate badParsedTemplate =
                TemplateUtils.buildBadParsedExpertJson(template, badParsedExpertTemplate,
                        badParsedUserTemplate);
        ExpertJsonTemplate badRecExpertTemplate =
                TemplateUtils.buildBadRecognizedExpertJson(template);
        ExpertJsonTemplate emptyExpertTemplate = TemplateUtils.buildEmptyExpertJson(template);
        ExpertJsonTemplate jsonTemplate = ExpertJsonTemplate.getInstance(json);
        // Writes recognized values into the editor JSON's fields before the extra field groups are
        // appended.
        TemplateUtils.mergeTemplateAndAnswers(answers, jsonTemplate);
        if (withErrors) {
            TemplateUtils.addRuntimeErrors(template, jsonTemplate);
        }
        // Appends the groups in this order: unparsed fields, then unrecognized ones, then empty
        // ones. Unnamed fields left empty are removed afterwards.
        jsonTemplate.addDatafields(badParsedTemplate, true);
        jsonTemplate.addDatafields(badRecExpertTemplate, true);
        jsonTemplate.addDatafields(emptyExpertTemplate, true);
        jsonTemplate.removeEmptyUnnamedDatafields();
        List<String> right_order = (List<String>) req.getSession().getAttribute("order");
        // Reorders the fields by the name list saved in the session under "order".
        return TemplateUtils.regroup(jsonTemplate, right_order).toString();
    }
}
