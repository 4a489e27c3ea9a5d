/*
 * Two-step export of the recognition answers as XML. A POST writes them with OutputXmlMaster to a
 * "[rec] " .xml file in the session storage folder and remembers it as xml_for_download; a later
 * GET streams that file as an attachment. Missing session state (storage, fileName, answers, plus
 * the template name for the POST and the prepared file for the GET) redirects to parseFile.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.io.OutputXmlMaster;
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
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DownloadRecXMLServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws IOException {
        ServletContext context = getServletContext();
        HttpSession session = req.getSession();
        String oldFile = (String) session.getAttribute("fileName");
        String storagePath = (String) session.getAttribute("storage");
        Map<String, List<List<TPIGroup>>> answers = (Map<String, List<List<TPIGroup>>>) session.getAttribute("answers");
        if (storagePath == null || oldFile == null || answers == null || session.getAttribute("xml_for_download") == null) {
            response.sendRedirect("./parseFile");
            return;
        }
        writeFile(req, response, context, (File) session.getAttribute("xml_for_download"));
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = req.getSession();

        // Built before the null checks; a missing fileName gives "[rec] null" here, but the check
        // below redirects before it is used.
        String newFileName = "[rec] " + (String) session.getAttribute("fileName");

        // The whole body goes to Boolean.parseBoolean, so only "true" in any letter case turns
        // coordinates on; an empty or other body means false.
        String withCoords = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));

        String oldTemplate = (String) session.getAttribute("template_name");
        String storagePath = (String) session.getAttribute("storage");
        Map<String, List<List<TPIGroup>>> answers = (Map<String, List<List<TPIGroup>>>) session.getAttribute("answers");
        if (storagePath == null || oldTemplate == null || answers == null || session.getAttribute("fileName") == null) {
            response.sendRedirect("./parseFile");
            return;
        }
        // Replaces the last extension with .xml, e.g. "[rec] invoice.pdf" becomes "[rec]
        // invoice.xml"; the name must contain a dot, since lastIndexOf returning -1 makes
        // substring throw.
        String newXML = newFileName.substring(0, newFileName.lastIndexOf(".")) + ".xml";

        try {
            String fileForDownload = storagePath + newXML;
            new OutputXmlMaster().withCoords(Boolean.parseBoolean(withCoords)).writeXML((Map<String, List<List<TPIGroup>>>) req.getSession().getAttribute("answers"), fileForDownload);
            File file = new File(fileForDownload);
            if (!file.exists()) {
                throw new ServletException("XML file doesn't exists on server.");
            }
            session.setAttribute("xml_for_download", file);
        } catch (Exception e) {
            req.getSession().setAttribute("exception", e);
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));
            out.print("<pre class='alert-danger' role='alert'><div id='exception' class='pdf2data-text'>");
            out.print(String.format("<p>Exception occurred while processing your XML file for download (message: %s)" +
                    "</p>", e.getMessage()));
            out.print("</div></pre>");
            out.close();
            throw e;
        }
    }

    /**
     * Streams the prepared file in 1 KB chunks, defaulting to application/xml; the attachment name
     * comes from fileName without the "[rec] " prefix, so invoice.pdf downloads as invoice.xml,
     * and finally closes the input stream whatever the copy does.
     */
    private void writeFile(HttpServletRequest req, HttpServletResponse response, ServletContext context, File file)
            throws IOException {
        InputStream fis = new FileInputStream(file);
        try {
        String mimeType = context.getMimeType(file.getAbsolutePath());
        response.setContentType(mimeType != null ? mimeType : "application/xml");
        response.setContentLength((int) file.length());
        String fileName = (String) req.getSession().getAttribute("fileName");
        String xmlName = fileName.substring(0, fileName.lastIndexOf(".")) + ".xml";
        response.setHeader("Content-Disposition", "attachment; filename=\"" + xmlName + "\"");
        ServletOutputStream os = response.getOutputStream();
        byte[] bufferData = new byte[1024];
        int read = 0;
        while ((read = fis.read(bufferData)) != -1) {
            os.write(bufferData, 0, read);
        }

        os.flush();
        os.close();
        } finally {
            fis.close();
        }
    }
}
