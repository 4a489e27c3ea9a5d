/*
 * Lets the user pick a bundled test PDF to parse: a POST body of "1" or "2" selects
 * quick_sample_test1.pdf or quick_sample_test2.pdf, copies it into the session's storage folder
 * and sets it as target_source and fileName. The response is a JSON object whose name field holds
 * the chosen file name.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.DocumentSource;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoadStartSampleTestServlet extends HttpServlet {
    Properties prop;
    private String filePath;
    private File file;

    public void init() {
        prop = PropertyServletContextListener.getWebProperties();
        filePath = prop.getProperty("dir.temp");
        new File(filePath).mkdirs();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        cleanSessionParams(request);
        HttpSession session = request.getSession();
        StringBuilder builder = new StringBuilder();
        String line = null;
        try {
            BufferedReader reader = request.getReader();
            // Lines are joined without separators, so "1" followed by a newline still matches case
            // "1".
            while ((line = reader.readLine()) != null)
                builder.append(line);
        } catch (Exception e) {
        }
        try {
            String testFileName = null;
            // Any other body, including an empty one after a read failure, leaves testFileName
            // null, so nothing is copied and the session stays without a target_source.
            switch (builder.toString()) {
                case "1":
                    testFileName = "quick_sample_test1.pdf";
                    break;
                case "2":
                    testFileName = "quick_sample_test2.pdf";
                    break;
            }

            if (testFileName != null) {
                // storage comes from loading the quick start sample; the copy runs only when the
                // file is absent, so repeated picks reuse it.
                String storage = (String) session.getAttribute("storage");
                if (!Files.exists(new File(storage +testFileName).toPath())) {
                    Files.copy(new File(request.getServletContext().getRealPath("/files/" + testFileName)).toPath(),
                            new File(storage + testFileName).toPath(),StandardCopyOption.REPLACE_EXISTING);
                }

                // file is a servlet field, shared by all requests and holding the most recent
                // pick.
                this.file = new File(storage + testFileName);
                session.setAttribute("target_source", new DocumentSource(storage + testFileName));
                session.setAttribute("fileName", testFileName);
            }
            
            JsonNodeFactory factory = JsonNodeFactory.instance;
            ObjectNode objectNode = factory.objectNode();
            PrintWriter out = response.getWriter();
            // A null name is written as JSON null, giving {"name":null}; otherwise e.g.
            // {"name":"quick_sample_test1.pdf"}.
            objectNode.put("name", testFileName);
            out.print(objectNode.toString());
            out.flush();
            out.close();
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            session.setAttribute("exception", ex);
        }
    }

    private void cleanSessionParams(HttpServletRequest request) {
        HttpSession session = request.getSession();
        session.removeAttribute("downloadLink");
        session.removeAttribute("rec_service_message");
        session.removeAttribute("fileName");
        session.removeAttribute("exception");
        
        session.removeAttribute("target_source");
    }
}
