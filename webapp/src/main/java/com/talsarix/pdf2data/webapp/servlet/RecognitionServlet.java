/*
 * Gives subclasses a recognize method that runs a Template against a DocumentSource. It calls
 * Recognizer's recognizeImpl through reflection with access checks turned off, and returns the
 * recognized groups keyed by string.
 */
package com.talsarix.pdf2data.webapp.servlet;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.Recognizer;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServlet;

public class RecognitionServlet extends HttpServlet {
    protected Map<String, List<List<TPIGroup>>> recognize(Template template, DocumentSource source) throws ExecutionException {
        try {
            Class clazz = Class.forName(Recognizer.class.getName());
            Method method = clazz.getDeclaredMethod("recognizeImpl", Template.class, DocumentSource.class);
            method.setAccessible(true);
            return (Map<String, List<List<TPIGroup>>>) method.invoke(new Recognizer(), template, source);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Each of the four reflection failures, including an InvocationTargetException that
            // wraps whatever recognizeImpl threw, becomes a single ExecutionException for the
            // caller to unwrap.
            throw new ExecutionException(e);
        }
    }
}
