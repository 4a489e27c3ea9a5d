/*
 * Checked exception that carries only a caller-supplied message text.
 */
package com.talsarix.pdf2data.exception;

public class RecognitionTimeoutException extends Exception {

    public RecognitionTimeoutException(String errorText) {
        super(errorText);
    }
}
