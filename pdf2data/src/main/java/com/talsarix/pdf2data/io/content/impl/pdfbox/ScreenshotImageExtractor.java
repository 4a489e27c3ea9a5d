/*
 * Renders the pages that hold images flagged as needing rendering and crops each such image's
 * bounding box out of its page render to fill in the image bytes. Construction does all the work,
 * changing the Image objects in the caller's nested lists in place. Both the render and the crop
 * use scale 1.0, so bounding boxes map directly onto page pixels.
 */
package com.talsarix.pdf2data.io.content.impl.pdfbox;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.content.ImageExtractor;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.rendering.PdfRendererFactory;
import com.talsarix.pdf2data.selector.impl.PageSelector;
import com.talsarix.pdf2data.structure.Image;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ImageUtil;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts and render images from PDF
 *
 */
public class ScreenshotImageExtractor extends ImageExtractor {

    private static final Logger logger = LoggerFactory.getLogger(ScreenshotImageExtractor.class);

    public ScreenshotImageExtractor(DocumentSource source, List<List<TPIGroup>> images) throws IOException, DocumentExtractionDeniedException {
        // The permission check runs before any rendering, so a denied document throws
        // DocumentExtractionDeniedException with no image touched.
        PdfLibFactory.getInstance().getPermissionProcessor().checkForExtraction(source);
        getImages(source, images);
    }

    private void getImages(DocumentSource source, List<List<TPIGroup>> images) {
        try {
            // An IOException from the whole pass is logged and swallowed, so the constructor still
            // returns normally, with some or all images lacking bytes.
            getImagesFromPDF(source, images);
        } catch (IOException e) {
            logger.error("Exception during extracting images from document", e);
        }
    }

    private void getImagesFromPDF(DocumentSource source, List<List<TPIGroup>> images) throws IOException {
        Template template = createTemplateForRenderer(images);
        PdfRenderer renderer = PdfRendererFactory.createRenderer(source, template, 1f);
        List<ImageWrapper> pages = renderer.getImages();
        for (List<TPIGroup> imageList : images) {
            for (TPIGroup imageGroup : imageList) {
                // Every group in the lists must be an Image, or this cast throws
                // ClassCastException.
                Image image = (Image)imageGroup;
                if(image.needRendering()) {
                    try {
                        // Pages are one-based while the rendered list is zero-based, so an image
                        // on page 3 reads pages.get(2).
                        int pageIndex = image.getPage() - 1;
                        ImageWrapper screenshot = ImageUtil.crop(pages.get(pageIndex),
                                image.getBbox(), 1f);
                        // A null crop keeps the image's previous bytes, and an IOException here
                        // skips only this image.
                        if (screenshot != null) {
                            image.setBytes(screenshot.getBytes());
                        }
                    } catch (IOException e) {
                        logger.error("Exception during extracting images from document", e);
                    }
                }
            }
        }
    }

    private Template createTemplateForRenderer(List<List<TPIGroup>> images){
        Template template = new Template();
        int count = 0;
        for (List<TPIGroup> imageList : images) {
            for (TPIGroup imageGroup : imageList) {
                Image image = (Image)imageGroup;
                if(image.needRendering()) {
                    DataField df = new DataField();
                    df.setName(Integer.toString(count));
                    df.getSelectorList().add(new PageSelector(image.getPage()));
                    template.getDataFieldList().add(df);
                    count++;
                }
            }
        }
        return template;
    }
}
