/*
 * Gate for the template editor: when the session holds a template_name and its template_permission
 * allows extraction, the request is forwarded to /editor/viewer.html, while a session with no
 * loaded template is redirected to loadTemplate so one can be chosen first.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.io.permission.Permission;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EditTemplateServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
        String templateName = (String)req.getSession().getAttribute("template_name");
        if (templateName != null) {
            Permission permission = (Permission) req.getSession().getAttribute("template_permission");
            if (permission != null && permission.extractive()) {
                req.getRequestDispatcher("/editor/viewer.html").forward(req, resp);
            }
        }
        else resp.sendRedirect("../loadTemplate");
    }
}
