package com.talsarix.pdf2data.io.permission;

/**
 * A representation of document copying restrictions.
 */
public class Permission {
    private boolean extraction;
    private boolean annotations;

    /**
     * Constructs a representation of the document permissions with default values.
     */
    public Permission() {
        // Defaults allow everything; this is what a document with no Encrypt dictionary gets.
        extraction = true;
        annotations = true;
    }

    /**
     * Constructs a representation of the document permissions with a given values.
     *
     * @param extraction {@code true} if document content can be extracted
     * @param annotations {@code true} if can modify annotations, fill forms, etc.
     */
    public Permission(boolean extraction, boolean annotations) {
        // Values are stored as given and never changed after construction.
        this.extraction = extraction;
        this.annotations = annotations;
    }

    /**
     * Checks if the document content can be extracted.
     *
     * @return {@code true} if document content can be extracted
     */
    public boolean extractive() {
        return extraction;
    }

    /**
     * Checks if the document annotations can be modified.
     *
     * @return {@code true} if can modify annotations, fill forms, etc.
     */
    public boolean annotated() {
        return annotations;
    }
}
