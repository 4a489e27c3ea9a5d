/*
 * Stand-in for the licence-key library (see LicenseKey): the product a check asks for, plain data.
 */
package com.itextpdf.licensekey;

public class LicenseKeyProduct {

    private final String name;
    private final String version;

    public LicenseKeyProduct(String name, String majorVersion, String minorVersion) {
        this.name = name;
        this.version = majorVersion + "." + minorVersion;
    }

    public LicenseKeyProduct(String name, int majorVersion, int minorVersion, LicenseKeyProductFeature[] features) {
        this(name, String.valueOf(majorVersion), String.valueOf(minorVersion));
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
