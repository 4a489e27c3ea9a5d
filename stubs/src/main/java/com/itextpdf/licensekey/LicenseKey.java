/*
 * Stand-in for the licence-key library that the project checks its licence with. That library is
 * the maker's own and can't be had here, so this stand-in ALWAYS refuses: no key is ever valid,
 * and nothing (file, setting, date, environment or code) lets a check pass.
 */
package com.itextpdf.licensekey;

public final class LicenseKey {

    private static final String NO_VALID_KEY = "No valid licence key is loaded.";

    private LicenseKey() {
    }

    public static void loadLicenseFile(String path) {
        throw new LicenseKeyException(NO_VALID_KEY);
    }

    public static void scheduledCheck(LicenseKeyProduct product) {
        throw new LicenseKeyException(NO_VALID_KEY);
    }
}
