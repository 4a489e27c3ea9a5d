package com.talsarix.pdf2data.webapp.annotation;

import com.talsarix.pdf2data.DocumentSource;

import java.io.IOException;

/**
 * Moves datafields between annotations in a PDF and expert-format JSON template text.
 * writeAnnotations reads the same format that parseAnnotationsToJSON produces.
 */
public interface AnnotationProcessor {
    /**
     * Writes datafields from JSON string into new pdf file.
     *
     * @param templateSource       pdf template source
     * @param resultFileName       resulting pdf file name
     * @param templatesAsJsonFormat json template string in Expert-format
     */
    void writeAnnotations(DocumentSource templateSource, String resultFileName, String templatesAsJsonFormat) throws IOException;

    /**
     * Creates JSON-format-template from datafields in pdf file.
     *
     * @param templateSource pdf template source
     * @return JSON-format-template
     */
    String parseAnnotationsToJSON(DocumentSource templateSource);
}
