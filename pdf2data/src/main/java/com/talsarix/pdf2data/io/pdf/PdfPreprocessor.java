package com.talsarix.pdf2data.io.pdf;

import com.talsarix.pdf2data.DocumentSource;

/**
 * Preprocessing of PDF documents.
 */
public interface PdfPreprocessor extends DocumentCleaner {

    /**
     * Removes annotations from PDF document.
     *
     * @param source PDF document source
     */
    void removeAnnotations(DocumentSource source);

    /**
     * Removes annotations and images from PDF document.
     *
     * @param source PDF document source
     */
    void removeAnnotationsAndImages(DocumentSource source);

    /**
     * Rotates pages of PDF document.
     *
     * @param source PDF document source
     */
    void rotate(DocumentSource source);

    /**
     * Rotates pages of PDF document.
     *
     * @param source               PDF document source
     * @param rotateAnnotations    whether annotation rectangles are rotated too
     */
    void rotate(DocumentSource source, boolean rotateAnnotations);
}
