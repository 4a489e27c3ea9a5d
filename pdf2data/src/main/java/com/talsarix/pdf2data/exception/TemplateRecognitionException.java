package com.talsarix.pdf2data.exception;

/**
 * Exception class for template recognition errors
 */
public class TemplateRecognitionException extends Exception {

    /**
     * Checked, so callers must handle or declare recognition failures.
     */
    public TemplateRecognitionException(String errorText) {
        super(errorText);
    }
}
