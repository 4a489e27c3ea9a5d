package com.talsarix.pdf2data.exception;

/**
 * This exception is thrown when encrypted document is tried to parse.
 */
public class DocumentExtractionDeniedException extends RuntimeException {
    /**
     * Uses a fixed message naming encryption as the reason extraction is refused.
     */
    public DocumentExtractionDeniedException() {
        super("Document is encrypted. Text/graphics extraction is not permitted.");
    }

    public DocumentExtractionDeniedException(String message) {
        super(message);
    }
}
