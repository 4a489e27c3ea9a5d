/*
 * Declares operations that strip annotations, or annotations together with images, from a
 * DocumentSource.
 */
package com.talsarix.pdf2data.io.pdf;

import com.talsarix.pdf2data.DocumentSource;

import java.io.IOException;

public interface DocumentCleaner {

    void removeAnnotations(DocumentSource source) throws IOException;

    void removeAnnotationsAndImages(DocumentSource source) throws IOException;
}
