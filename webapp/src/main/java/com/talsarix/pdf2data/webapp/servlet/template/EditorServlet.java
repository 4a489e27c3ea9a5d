/*
 * Base for the template editor servlets. It runs the parse, fit and recognition stages against the
 * session's document. Each stage gets its own single-thread executor and a fixed timeout, and the
 * outcome is kept in the session. The last template and its recognized values are stored under
 * "last_template" and "last_template_values", and doGet replays them. Subclasses decide the JSON
 * shape through getJsonForEditor and mergeJson. processTemplate is the final step of a successful
 * run, while setTimeoutError and setParsingError turn every data field into an empty result
 * carrying a runtime error.
 */
package com.talsarix.pdf2data.webapp.servlet.template;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.RecognitionTimeoutException;
import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.webapp.json.JsonAnnotation;
import com.talsarix.pdf2data.webapp.json.JsonTemplate;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonAnnotation;
import com.talsarix.pdf2data.webapp.task.RecognitionTask;
import com.talsarix.pdf2data.webapp.task.TemplateFitTask;
import com.talsarix.pdf2data.webapp.task.TemplateParseTask;
import com.talsarix.pdf2data.webapp.utils.TemplateUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class EditorServlet extends HttpServlet {
    // recognition timeout of user request
    final int RECOGNITION_TIMEOUT_IN_SECONDS = 45;
    // parse timeout of user request
    final int PARSE_TIMEOUT_IN_SECONDS = 5;
    // fit timeout of user request
    final int FIT_TIMEOUT_IN_SECONDS = 40;

    /**
     * Replays the stored last result with runtime errors included. When the session holds no
     * template, nothing is written and the response body stays empty. The values map may be null
     * and is passed on as is.
     */
    protected void doGet(HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final Template template =
                (Template) req.getSession().getAttribute("last_template");
        final Map<String, List<List<TPIGroup>>> answers = (Map<String, List<List<TPIGroup>>>) req
                .getSession().getAttribute("last_template_values");
        if (template != null) {
            String json = mergeJson(getJsonForEditor(template), req, answers, template, true);
            printJson(resp, json);
        }
    }

    protected abstract String getJsonForEditor(final Template tmpl);

    /**
     * Encodes the text as UTF-8 straight onto the response's byte stream. Closing the writer
     * flushes everything written.
     */
    void printJson(final HttpServletResponse resp, final String json) throws IOException {
        resp.setContentType("application/json");
        PrintWriter out =
                new PrintWriter(new OutputStreamWriter(resp.getOutputStream(),
                        StandardCharsets.UTF_8), true);
        out.print(json);
        out.close();
    }

    /**
     * A null argument leaves the existing session value in place, so a stage that failed before
     * producing a template or values does not erase the previous run's results.
     */
    void setSessionAttributes(final HttpSession session, final Template template,
            final Map<String, List<List<TPIGroup>>> recElements) {
        if (template != null) {
            session.setAttribute("last_template", template);
        }
        if (recElements != null) {
            session.setAttribute("last_template_values", recElements);
        }
    }

    /**
     * Builds a map with an empty list for each data field name and attaches a timeout error to
     * each field, so the editor shows every field as failed. A null template yields an empty map.
     * Fields with the same name share one key.
     */
    Map<String, List<List<TPIGroup>>> setTimeoutError(final Template template) {
        Map<String, List<List<TPIGroup>>> recElements = new HashMap<>();
        if (template != null) {
            for (DataField dataField : template.getDataFieldList()) {
                recElements.put(dataField.getName(), new ArrayList<>());
                template.setRuntimeError(dataField,
                        new RecognitionTimeoutException("Your request has timed out."));
            }
        }
        return recElements;
    }

    /**
     * Same shape as setTimeoutError, but the error attached to each field carries the parsing
     * message.
     */
    Map<String, List<List<TPIGroup>>> setParsingError(final Template template) {
        Map<String, List<List<TPIGroup>>> recElements = new HashMap<>();
        if (template != null) {
            for (DataField dataField : template.getDataFieldList()) {
                recElements.put(dataField.getName(), new ArrayList<>());
                template.setRuntimeError(
                        dataField,
                        new RecognitionTimeoutException(
                                "Error occurred during parsing the document."));
            }
        }
        return recElements;
    }

    /**
     * The task receives a new DocumentSource constructed from source rather than source itself.
     * Recognition may take up to 45 seconds, after which RecognitionTimeoutException is thrown. A
     * failure inside the task arrives wrapped in ExecutionException.
     */
    Map<String, List<List<TPIGroup>>> recognize(final Template template, final DocumentSource source)
            throws InterruptedException, RecognitionTimeoutException, ExecutionException {
        ExecutorService executor = getExecutorService();
        DocumentSource copySource = new DocumentSource(source);
        Future<Map<String, List<List<TPIGroup>>>> future =
                executor.submit(new RecognitionTask(template, copySource));
        return (Map<String, List<List<TPIGroup>>>) runExecutor(executor, future,
                RECOGNITION_TIMEOUT_IN_SECONDS);
    }

    /**
     * Parsing the JSON text into a Template is allowed 5 seconds. A parse error raised inside the
     * task reaches the caller wrapped in ExecutionException.
     */
    Template parse(final String json) throws ExecutionException, InterruptedException,
            RecognitionTimeoutException {
        ExecutorService executor = getExecutorService();
        Future<Template> future = executor.submit(new TemplateParseTask(json));
        return (Template) runExecutor(executor, future, PARSE_TIMEOUT_IN_SECONDS);
    }

    /**
     * Runs the fit task under the 40-second limit and returns the Template it produces. Callers
     * use that result in place of the template they passed.
     */
    Template fit(final DocumentSource src, final Template template) throws ExecutionException,
            InterruptedException, RecognitionTimeoutException {
        ExecutorService executor = getExecutorService();
        Future<Template> future = executor.submit(new TemplateFitTask(src, template));
        return (Template) runExecutor(executor, future, FIT_TIMEOUT_IN_SECONDS);
    }

    /**
     * The valid part of the template and its cleaned values are stored before the validity check,
     * so they are kept even when an exception follows. An invalid template is tolerated only in
     * UserModeServlet, and only while the request's "only_user_mode" is false. "service_message" is
     * cleared only on success.
     */
    String processTemplate(final Template template, final HttpSession session,
            final Map<String, List<List<TPIGroup>>> recElements, final HttpServletRequest req)
            throws TemplateParsingException, IOException {
        Template validTemplate = template.getValidTemplate();
        session.setAttribute("template", validTemplate);
        session.setAttribute("template_values",
                TemplateUtils.clean(recElements, validTemplate));
        // The OR short-circuits. For any servlet other than UserModeServlet, an invalid template
        // always throws and the request attribute is never read. For UserModeServlet the attribute
        // must be set, because unboxing null would fail.
        if (!template.isValid() && (!(this instanceof UserModeServlet) || (Boolean) req.getAttribute("only_user_mode"))) {
            throw new TemplateParsingException("There are several errors during recognition.");
        }
        session.setAttribute("service_message", null);
        // withErrors is false, so on this success path mergeJson skips adding runtime errors.
        return mergeJson(getJsonForEditor(template), req, recElements, template, false);
    }

    Pair<Template, Map<String, List<List<TPIGroup>>>> update(final JsonTemplate expertJsonTemplate,
            final Template template, final Map<String, List<List<TPIGroup>>> recElements) {
        // The new template keeps the page count but starts with no fields. Only fields whose
        // decorated name matches an annotation are added, in the old template's field order, once
        // per matching annotation.
        Template newTemplate = new Template();
        newTemplate.setNumberOfPages(template.getNumberOfPages());
        Map<String, List<List<TPIGroup>>> newRecElements = new HashMap<>();
        final List<JsonAnnotation> jsonAnnotations = expertJsonTemplate.getFlattenDatafields();
        for (DataField field : template.getDataFieldList()) {
            for (final JsonAnnotation annotation : jsonAnnotations) {
                String name = field.getName();
                // Example: a field "total" that is only zeroOrOne is compared as "total?", so an
                // annotation whose full name is "total" does not keep it. A field that is both
                // zeroOrOne and oneOrMore is compared with a "*" suffix.
                if (field.oneOrMore() && field.zeroOrOne()) {
                    name += "*";
                } else if (field.oneOrMore()) {
                    name += "+";
                } else if (field.zeroOrOne()) {
                    name += "?";
                }
                // Every flattened annotation must be an ExpertJsonAnnotation, or the cast throws
                // ClassCastException.
                if (((ExpertJsonAnnotation) annotation).getFullName().equals(name)) {
                    newTemplate.add(field);
                    // Values are looked up by the plain field name; a field with no stored values
                    // is mapped to null.
                    newRecElements.put(field.getName(), recElements.get(field.getName()));
                }
            }
        }
        return new Pair<>(newTemplate, newRecElements);
    }

    abstract String mergeJson(final String json, HttpServletRequest req,
            final Map<String, List<List<TPIGroup>>> recElements, final Template template,
            final boolean withErrors) throws IOException;

    /**
     * After shutdown, the one submitted task may finish but no new task is accepted. So
     * awaitTermination returns true exactly when that task completed within the limit. future.get
     * then does not block: it returns the result or throws ExecutionException wrapping the task's
     * failure.
     */
    private Object runExecutor(final ExecutorService executor, final Future<?> future, int timeoutValue)
            throws InterruptedException, RecognitionTimeoutException, ExecutionException {
        executor.shutdown();
        if (!executor.awaitTermination(timeoutValue, TimeUnit.SECONDS)) {
            throw getTimeoutException(future);
        }
        return future.get();
    }

    private RecognitionTimeoutException getTimeoutException(final Future<?> future) {
        // cancel(true) interrupts the worker thread; the task stops only if it reacts to the
        // interruption.
        future.cancel(true);
        return new RecognitionTimeoutException("Your request has timed out.");
    }

    /**
     * A fresh executor per call gives each stage its own thread and its own timeout. The thread
     * name ends with the first six characters of a random UUID, which tells workers apart.
     */
    private ExecutorService getExecutorService() {
        return Executors.newSingleThreadExecutor(
                r -> new Thread(r, "pdf2data-thread-" + UUID.randomUUID().toString().substring(0, 6)));
    }
}
