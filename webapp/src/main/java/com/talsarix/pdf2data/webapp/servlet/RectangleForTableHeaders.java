package com.talsarix.pdf2data.webapp.servlet;

/**
 * The area that the editor sends to TableHeadersServlet as JSON: a one-based page and the edges of
 * a rectangle on it.
 */
class RectangleForTableHeaders {

    public int page;

    public double left;

    public double bottom;

    public double right;

    public double top;
}
