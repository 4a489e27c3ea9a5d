/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser;

import com.itextpdf.kernel.geom.Matrix;

/** The graphics state at the current point of content processing (a snapshot). */
public class ParserGraphicsState {

    private final Matrix ctm;
    private final float lineWidth;

    ParserGraphicsState(Matrix ctm, float lineWidth) {
        this.ctm = ctm;
        this.lineWidth = lineWidth;
    }

    /** The current transformation matrix (content space to user space). */
    public Matrix getCtm() {
        return ctm;
    }

    /** The line width, in content space units. */
    public float getLineWidth() {
        return lineWidth;
    }
}
