/*
 * Turns a document's images into per-page lists of image pieces. Images are first loaded with
 * IText7ImageExtractor and passed with the source to the inherited getImages. Each image that has
 * bytes is then wrapped as an ImagePieceInfo inside a PIBunch, with its bounding box and 1-based
 * page number. Images that do not need rendering are first transformed by ImageUtil.
 */
package com.talsarix.pdf2data.io.content.impl.itext.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.content.impl.ScreenshotImageExtractor;
import com.talsarix.pdf2data.structure.Image;
import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ITextScreenshotImageExtractor extends ScreenshotImageExtractor {

    public ITextScreenshotImageExtractor(DocumentSource source, Template template) throws IOException, DocumentExtractionDeniedException, InterruptedException {
        images = new IText7ImageExtractor(source, template).getImages();
        getImages(source, images);
        List<List<TPIGroup>> renderedImages = new ArrayList<>();
        // The list index is 0-based, so page + 1 gives the page number stored in each piece.
        for (int page = 0; page < images.size(); page++) {
            renderedImages.add(new ArrayList<>());
            List<TPIGroup> list = images.get(page);
            for (TPIGroup im : list) {
                // The cast assumes every group produced by the image extractor is an Image.
                Image i = (Image) im;
                if (i.getBytes() == null) {
                    continue;
                }

                if (!i.needRendering()) {
                    i.setBytes(ImageUtil.transform(i));
                }

                ImagePieceInfo imagePieceInfo = new ImagePieceInfo(i.getBytes(), i.getBbox(), page + 1);
                PIBunch bunch = new PIBunch(imagePieceInfo);
                renderedImages.get(page).add(bunch);
            }
        }

        // The field now holds the wrapped pieces in place of the raw images.
        images = renderedImages;

    }
}
