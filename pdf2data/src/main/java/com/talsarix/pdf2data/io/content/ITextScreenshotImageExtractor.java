/*
 * Builds page images in two passes: IText7ImageExtractor finds the images and their boxes, then
 * ScreenshotImageExtractor replaces their contents with rendered screenshots. The result is
 * rewrapped per page. Each image that has bytes is transformed by ImageUtil, placed in an
 * ImagePieceInfo with a 1-based page number, and wrapped in a PIBunch. Images without bytes are
 * dropped, and the outer list stays indexed from 0.
 */
package com.talsarix.pdf2data.io.content;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.content.impl.itext.itext7.IText7ImageExtractor;
import com.talsarix.pdf2data.io.content.impl.pdfbox.ScreenshotImageExtractor;
import com.talsarix.pdf2data.structure.Image;
import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.ImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ITextScreenshotImageExtractor extends ImageExtractor {

    public ITextScreenshotImageExtractor(DocumentSource source, Template template)
            throws IOException, DocumentExtractionDeniedException, InterruptedException {
        images = new IText7ImageExtractor(source, template).getImages();
        // fills the extracted images in place with rendered screenshots
        new ScreenshotImageExtractor(source, images);

        List<List<TPIGroup>> renderedImages = new ArrayList<>();
        for (int page = 0; page < images.size(); page++) {
            renderedImages.add(new ArrayList<>());
            List<TPIGroup> list = images.get(page);
            for (TPIGroup im : list) {
                Image i = (Image) im;
                // An image left without bytes by the screenshot pass is skipped, so a page's list
                // can end up shorter or empty.
                if (i.getBytes() != null) {
                    i.setBytes(ImageUtil.transform(i));
                    ImagePieceInfo imagePieceInfo = new ImagePieceInfo(i.getBytes(), i.getBbox(), page + 1);
                    imagePieceInfo.setPage(page + 1);
                    imagePieceInfo.setBbox(im.getBbox());
                    PIBunch bunch = new PIBunch(imagePieceInfo);
                    renderedImages.get(page).add(bunch);
                }
            }
        }
        images = renderedImages;
    }
}
