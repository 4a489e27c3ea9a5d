/*
 * Stand-in for the licence-key library (see LicenseKey): the exception every check ends in.
 */
package com.itextpdf.licensekey;

public class LicenseKeyException extends RuntimeException {

    public LicenseKeyException(String message) {
        super(message);
    }
}
