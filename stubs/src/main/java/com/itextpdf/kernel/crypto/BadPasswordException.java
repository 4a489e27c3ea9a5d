/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.crypto;

import com.itextpdf.kernel.PdfException;

/** Unchecked error for a missing or wrong password. */
public class BadPasswordException extends PdfException {

    public BadPasswordException(String message) {
        super(message);
    }

    public BadPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
