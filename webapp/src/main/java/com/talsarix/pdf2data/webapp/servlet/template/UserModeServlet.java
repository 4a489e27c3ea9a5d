/*
 * Handles user-mode edits. The posted user JSON is converted to expert JSON and then follows the
 * same parse, fit and recognition chain as expert mode. Results are stored in the session and
 * returned as user-mode JSON. Before that, fields only expert mode can express are removed, and
 * the value returned by that removal, passed through the "only_user_mode" request attribute,
 * decides whether an invalid template still gets a normal reply. mergeJson adds unparsed,
 * unrecognized and empty fields in user-mode form.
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

public class UserModeServlet extends EditorServlet {
    /**
     * Static and shared by every request of this class, separately from ExpertModeServlet's value.
     */
    private static String lastJson = "";

    public static void clean() {
        lastJson = "";
    }

    protected void doPost(HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        String json = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        HttpSession session = req.getSession();
        // As in expert mode, a repeated body first makes doGet write the stored last result.
        if (json.equals(lastJson)) {
            doGet(req, resp);
        }
        lastJson = json;
        DocumentSource templateSource =
                (DocumentSource) session.getAttribute("template_source");
        // Parsed before the try block, so a failure here ends the request without the error fields
        // or session updates that the catch and finally branches provide.
        UserJsonTemplate userTemplate = UserJsonTemplate.getInstance(json);
        // Both servlets write the same "order" key, so the most recent post in either mode decides
        // the field order.
        session.setAttribute("order",
                TemplateUtils.getNamesOrderly(userTemplate));
        // This flag is read by processTemplate to decide whether an invalid template raises
        // TemplateParsingException. It belongs to this request, not to the shared servlet.
        req.setAttribute("only_user_mode", userTemplate.removeOnlyExpertDatafields());

        Template template = null;
        Map<String, List<List<TPIGroup>>> recElements = null;
        try {
            // Converting to expert JSON lets the shared parse task handle user templates.
            ExpertJsonTemplate expertTemplate = JsonFactory.transformUserToExpert(userTemplate);
            template = parse(expertTemplate.toString());
            // Records which user fields failed to parse. ExpertModeServlet's mergeJson reads this
            // attribute as well.
            session.setAttribute("bad_user_parsed",
                    TemplateUtils.buildBadParsedUserJson(template, userTemplate));
            template = fit(templateSource, template);
            recElements = recognize(template, templateSource);
            json = processTemplate(template, session, recElements, req);
        } catch (TemplateParsingException e) {
            json = mergeJson(JsonFactory.getJsonForUserMode(template), req, recElements, template, true);
        } catch (RecognitionTimeoutException e) {
            // template is null when the parse stage itself timed out, in which case the error map
            // is empty.
            recElements = setTimeoutError(template);
        } catch (OutOfMemoryError e) {
            recElements = setParsingError(template);
        } catch (Exception e) {
            e.printStackTrace();
            recElements = setParsingError(template);
        } finally {
            setSessionAttributes(session, template, recElements);
            printJson(resp, json);
        }
    }

    @Override
    protected String getJsonForEditor(final Template tmpl) {
        return JsonFactory.getJsonForUserMode(tmpl);
    }

    @Override
    String mergeJson(final String json, final HttpServletRequest req,
            final Map<String, List<List<TPIGroup>>> recElements, final Template template,
            final boolean withErrors) throws IOException {
        final HttpSession session = req.getSession();
        final UserJsonTemplate badRecUserTemplate = TemplateUtils.buildBadRecognizedUserJson(template);
        final UserJsonTemplate emptyUserTemplate = TemplateUtils.buildEmptyUserJson(template);
        final ExpertJsonTemplate expertBadParsed =
                (ExpertJsonTemplate) session.getAttribute("bad_expert_parsed");
        final UserJsonTemplate userBadParsed =
                (UserJsonTemplate) session.getAttribute("bad_user_parsed");
        // Combines the expert and user bad-parse records into one user-mode list of unparsed
        // fields.
        final UserJsonTemplate badParsedUserTemplate =
                TemplateUtils.buildBadParsedUserJson(template, expertBadParsed, userBadParsed);
        final UserJsonTemplate jsonTemplate = UserJsonTemplate.getInstance(json);
        TemplateUtils.mergeTemplateAndAnswers(recElements, jsonTemplate);
        if (withErrors) {
            TemplateUtils.addRuntimeErrors(template, jsonTemplate);
        }
        // Groups are appended in the same order as in expert mode: unparsed, then unrecognized,
        // then empty.
        jsonTemplate.addDatafields(badParsedUserTemplate, true);
        jsonTemplate.addDatafields(badRecUserTemplate, true);
        jsonTemplate.addDatafields(emptyUserTemplate, true);
        jsonTemplate.removeEmptyUnnamedDatafields();
        List<String> right_order = (List<String>) req.getSession().getAttribute("order");
        // regroup restores the name order that the latest post saved under "order".
        return TemplateUtils.regroup(jsonTemplate, right_order).toString();
    }
}
