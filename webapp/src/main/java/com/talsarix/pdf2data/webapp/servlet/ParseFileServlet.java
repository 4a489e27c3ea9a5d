/*
 * Runs recognition on the uploaded document against the session's template and stores the result
 * as answers for the download servlets. The POST first gets the document's permissions from the
 * PDF library, stores them as rec_permission and refuses documents that cannot be read, extracted
 * from or annotated. It then runs Task on a single-thread executor and waits at most 45 seconds;
 * Task rotates the document and calls the inherited recognize. All outcomes are reported through
 * session attributes, not the response.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentAnnotationsDeniedException;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.permission.Permission;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;
import com.itextpdf.licensekey.LicenseKeyException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ParseFileServlet extends RecognitionServlet {
    /**
     * Upper bound for one recognition; past it the task is cancelled and a timeout message is
     * stored instead of answers.
     */
    private static final int TIMEOUT_IN_SECONDS = 45;
    Properties prop;
    private String filePath;

    public void init() {
        prop = PropertyServletContextListener.getWebProperties();
        filePath = prop.getProperty("dir.temp");
        new File(filePath).mkdirs();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A GET also clears earlier results, so reopening the page starts from an empty state.
        cleanSessionParams(req);
        req.getRequestDispatcher("./parse_file.jsp").forward(req, resp);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        cleanSessionParams(request);
        // A new executor per request; shutting it down right after submit lets awaitTermination
        // act as the wait for this single task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        HttpSession session = request.getSession();
        try {
            DocumentSource targetSource = (DocumentSource) session.getAttribute("target_source");
            // Without a loaded file nothing runs and the session keeps only the cleared state.
            if (targetSource != null) {
                Template template = (Template) session.getAttribute("template");
                Permission permission = PdfLibFactory.getInstance().getPermissionProcessor().getPermission(targetSource);
                // Stored before the checks, so the PDF download sees this permission even when
                // recognition is refused.
                session.setAttribute("rec_permission", permission);
                // Checks run in order, unreadable (null), then no extraction right, then no
                // annotation right; the first failure is caught below and shown as
                // permission_rec_message.
                if (permission == null) {
                    throw new DocumentExtractionDeniedException("Error during reading file. Either the file is not a " +
                            "valid PDF document, custom encryption is used, or user password has been set.");
                } else if (!permission.extractive()) {
                    throw new DocumentExtractionDeniedException();
                } else if (!permission.annotated()) {
                    throw new DocumentAnnotationsDeniedException("Document is encrypted. Use unencrypted document.");
                }
                Future<Map<String, List<List<TPIGroup>>>> future = executor.submit(new ParseFileServlet.Task(targetSource, template));
                executor.shutdown();
                if (!executor.awaitTermination(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                    // No answers are stored, so the download servlets redirect back to parsing.
                    future.cancel(true);
                    session.setAttribute("rec_service_message", "Recognition of your file has timed out.");
                } else {
                    // The task has finished, so get returns at once or throws ExecutionException
                    // carrying the task's failure.
                    Map<String, List<List<TPIGroup>>> recElements = future.get();
                    session.setAttribute("answers", recElements);
                    session.removeAttribute("license_message");
                }
            }
        } catch (LicenseKeyException e) {
            // Reached when a license error is thrown on the request thread rather than inside the
            // task.
            session.setAttribute("license_message", "Loaded license key is invalid.");
        } catch (DocumentExtractionDeniedException | DocumentAnnotationsDeniedException e) {
            session.setAttribute("permission_rec_message", e.getMessage());
        } catch (ExecutionException e) {
            // A license error thrown inside the task arrives wrapped by the task and the reflective
            // call, so the wrappers are looked through to show the same license message as a
            // direct failure.
            Throwable cause = e.getCause();
            while (cause instanceof ExecutionException || cause instanceof InvocationTargetException) {
                cause = cause.getCause();
            }
            if (cause instanceof LicenseKeyException) {
                session.setAttribute("license_message", "Loaded license key is invalid.");
            } else {
                e.printStackTrace();
                session.setAttribute("exception", e);
            }
        } catch (Exception | OutOfMemoryError ex) {
            // Other failures, including an interrupted wait, are stored for display without
            // printing a stack trace.
            session.setAttribute("exception", ex);
        }
    }

    /**
     * Clears only recognition results and messages; target_source, template and license_message
     * are kept.
     */
    private void cleanSessionParams(HttpServletRequest request) {
        HttpSession session = request.getSession();
        session.removeAttribute("answers");
        session.removeAttribute("rec_service_message");
        session.removeAttribute("exception");
        session.removeAttribute("permission_rec_message");
        session.removeAttribute("rec_permission");
    }

    /**
     * Non-static inner class, so call can use recognize from the enclosing RecognitionServlet.
     */
    private class Task implements Callable<Map<String, List<List<TPIGroup>>>> {
        DocumentSource source;
        Template template;

        Task(DocumentSource documentSource, Template recognitionTemplate) {
            this.source = documentSource;
            this.template = recognitionTemplate;
        }

        @Override
        public Map<String, List<List<TPIGroup>>> call() throws Exception {
            // Rotation is applied to the session's source first; recognition then reads a new
            // DocumentSource built from it.
            PdfLibFactory.getInstance().getPdfPreprocessor().rotate(source);
            return recognize(template, new DocumentSource(source));
        }
    }
}
