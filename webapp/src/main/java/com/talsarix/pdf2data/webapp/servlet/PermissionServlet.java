/*
 * Answers a GET with JSON telling whether the session's last parsed document allows both
 * extraction and annotation access, and whether no license message is set. It reads only session
 * attributes that ParseTemplateServlet writes.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.io.permission.Permission;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PermissionServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));

        Permission permission = (Permission) req.getSession().getAttribute("template_permission");
        boolean goodLicense = req.getSession().getAttribute("license_message") == null;
        // If no permission is stored, because nothing has been parsed yet or the document was
        // unreadable, the answer is denied.
        if (permission == null) {
            out.print(new PermissionJSON(false, goodLicense).toString());
        } else {
            out.print(new PermissionJSON(permission.extractive() && permission.annotated(), goodLicense).toString());
        }
        out.close();
    }
}
