package com.talsarix.pdf2data.exception;

/**
 * This exception is thrown when template parsing error occurs.
 */
public class TemplateParsingException extends Exception {
    /**
     * Generic message covering several recognition errors rather than a single one.
     */
    public static final String DEFAULT_ERROR_MESSAGE = "There are several errors during recognition.";

    public TemplateParsingException(String message) {
        super(message);
    }
}
