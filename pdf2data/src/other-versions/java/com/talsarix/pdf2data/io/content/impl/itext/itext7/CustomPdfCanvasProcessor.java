/*
 * Canvas processor whose path painting only discards the current path and clears a pending clip,
 * so painting raises no path event and applies no clipping.
 */
package com.talsarix.pdf2data.io.content.impl.itext.itext7;

import com.itextpdf.kernel.geom.Path;
import com.itextpdf.kernel.pdf.canvas.parser.PdfCanvasProcessor;
import com.itextpdf.kernel.pdf.canvas.parser.listener.IEventListener;

class CustomPdfCanvasProcessor extends PdfCanvasProcessor {
    public CustomPdfCanvasProcessor(IEventListener eventListener) {
        super(eventListener);
    }

    @Override
    protected void paintPath(int operation, int rule) {
        if (isClip) {
            isClip = false;
        }
        currentPath = new Path();
    }
}
