/*
 * Serves GET requests by forwarding to the privacy policy JSP, resolved relative to the request
 * path, so the page renders on the server without a redirect.
 */
package com.talsarix.pdf2data.webapp.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrivacyPolicyServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req.getRequestDispatcher("./privacy_policy.jsp").forward(req, resp);
    }
}
