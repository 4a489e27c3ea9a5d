package com.talsarix.pdf2data.io.permission;

import com.talsarix.pdf2data.DocumentSource;

import java.io.IOException;

/**
 * Helps to manage restrictions imposed on a document.
 */
public abstract class PermissionProcessor {

    /**
     * Returns permissions of the document.
     * @param documentSource document source to check
     * @return the representation of the document copying restrictions
     * @see Permission
     */
    public abstract Permission getPermission(DocumentSource documentSource) throws IOException;

    /**
     * Checks document for annotation permission (changing annotations, forms and so on).
     * @param documentSource document source to check
     * @throws IOException if an I/O error occurs
     */
    public abstract void checkForAnnotations(DocumentSource documentSource) throws IOException;

    /**
     * Check document for simple copying (extracting) data.
     * @param documentSource document source to check
     * @throws IOException if an I/O error occurs
     */
    public abstract void checkForExtraction(DocumentSource documentSource) throws IOException;
}
