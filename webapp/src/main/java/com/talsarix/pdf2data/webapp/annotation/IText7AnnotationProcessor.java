/*
 * Converts between datafield annotations inside a PDF and the Expert-format JSON template, in both
 * directions, using iText 7. parseAnnotationsToJSON opens the document, checks the extraction
 * permission, and turns each page annotation that has contents into an ExpertJsonAnnotation. The
 * first contents line becomes the name and the rest becomes the comment; clashing names get a
 * numeric suffix, and Jackson serializes the result. writeAnnotations reads such JSON back. On
 * each page it removes the existing text annotations and their popups, then adds one blue square
 * annotation per datafield to the new file. Both methods store boxes as left, bottom, right, top.
 */
package com.talsarix.pdf2data.webapp.annotation;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.talsarix.pdf2data.util.PdfAnnotationUtil;
import com.talsarix.pdf2data.util.impl.itext7.IText7DocumentHelper;
import com.talsarix.pdf2data.webapp.json.JsonAnnotation;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonAnnotation;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfNumber;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfPopupAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfSquareAnnotation;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7AnnotationProcessor implements AnnotationProcessor {
    private final Logger logger = LoggerFactory.getLogger(IText7AnnotationProcessor.class);

    @Override
    public String parseAnnotationsToJSON(DocumentSource ds) {
        // try-with-resources closes the document on every exit path; an IOException from opening
        // or serializing is logged and ends in the null return below.
        try (PdfDocument pdfDocument = IText7DocumentHelper.getPdfDocument(ds)) {

            new IText7PermissionProcessor().checkForExtraction(pdfDocument);

            int numberOfPages = pdfDocument.getNumberOfPages();
            // One empty list per page, so addAnnotation(pageIdx - 1, ...) always finds a list even
            // for pages skipped below.
            ExpertJsonTemplate template = new ExpertJsonTemplate(numberOfPages);

            // Shared across all pages, so datafield names end up unique in the whole document, not
            // just per page.
            Set<String> annotationNames = new TreeSet<>();

            // getting annotations
            for (int pageIdx = 1; pageIdx <= numberOfPages; pageIdx++) {
                PdfPage page;
                // A page that throws NullPointerException is logged and skipped, and its list
                // stays empty, so later pages keep their indexes.
                try {
                    page = pdfDocument.getPage(pageIdx);
                } catch (NullPointerException e) {
                    logger.warn("Couldn't read page #{}", pageIdx);
                    continue;
                }

                List<PdfAnnotation> annots = page.getAnnotations();
                if (annots == null) {
                    continue;
                }
                for (PdfAnnotation annotation : annots) {
                    // Annotations without contents carry no name and are left out.
                    String text = annotation.getContents() != null ? annotation.getContents().toUnicodeString() : null;
                    if (text == null) {
                        continue;
                    }
                    text = text.replaceAll("\\r", "\n");
                    ExpertJsonAnnotation anno = new ExpertJsonAnnotation();

                    PdfArray border = annotation.getRectangle();
                    Rectangle rect = border.toRectangle();
                    // Corner coordinates, not width and height; writeAnnotations subtracts them
                    // again to build its rectangle.
                    anno.setBbox(rect.getLeft(), rect.getBottom(), rect.getRight(), rect.getTop());

                    // Limit 2 splits only at the first line break, e.g. "total+\nsel1\nsel2" gives
                    // name "total+" and comment "sel1\nsel2".
                    String[] textLines = text.split("\\r|\\n", 2);
                    if (textLines.length > 0) {
                        anno.setName(textLines[0]);
                    } else {
                        anno.setName("");
                    }
                    if (textLines.length > 1) {
                        anno.setComment(textLines[1]);
                    } else {
                        anno.setComment("");
                    }

                    // Must run before the name is added to the set, so the annotation is checked
                    // only against earlier ones.
                    rename(annotationNames, anno);

                    annotationNames.add(anno.getName());
                    template.addAnnotation(pageIdx - 1, anno);
                }
            }

            ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(template);

        } catch (IOException e) {
            logger.error("Can not open a file/stream for parsing template.");
        }

        return null;
    }

    /**
     * Tries " (1)", " (2)", and so on until the base name is free. For example, if "total" and
     * "total (1)" are already taken, an annotation "total+" becomes "total (2)+".
     */
    private void rename(Set<String> names, ExpertJsonAnnotation anno) {
        String name = anno.getName();
        int k = 1;
        while (names.contains(name)) {
            name = anno.getName() + MessageFormat.format(" ({0})", k);
            k++;
        }
        // getName dropped the ?, + or * marker; it goes back after the new name.
        anno.setName(name + anno.getFullName().substring(anno.getName().length()));
    }

    @Override
    public void writeAnnotations(DocumentSource templateSource, String newFile, String json) throws IOException {
        // Reads from templateSource and targets newFile; the finally block closes the document
        // even when permission checking or JSON parsing throws.
        PdfDocument pdfDocument = IText7DocumentHelper.getPdfDocument(templateSource, newFile);
        try {

        new IText7PermissionProcessor().checkForAnnotations(pdfDocument);

        ObjectMapper mapper = new ObjectMapper();
        ExpertJsonTemplate jsonTemplate = mapper.readValue(json, ExpertJsonTemplate.class);

        List<List<JsonAnnotation>> allAnnos = jsonTemplate.getDatafields();

        // Outer index i is page i + 1, so the JSON must not hold more page lists than the document
        // has pages.
        for (int i = 0; i < allAnnos.size(); i++) {
            List<JsonAnnotation> annosFromPage = allAnnos.get(i);
            PdfPage page = pdfDocument.getPage(i + 1);

            // Clears earlier datafield markup, meaning text annotations and popups whose parent is
            // one, so rewriting a page replaces boxes instead of stacking duplicates.
            for (PdfAnnotation annotation : page.getAnnotations()) {
                if (PdfAnnotationUtil.isTextAnnotation(annotation) ||
                        (annotation instanceof PdfPopupAnnotation) &&
                                PdfAnnotationUtil.isTextAnnotation(((PdfPopupAnnotation) annotation).getParent())) {
                    page.removeAnnotation(annotation);
                }
            }

            for (int j = 0; j < annosFromPage.size(); j++) {
                JsonAnnotation jsonAnnotation = annosFromPage.get(j);

                List<Float> borders = new ArrayList<>();
                // The cast requires every parsed datafield to be an ExpertJsonAnnotation.
                for (double x : ((ExpertJsonAnnotation) jsonAnnotation).getBorders()) {
                    borders.add((float) x);
                }

                String dfName = ((ExpertJsonAnnotation) jsonAnnotation).getFullName();
                String dfComment = ((ExpertJsonAnnotation) jsonAnnotation).getComment();

                // iText wants x, y, width, height; from borders [10, 20, 110, 50] this gives x 10,
                // y 20, width 100, height 30.
                PdfAnnotation annotation = new PdfSquareAnnotation
                        (new Rectangle(borders.get(0), borders.get(1), borders.get(2) - borders.get(0), borders.get(3) - borders.get(1)));
                annotation.setColor(ColorConstants.BLUE);
                // The title shows the 1-based position on the page and the name cut at the first
                // *, ? or +, e.g. "Datafield 3 - total" for "total+".
                annotation.setTitle(new PdfString("Datafield " + Integer.toString(j + 1) + " - " + dfName.split("\\*|\\?|\\+")[0], "UnicodeBig"));
                // PDF Border array: horizontal and vertical corner radius 0, line width 0.5, and
                // an empty dash array.
                PdfArray border = new PdfArray();
                border.add(new PdfNumber(0));
                border.add(new PdfNumber(0));
                border.add(new PdfNumber(0.5));
                border.add(new PdfArray());
                annotation.setBorder(border);
                // Full name with marker, a newline, then the comment: the same layout
                // parseAnnotationsToJSON splits, so a written file parses back to the same fields.
                annotation.setContents(new PdfString(dfName + "\n" + dfComment, "UnicodeBig"));
                page.addAnnotation(annotation);
            }
        }

        } finally {
            pdfDocument.close();
        }
    }
}
