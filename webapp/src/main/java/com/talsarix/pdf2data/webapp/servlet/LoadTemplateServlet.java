/*
 * Handles the template page. GET forwards to the page's JSP. POST first clears the session's
 * workspace attributes, then parses the multipart body with Commons FileUpload. It stores the
 * first uploaded file under a new random directory inside the configured temp folder, and records
 * that directory and a DocumentSource for the file in the session. Failures leave no template and
 * are reported only through session attributes, since nothing is written to the response body.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.DocumentSource;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The template page: GET shows it, POST takes the user's own template PDF (multipart) into a fresh
 * storage directory, as LoadQuickStartSampleServlet does with the sample.
 */
public class LoadTemplateServlet extends HttpServlet {
    /**
     * 20 MiB, or 20,971,520 bytes, is both the whole-request limit and the in-memory threshold, so
     * any file within the limit is held in memory rather than spilled to the temp repository.
     */
    private static final int MAX_SIZE = 1024 * 1024 * 20;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req.getRequestDispatcher("/load_template.jsp").forward(req, resp);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        HttpSession session = request.getSession();
        // The new template replaces the whole workspace, so a refused upload leaves no template.
        for (String key : new String[]{"storage", "template_name", "service_message", "exception", "fileName",
                "downloadLink", "rec_service_message", "template_source", "template_name_for_view"}) {
            session.removeAttribute(key);
        }
        // The storage path is built by plain concatenation, so dir.temp must end with a separator
        // for each new directory to sit inside it.
        String folder = PropertyServletContextListener.getWebProperties().getProperty("dir.temp");
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(MAX_SIZE);
        factory.setRepository(new File(folder + "/temp/"));
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setSizeMax(MAX_SIZE);
        try {
            // Only the first file item is stored, because the return below ends the loop, and form
            // fields are skipped.
            for (FileItem fi : upload.parseRequest(request)) {
                if (!fi.isFormField()) {
                    String fileName = fi.getName();
                    // Strips any client-side path with either separator, so "C:\docs\a.pdf" gives
                    // "a.pdf"; a name with no separator gives -1 + 1 = 0 and is kept whole.
                    String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                    String storage = folder + UUID.randomUUID() + "/";
                    File file = new File(storage + name);
                    // As in LoadFileServlet: a name that resolves outside the storage directory is refused.
                    if (!new File(storage).getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    // The directory is created only after the check passes, so a refused name
                    // leaves no empty directory behind.
                    new File(storage).mkdirs();
                    fi.write(file);
                    // The session attributes are set only after the write succeeds, so a failed
                    // write leaves the cleared session without a template.
                    session.setAttribute("template_name_for_view", name);
                    session.setAttribute("template_name", name);
                    session.setAttribute("storage", storage);
                    session.setAttribute("template_source", new DocumentSource(storage + name));
                    return;
                }
            }
        } catch (FileUploadBase.SizeLimitExceededException e) {
            session.setAttribute("service_message", "Your file is greater than limit size 20MB.");
        } catch (FileUploadException e) {
            session.setAttribute("service_message", "Please update this page and try to upload your file again.");
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            session.setAttribute("exception", ex);
        }
    }
}
