/*
 * Accepts a multipart upload and saves the file part into the session's storage folder, recording
 * its name as fileName and a DocumentSource for it as target_source for the parse and download
 * steps. init reads dir.temp from the shared web properties and creates it. Errors never reach the
 * response; they become rec_service_message texts or the session's exception attribute.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.DocumentSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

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

public class LoadFileServlet extends HttpServlet {
    Properties prop;
    private String filePath;
    /**
     * 20 × 1,048,576 = 20,971,520 bytes, used as the whole request limit and matching the 20MB
     * message shown on overflow.
     */
    private int maxFileSize = 1024 * 1024 * 20;
    private int maxMemSize = 1024 * 1024 * 20;

    public void init() {
        prop = PropertyServletContextListener.getWebProperties();
        filePath = prop.getProperty("dir.temp");
        new File(filePath).mkdirs();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req.getSession().removeAttribute("exception");
        req.getRequestDispatcher("./parse_file.jsp").forward(req, resp);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Set factory constraints
        factory.setSizeThreshold(maxMemSize);
        // Parts above the in-memory threshold are buffered under the temp subfolder of dir.temp.
        factory.setRepository(new File(prop.getProperty("dir.temp") + "/temp/"));
        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Set overall request size constraint
        upload.setSizeMax(maxFileSize);
        // Clearing the previous upload's state first means a failed upload leaves no stale
        // fileName or target_source behind.
        cleanSessionParams(request);
        HttpSession session = request.getSession();
        try {
            // Parse the request to get file items.
            List fileItems = upload.parseRequest(request);
            // Process the uploaded file items
            for (Object fileItem : fileItems) {
                FileItem fi = (FileItem) fileItem;
                // Plain form fields are skipped; each file part overwrites fileName and
                // target_source, so with several files the last one wins.
                if (!fi.isFormField()) {
                    // Get the uploaded file parameters
                    String fileName = fi.getName();
                    String newFileName;
                    // A full client path may arrive; only the part after the last backslash, or
                    // else the last slash, is kept, e.g. C:\docs\a.pdf gives a.pdf.
                    if (fileName.lastIndexOf("\\") >= 0) {
                        newFileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
                    } else {
                        newFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    }
                    newFileName = new String(newFileName.getBytes(), "UTF-8");

                    String storage = (String) session.getAttribute("storage");
                    File file = new File(storage + newFileName);
                    File storageDir = new File(storage).getCanonicalFile();
                    // Comparing canonical paths rejects names resolving anywhere but directly
                    // inside the storage folder, such as ones with .. segments, before the session
                    // or disk is touched.
                    if (!storageDir.equals(file.getCanonicalFile().getParentFile())) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    session.setAttribute("fileName", newFileName);
                    session.setAttribute("target_source", new DocumentSource(storage + newFileName));

                    // Write the file
                    fi.write(file);
                }
            }
        } catch (FileUploadBase.SizeLimitExceededException e) {
            // Both specific upload exceptions extend FileUploadException, so they must be caught
            // before it; a non-multipart request is ignored and sets no message.
            session.setAttribute("rec_service_message", "Your file is greater than limit size 20MB.");
        } catch (FileUploadBase.InvalidContentTypeException e) {
        } catch (FileUploadException e) {
            session.setAttribute("rec_service_message", "Please update this page and try to upload your file again.");
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            session.setAttribute("exception", ex);
        }
    }

    /**
     * Removes only upload-related keys; storage and template state survive, so a new file can be
     * parsed against the already loaded template.
     */
    private void cleanSessionParams(HttpServletRequest request) {
        HttpSession session = request.getSession();
        session.removeAttribute("downloadLink");
        session.removeAttribute("rec_service_message");
        session.removeAttribute("fileName");
        session.removeAttribute("exception");

        session.removeAttribute("target_source");
    }

}
