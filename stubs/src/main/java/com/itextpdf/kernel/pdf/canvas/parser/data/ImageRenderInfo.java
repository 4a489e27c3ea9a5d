/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser.data;

import com.itextpdf.kernel.geom.Matrix;
import com.itextpdf.kernel.pdf.xobject.PdfImageXObject;

/** One image drawn: an image XObject through Do, or an inline image. Immutable. */
public class ImageRenderInfo implements IEventData {

    private final Matrix ctm;
    private final PdfImageXObject image;

    /** Bridge: the CTM when drawn and the image. */
    public ImageRenderInfo(Matrix ctm, PdfImageXObject image) {
        this.ctm = ctm;
        this.image = image;
    }

    /** The CTM when the image is drawn: it maps the unit square to user space. */
    public Matrix getImageCtm() {
        return ctm;
    }

    public PdfImageXObject getImage() {
        return image;
    }
}
