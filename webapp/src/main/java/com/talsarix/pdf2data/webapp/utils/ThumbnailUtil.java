/*
 * Produces a small text-encoded preview of a document's first page, using a renderer created for
 * this call alone and closed before returning.
 */
package com.talsarix.pdf2data.webapp.utils;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.rendering.PdfRendererFactory;

import java.io.IOException;

public class ThumbnailUtil {
    /**
     * Renders page index 0 at 0.25 scale, with caching off, as a Base64 string.
     */
    public static String renderThumbnail(DocumentSource source) throws IOException {
        PdfRenderer renderer = PdfRendererFactory.createNonSharedRenderer(source, 0.25f);
        try {
            renderer.setCacheMode(false);
            return renderer.getImage(0).toBase64String();
        } finally {
            // Runs even when rendering throws, so the renderer is closed on every path.
            renderer.close();
        }
    }
}
