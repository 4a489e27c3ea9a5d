/*
 * Holds two flags and renders them as a small JSON object with words instead of booleans.
 */
package com.talsarix.pdf2data.webapp.servlet;

/**
 * Contains information about user permissions and license.
 */
class PermissionJSON {

    boolean permission;

    boolean license;

    PermissionJSON(boolean p, boolean l) {
        permission = p;
        license = l;
    }

    @Override
    public String toString() {
        String p = permission ? "ok" : "denied";
        String l = license ? "ok" : "not found";
        // For example, permission false and license true give { "permission": "denied", "license"
        // : "ok" }.
        return String.format("{ \"permission\": \"%s\", \"license\" : \"%s\" }", p, l);
    }
}
