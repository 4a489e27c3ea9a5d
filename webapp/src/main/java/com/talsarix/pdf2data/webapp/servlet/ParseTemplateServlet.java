/*
 * Handles a POST that parses the PDF held in the session as "template_source" into a template,
 * runs recognition on it, and leaves every result and message in session attributes rather than in
 * the response body. It clears the previous results, checks the document's permissions, then runs
 * parsing and recognition as a Task on a single-thread executor with a 45-second limit. Failures
 * are sorted by type into the permission, license, service or exception attributes, and
 * PermissionServlet later reads "template_permission" and "license_message" from the same session.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentAnnotationsDeniedException;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.io.permission.Permission;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.talsarix.pdf2data.webapp.lib.WebLibFactory;
import com.talsarix.pdf2data.webapp.servlet.template.ExpertModeServlet;
import com.talsarix.pdf2data.webapp.servlet.template.UserModeServlet;
import com.talsarix.pdf2data.webapp.utils.TemplateUtils;
import com.itextpdf.licensekey.LicenseKeyException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ParseTemplateServlet extends RecognitionServlet {

    /**
     * Limit for parsing plus recognition together; if the task runs longer, it is cancelled and a
     * timeout message is stored instead of a template.
     */
    private static final int TIMEOUT_IN_SECONDS = 45;
    /**
     * Shown when the parsed template is empty and the source's annotations were not extracted; in
     * that case the annotations are also removed from the source.
     */
    public static final String ANNOTATIONS_MESSAGE =
            "Error occurred during parsing annotations. They are ignored and will be deleted after document overwriting.";

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        // Removes the previous parse's results so that none of them outlive a new attempt;
        // "template_permission" and "license_message" are kept here and are overwritten or removed
        // further down.
        cleanSessionParams(request);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        HttpSession session = request.getSession();
        try {
            DocumentSource templateSource = (DocumentSource) session.getAttribute("template_source");

            // With no uploaded source the request ends here, leaving only the cleared attributes
            // and submitting no task.
            if (templateSource == null) {
                return;
            }

            PdfLibFactory pdfLibFactory = PdfLibFactory.getInstance();

            Permission permission = pdfLibFactory.getPermissionProcessor().getPermission(templateSource);
            // Stored before the checks, even when null, so that PermissionServlet reports on this
            // document rather than an earlier one.
            session.setAttribute("template_permission", permission);
            // The checks run in order: unreadable document, then extraction denied, then
            // annotation access denied; each message ends up in "permission_message" through the
            // first catch.
            if (permission == null) {
                throw new DocumentExtractionDeniedException(
                        "Error during reading file. Either the file is not a valid PDF document, " +
                        "custom encryption is used, or user password has been set.");
            } else if (!permission.extractive()) {
                throw new DocumentExtractionDeniedException();
            } else if (!permission.annotated()) {
                throw new DocumentAnnotationsDeniedException("Document is encrypted." +
                        " Use unencrypted document.");
            }

            // Calls the static clean of both mode servlets before a new template is produced.
            UserModeServlet.clean();
            ExpertModeServlet.clean();

            Future<TemplateBunch> future = executor.submit(new Task(templateSource));
            // Shutting down right after the single submit lets awaitTermination wait for exactly
            // that task.
            executor.shutdown();
            // awaitTermination returns false if the task is still running after 45 seconds;
            // cancel(true) then interrupts the worker thread and the future is never read.
            if (!executor.awaitTermination(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                // In case of timeout
                future.cancel(true);
                session.setAttribute("service_message", "Parsing of your template has timed out.");
            } else {
                // get rethrows any failure from Task.call wrapped in an ExecutionException, which
                // is handled below.
                TemplateBunch bunch = future.get();
                Template template = bunch.template;
                session.setAttribute("template", template);
                session.setAttribute("last_template", template);
                session.setAttribute("last_template_values", bunch.recElements);
                session.setAttribute("template_values", bunch.recElements);

                // An empty template whose annotations could not be extracted means the annotations
                // are unusable, so they are stripped from the source and the user is told.
                if (template.isEmpty() && !pdfLibFactory.getPdfAnnotationUtil().isAnnotationsExtracted(templateSource)) {
                    pdfLibFactory.getPdfPreprocessor().removeAnnotations(templateSource);

                    session.setAttribute("service_message", ParseTemplateServlet.ANNOTATIONS_MESSAGE);
                }

                // Setting expert version of json
                String expertJsonString = WebLibFactory.getInstance().getAnnotationProcessor().parseAnnotationsToJSON(templateSource);
                // The expert JSON, built from the source's annotations, adds runtime errors to the
                // template and supplies the field name order and the "bad_expert_parsed" view.
                ExpertJsonTemplate expertJsonTemplate = ExpertJsonTemplate.getInstance(expertJsonString);
                TemplateUtils.addRuntimeErrors(template, expertJsonTemplate);
                session.setAttribute("order", TemplateUtils.getNamesOrderly(expertJsonTemplate));
                session.setAttribute("bad_expert_parsed", TemplateUtils.buildBadParsedExpertJson(template, expertJsonTemplate));
                // A successful parse clears any license message left by an earlier failed attempt.
                session.removeAttribute("license_message");
            }
        } catch (DocumentExtractionDeniedException | DocumentAnnotationsDeniedException e) {
            session.setAttribute("permission_message", e.getMessage());
        } catch (ExecutionException e) {
            // The real error lies under the wrappers of the task and of the reflective call. It is
            // sorted into a license message, a parsing message, or a generic "exception" attribute.
            Throwable cause = e.getCause();
            // For example, a LicenseKeyException thrown inside recognizeImpl arrives as
            // ExecutionException, then ExecutionException from recognize, then
            // InvocationTargetException; the loop stops at the license exception.
            while (cause instanceof ExecutionException || cause instanceof InvocationTargetException) {
                cause = cause.getCause();
            }
            if (cause instanceof LicenseKeyException) {
                session.setAttribute("license_message", "Loaded license key is invalid.");
            } else if (cause instanceof TemplateParsingException) {
                session.setAttribute("service_message", cause.getMessage());
            } else {
                // The outer exception is stored and printed, not the unwrapped cause.
                e.printStackTrace();
                session.setAttribute("exception", e);
            }
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            session.setAttribute("exception", ex);
        }
    }

    /**
     * Clears every result and message attribute that doPost may set, except "template_permission"
     * and "license_message".
     */
    private void cleanSessionParams(HttpServletRequest request) {
        HttpSession session = request.getSession();
        session.removeAttribute("answers");
        session.removeAttribute("template");
        session.removeAttribute("template_values");
        session.removeAttribute("service_message");
        session.removeAttribute("exception");
        session.removeAttribute("bad_expert_parsed");
        session.removeAttribute("bad_user_parsed");
        session.removeAttribute("last_template");
        session.removeAttribute("last_template_values");
        session.removeAttribute("order");
        session.removeAttribute("permission_message");
    }

    /**
     * Parses the template by the source's file name, then recognizes it, and counts any runtime
     * error as a failure.
     */
    private class Task implements Callable<TemplateBunch> {
        DocumentSource source;

        Task(DocumentSource file) {
            this.source = file;
        }

        @Override
        public TemplateBunch call() throws IOException, ExecutionException, TemplateParsingException {

            TemplateBunch result = new TemplateBunch();
            result.template = PdfLibFactory.getInstance().getTemplateParser().parseTemplate(source.getFileName());
            result.recElements = recognize(result.template, source);

            // Only the first runtime error, in the map's iteration order, is thrown; doPost then
            // sorts it by type like any other cause.
            List<Exception> exceptions = new ArrayList<>(result.template.getRuntimeErrors().values());
            if (!exceptions.isEmpty()) {
                throw new ExecutionException(exceptions.get(0));
            }

            return result;
        }
    }

    /**
     * Pairs the parsed template with its recognition results so that both come back from one
     * Future.
     */
    private class TemplateBunch {
        Template template;
        Map<String, List<List<TPIGroup>>> recElements;
    }
}
