/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.geom;

/** Thrown when a transform has no inverse. */
public class NoninvertibleTransformException extends Exception {

    public NoninvertibleTransformException(String message) {
        super(message);
    }
}
