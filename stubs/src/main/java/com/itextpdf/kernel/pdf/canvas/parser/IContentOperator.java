/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser;

import com.itextpdf.kernel.pdf.PdfLiteral;
import com.itextpdf.kernel.pdf.PdfObject;

import java.util.List;

/** Handler of one content-stream operator, registered with {@link PdfCanvasProcessor#registerContentOperator}. */
public interface IContentOperator {

    /**
     * Runs the operator. {@code operands} holds the operands in stream order followed, as its last
     * element, by the operator literal itself.
     */
    void invoke(PdfCanvasProcessor processor, PdfLiteral operator, List<PdfObject> operands);
}
