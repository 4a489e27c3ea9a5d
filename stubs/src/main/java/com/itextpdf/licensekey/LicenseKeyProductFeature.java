/*
 * Stand-in for the licence-key library (see LicenseKey): a product feature, used only as an array
 * element type.
 */
package com.itextpdf.licensekey;

public class LicenseKeyProductFeature {
}
