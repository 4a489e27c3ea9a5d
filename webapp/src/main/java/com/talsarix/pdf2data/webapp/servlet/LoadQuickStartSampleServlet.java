/*
 * Starts a session on the bundled quick start sample. Each POST creates a new storage folder named
 * by a random UUID under dir.temp, copies /files/quick_start_sample.pdf from the web application
 * into it, and records it as template_name and template_source together with the storage path.
 * Earlier template and upload state is cleared first, and failures are stored as the session's
 * exception attribute.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.DocumentSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoadQuickStartSampleServlet extends HttpServlet {
    private String folder;
    private Properties prop;

    public void init() {
        prop = PropertyServletContextListener.getWebProperties();
        folder = prop.getProperty("dir.temp");
        new File(folder).mkdirs();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        cleanSessionParams(request);
        HttpSession session = request.getSession();
        // The trailing slash lets other servlets append file names straight onto storage.
        String storage = folder + UUID.randomUUID().toString() + "/";
        try {
            String templateFileName = "quick_start_sample.pdf";
            // Set before the copy, so it remains even if the copy fails, whereas template_name,
            // storage and template_source are set only after success.
            session.setAttribute("template_name_for_view", templateFileName);

            new File(storage).mkdirs();
            Files.copy(new File(request.getServletContext().getRealPath("/files/" + "quick_start_sample.pdf")).toPath(),
                    new File(storage + templateFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);

            session.setAttribute("template_name", templateFileName);
            session.setAttribute("storage", storage);
            session.setAttribute("template_source", new DocumentSource(storage + templateFileName));
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            session.setAttribute("exception", ex);
        }
    }

    private void cleanSessionParams(HttpServletRequest request) {
        HttpSession session = request.getSession();
        session.removeAttribute("storage");
        session.removeAttribute("template_name");
        session.removeAttribute("service_message");
        session.removeAttribute("exception");
        session.removeAttribute("fileName");
        session.removeAttribute("downloadLink");
        session.removeAttribute("rec_service_message");

        session.removeAttribute("template_source");
    }
}
