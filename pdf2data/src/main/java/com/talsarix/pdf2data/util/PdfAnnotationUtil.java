package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.DocumentSource;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfFreeTextAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfSquareAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfTextAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfTextMarkupAnnotation;

import java.util.Arrays;
import java.util.List;

/**
 * Provides util methods for working with annotations.
 */
public abstract class PdfAnnotationUtil {
    /**
     * Provides all PdfAnnotation subtypes, {@link PdfName#getValue()}
     * that are text markup (
     * Text, Square, Underline, Highlight, StrikeOut, Squiggly, FreeText
     * ).
     */
    public static List<String> getTextAnnotationSubtypes() {
        // A new fixed-size list is built on each call, so callers may keep it, but add or remove
        // throw UnsupportedOperationException.
        return Arrays.asList(PdfName.Text.getValue(),
                PdfName.Square.getValue(),
                PdfName.Underline.getValue(),
                PdfName.Highlight.getValue(),
                PdfName.StrikeOut.getValue(),
                PdfName.Squiggly.getValue(),
                PdfName.FreeText.getValue());
    }

    /**
     * @return true if annotation is text markup.
     */
    public static boolean isTextAnnotation(PdfAnnotation annotation) {
        // iText models Underline, Highlight, StrikeOut and Squiggly as PdfTextMarkupAnnotation, so
        // four instanceof checks cover all seven listed subtypes. A null annotation gives false.
        return annotation instanceof PdfTextAnnotation ||
                annotation instanceof PdfSquareAnnotation ||
                annotation instanceof PdfTextMarkupAnnotation ||
                annotation instanceof PdfFreeTextAnnotation;
    }

    /**
     *
     * @return true if annotations were extracted from doc.
     */
    public abstract boolean isAnnotationsExtracted(DocumentSource documentSource);
}
