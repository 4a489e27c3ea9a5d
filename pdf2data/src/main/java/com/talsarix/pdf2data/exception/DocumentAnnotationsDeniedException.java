package com.talsarix.pdf2data.exception;

/**
 * This exception is thrown when encrypted document is tried to create/modify annotations.
 */
public class DocumentAnnotationsDeniedException extends RuntimeException {
    public DocumentAnnotationsDeniedException(String message) {
        super(message);
    }

    /**
     * Uses a fixed message naming encryption as the reason annotations are refused.
     */
    public DocumentAnnotationsDeniedException() {
        super("Document is encrypted. Creating/modifying annotations is not permitted.");
    }
}
