/*
 * Serves the help page by forwarding GET requests to help.jsp, and supplies a pegdown HTML
 * serializer variant that changes only how code spans containing line breaks are rendered.
 */
package com.talsarix.pdf2data.webapp.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pegdown.LinkRenderer;
import org.pegdown.ToHtmlSerializer;
import org.pegdown.ast.CodeNode;

public class HelpServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
        req.getRequestDispatcher("./help.jsp").forward(req, resp);
    }

    // Custom Html Serializer for surrounding multi-line code snippets by <pre/> tag
    // instead of <code/> tag
    public static class CustomHtmlSerializer extends ToHtmlSerializer {
        public CustomHtmlSerializer(LinkRenderer linkRenderer) {
            super(linkRenderer);
        }

        @Override
        public void visit(CodeNode node) {
            String text = node.getText();
            // Any newline decides, e.g. "a\nb" is printed by printTag as a fresh CodeNode inside
            // pre, while "ab" goes through the inherited visit unchanged.
            if (text.contains("\n")) {
                printTag(new CodeNode(text), "pre");
            } else {
                super.visit(node);
            }
        }
    }
}
