/*
 * Two-step download of a recognition result PDF. A POST decides which file to offer and stores it
 * in the session as pdf_for_download, and a later GET streams that file as an attachment. When the
 * document's permission allows annotations, the POST has the PDF library write the session's
 * answers into a "[rec] " copy in the storage folder; otherwise the uploaded original is offered.
 * Both steps need target_source and answers in the session and redirect to parseFile without them.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.permission.Permission;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.structure.TPIGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DownloadRecFileServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws IOException {
        ServletContext context = getServletContext();
        HttpSession session = req.getSession();
        DocumentSource targetSource = (DocumentSource) session.getAttribute("target_source");
        Map<String, List<List<TPIGroup>>> answers = (Map<String, List<List<TPIGroup>>>) session.getAttribute("answers");
        // The GET also needs pdf_for_download, so calling it before a successful POST sends the
        // user back to parsing instead of streaming nothing.
        if (targetSource == null || answers == null || session.getAttribute("pdf_for_download") == null) {
            response.sendRedirect("./parseFile");
            return;
        }
        writeFile(response, context, session, (File) session.getAttribute("pdf_for_download"));
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = req.getSession();
        // The previous choice is dropped first, so a failed POST leaves nothing for a later GET to
        // serve.
        session.removeAttribute("pdf_for_download");
        // Example: an upload named invoice.pdf yields "[rec] invoice.pdf" beside it; storage is a
        // plain prefix and must end with a separator, as the quick start servlet's value does.
        String newFileName = "[rec] " + session.getAttribute("fileName");
        DocumentSource targetSource = (DocumentSource) session.getAttribute("target_source");
        String storagePath = (String) session.getAttribute("storage");
        Map<String, List<List<TPIGroup>>> answers = (Map<String, List<List<TPIGroup>>>) session.getAttribute("answers");
        if (targetSource == null || answers == null) {
            response.sendRedirect("./parseFile");
            return;
        }

        try {
            Permission permission = (Permission) session.getAttribute("rec_permission");
            // rec_permission is stored by the parse step; without it, or without the annotation
            // right, no annotated copy is written and the original document path is offered.
            if (permission != null && permission.annotated()) {
                PdfLibFactory.getInstance().getPdfWriter().writeResultsToPDF(targetSource, storagePath + newFileName, answers);
                File file = new File(storagePath + newFileName);
                if (!file.exists()) {
                    throw new ServletException("File doesn't exists on server.");
                }
                session.setAttribute("pdf_for_download", file);
            } else {
                session.setAttribute("pdf_for_download", new File(targetSource.getFileName()));
            }
        } catch (Exception e) {
            req.getSession().setAttribute("exception", e);
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));
            out.print("<pre class='alert-danger' role='alert'><div id='exception' class='pdf2data-text'>");
            out.print(String.format("<p>Exception occurred while processing your PDF file for download (message: %s)" +
                    "</p>", e.getMessage()));
            out.print("</div></pre>");
            out.close();
            throw e;
        }
    }

    /**
     * Sets type, length and attachment headers, then copies the file in 1 KB chunks; the type
     * falls back to application/pdf when the container knows none, and the download is named after
     * the session's fileName, not the "[rec] " file on disk.
     */
    private void writeFile(HttpServletResponse response, ServletContext context, HttpSession session, File file)
            throws IOException {
        try (InputStream fis = new FileInputStream(file)) {
            String mimeType = context.getMimeType(file.getAbsolutePath());
            response.setContentType(mimeType != null ? mimeType : "application/pdf");
            response.setContentLength((int) file.length());
            response.setHeader("Content-Disposition", "attachment; filename=\"" + session.getAttribute("fileName") + "\"");
            ServletOutputStream os = response.getOutputStream();
            byte[] bufferData = new byte[1024];
            int read = 0;
            while ((read = fis.read(bufferData)) != -1) {
                os.write(bufferData, 0, read);
            }

            os.flush();
            os.close();
        }
    }
}
