/*
 * Fills in the pixel bytes of images that are marked as needing rendering, by rendering their page
 * region. It walks the per-page lists of TPIGroup entries, casts each entry to Image and asks a
 * non-shared renderer at scale 1.0 for that image's bounding box. Renderer caching is switched off
 * for the whole walk. An IOException on one image is logged and only that image is skipped. An
 * IOException while creating the renderer is logged and ends the method with no image filled.
 */
package com.talsarix.pdf2data.io.content.impl;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.content.ImageExtractor;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.rendering.PdfRendererFactory;
import com.talsarix.pdf2data.structure.Image;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.util.PortUtil;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotImageExtractor extends ImageExtractor {
    private static final Logger logger = LoggerFactory.getLogger(ScreenshotImageExtractor.class);

    protected void getImages(DocumentSource source, List<List<TPIGroup>> images) throws InterruptedException {
        try {
            PdfRenderer renderer = PdfRendererFactory.createNonSharedRenderer(source, 1.0f);
            renderer.setCacheMode(false);
            try {

            for (List<TPIGroup> imageList : images) {
                for (TPIGroup imageGroup : imageList) {
                    // Checked once per group, so an interrupt stops the walk between images and
                    // leaves the images already filled as they are.
                    PortUtil.checkThreadForInterruption();

                    Image image = (Image) imageGroup;
                    if (image.needRendering()) {
                        try {
                            // Image pages are one-based and the renderer takes a zero-based index,
                            // so an image on page 3 is rendered from index 2.
                            int pageIndex = image.getPage() - 1;
                            ImageWrapper screenshot = renderer.getImage(pageIndex, image.getBbox());
                            // A null screenshot leaves the image's existing bytes unchanged.
                            if (screenshot != null) {
                                image.setBytes(screenshot.getBytes());
                            }
                        } catch (IOException e) {
                            logger.error("Exception during extracting images from document", e);
                        }
                    }
                }
            }

            } finally {
                // Runs even when the walk throws, including on interruption, so the renderer gets
                // caching back before it is closed.
                renderer.setCacheMode(true);
                renderer.close();
            }
        } catch (IOException e) {
            logger.error("Exception during extracting images from document", e);
        }
    }
}
