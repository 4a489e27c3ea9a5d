package com.talsarix.pdf2data.exception;

/**
 * Holds shared message texts only. It is final with a private constructor, so it is never
 * subclassed or instantiated.
 */
public final class ExceptionMessageConstant {

    /**
     * Exception text about invalid input document.
     */
    public static final String DOCUMENT_INVALID_USER_PASSWORD_OR_CUSTOM_ENCRYPTION = "Error during reading file."
            + " Either the file is not a valid PDF document, custom encryption is used,"
            + " or user password has been set.";

    /**
     * Exception text about encrypted input document.
     */
    public static final String DOCUMENT_ANNOTATION_ENCRYPTED = "Document is encrypted. Use unencrypted document.";

    private ExceptionMessageConstant() {
        // Private constructor will prevent the instantiation of this class.
    }

}
