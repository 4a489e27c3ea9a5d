/*
 * Removes image painting from PDF pages by rewriting their content streams. Each stream is
 * tokenized operation by operation, and the byte range of every Do operator that paints an Image
 * XObject is recorded. The stream is then copied without those ranges. A Form XObject drawn by Do
 * is handled recursively the same way, with its own stream data replaced in place. visitedObjects
 * makes sure a form that is drawn several times is rewritten only once per filter instance.
 */
package com.talsarix.pdf2data.io.pdf.impl.itext7;

import com.itextpdf.io.source.PdfTokenizer;
import com.itextpdf.io.source.RandomAccessFileOrArray;
import com.itextpdf.io.source.RandomAccessSourceFactory;
import com.itextpdf.kernel.PdfException;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfIndirectReference;
import com.itextpdf.kernel.pdf.PdfLiteral;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.canvas.parser.util.PdfCanvasParser;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.kernel.pdf.xobject.PdfXObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for image filtering in PDF file.
 */
public class IText7PdfObjectsFilter {

    private static Logger logger = LoggerFactory.getLogger(IText7PdfObjectsFilter.class);

    /**
     * Indirect references of form XObjects already rewritten; shared across pages for the lifetime
     * of this filter.
     */
    private HashSet<PdfIndirectReference> visitedObjects;
    private PdfDocument document;

    IText7PdfObjectsFilter(PdfDocument document) {
        this.document = document;
        this.visitedObjects = new HashSet<>();
    }

    /**
     * Removes all images from the document.
     */
    public void removeImages() {
        for (int i = 1; i <= document.getNumberOfPages(); i++) {
            removeImages(i);
        }
    }

    /**
     * Removes all images on the page.
     *
     * @param page page number
     */
    public void removeImages(final int page) {
        PdfPage pdfPage;
        try {
            // A page that cannot be loaded is logged and left unchanged instead of stopping the
            // whole run.
            pdfPage = document.getPage(page);
        } catch (NullPointerException e) {
            logger.warn("Couldn't open page #" + page);
            return;
        }
        // The page's content bytes are replaced by a single new stream holding the filtered bytes.
        pdfPage.put(PdfName.Contents, new PdfStream(parseAndRemoveXObjectsImages(pdfPage.getContentBytes(), pdfPage.getResources()).toByteArray()));
    }

    private ByteArrayOutputStream parseAndRemoveXObjectsImages(byte[] bytes, PdfResources resources) {
        PdfTokenizer tokeniser = new PdfTokenizer(new RandomAccessFileOrArray(new RandomAccessSourceFactory().createSource(bytes)));
        PdfCanvasParser parser = new PdfCanvasParser(tokeniser, resources);
        List<PdfObject> operands = new ArrayList<>();
        List<Long> indices = new ArrayList<>();
        // Tokenizer position at the end of the previous operation, which is where the current
        // operation's operands begin.
        long lastPosition = 0;
        try {
            // parse fills operands with the operation's operands followed by its operator, and
            // returns an empty list at the end of the stream.
            while (parser.parse(operands).size() > 0) {
                long currentPosition = parser.getTokeniser().getPosition();
                PdfLiteral operator = (PdfLiteral) operands.get(operands.size() - 1);
                if ("Do".equals(operator.toString())) {
                    // For Do, the first operand is the resource name of the XObject being drawn.
                    PdfStream objectStream = getXObjectStream(resources, (PdfName) operands.get(0));
                    // A name that cannot be resolved to a stream is left in the content as it is.
                    if (objectStream == null) {
                        continue;
                    }
                    PdfName subType = objectStream.getAsName(PdfName.Subtype);
                    if (PdfName.Image.equals(subType)) {
                        // Example: if the previous operation ended at 100 and the tokenizer stands
                        // at 110 after "/Im1 Do", the range 100..109 is marked for removal.
                        indices.add(lastPosition);
                        indices.add(currentPosition - 1);
                    } else if (PdfName.Form.equals(subType)) {
                        removeXObjectEmbeddedImages((PdfFormXObject) PdfXObject.makeXObject(objectStream));
                    }
                }
                lastPosition = currentPosition;
            }
        } catch (IOException e) {
            throw new PdfException("Cannot parse content stream.", e);
        }

        ByteArrayOutputStream newContentStream = new ByteArrayOutputStream();

        // indices holds [start, end] byte ranges of image drawing operations; bytes inside them are skipped
        for (int j = 0, index = 0; j < bytes.length; j++) {
            // indices holds start/end pairs in stream order. With [100, 109, 200, 209], bytes
            // 0..99 are copied and 100..109 skipped. At byte 110 the index moves to the second
            // pair, so 110..199 are copied and 200..209 skipped. From 210 on no pair is left and
            // everything is copied.
            if (index * 2 + 1 < indices.size() && j > indices.get(index * 2 + 1)) {
                index++;
            }
            if ((index * 2 >= indices.size() || j < indices.get(index * 2))) {
                newContentStream.write(bytes[j]);
            }
        }
        return newContentStream;
    }

    private void removeXObjectEmbeddedImages(PdfFormXObject object) {
        PdfResources resources = object.getResources();
        if (resources == null) {
            return;
        }

        PdfIndirectReference ref = object.getPdfObject().getIndirectReference();
        // add returns false for a form that was already rewritten, so shared forms are filtered
        // only once.
        if (visitedObjects.add(ref)) {
            object.getPdfObject().setData(parseAndRemoveXObjectsImages(object.getPdfObject().getBytes(), resources).toByteArray());
        }
    }

    private PdfStream getXObjectStream(PdfResources resources, PdfName xObjectName) {
        if (resources == null) {
            return null;
        }
        PdfDictionary xObjects = resources.getResource(PdfName.XObject);
        return xObjects.getAsStream(xObjectName);
    }
}
