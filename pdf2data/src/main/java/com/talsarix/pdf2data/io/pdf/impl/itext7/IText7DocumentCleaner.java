package com.talsarix.pdf2data.io.pdf.impl.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.pdf.DocumentCleaner;
import com.talsarix.pdf2data.io.permission.impl.IText7PermissionProcessor;
import com.itextpdf.io.source.PdfTokenizer;
import com.itextpdf.io.source.RandomAccessFileOrArray;
import com.itextpdf.io.source.RandomAccessSourceFactory;
import com.itextpdf.kernel.PdfException;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfLiteral;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import com.itextpdf.kernel.pdf.canvas.parser.util.PdfCanvasParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class allows to remove annotations and images from document
 *
 */
public class IText7DocumentCleaner implements DocumentCleaner{
    private static Logger logger = LoggerFactory.getLogger(IText7DocumentCleaner.class);

    /**
     * Removes annotations from the document source
     *
     * @param source source
     * @throws IOException
     */
    @Override
    public void removeAnnotations(DocumentSource source) throws IOException {
        remove(source, true, false);
    }

    /**
     * Removes annotations and images from the document source
     *
     * @param source source
     * @throws IOException
     */
    @Override
    public void removeAnnotationsAndImages(DocumentSource source) throws IOException {
        remove(source, true, true);
    }

    /**
     * Removes annotations and/or images from the document source
     *
     * @param source source
     * @param annotations if true, annotations will be removed
     * @param images if true, images will be removed
     * @throws IOException
     */
    private void remove(DocumentSource source, boolean annotations, boolean images) throws IOException {
        // IOExceptions are logged by message and rethrown. The source bytes are replaced only after the
        // document has been fully written.
        try {
            PdfReader reader;
            if(source.isFile()) {
                reader = new PdfReader(source.getFileName());
            }
            else {
                reader = new PdfReader(new ByteArrayInputStream(source.getBytes()));
            }
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // The document writes into baos. The inner try-with-resources must close it before
                // baos is read, because closing the PdfDocument finishes the output.
                try (PdfDocument document = new PdfDocument(reader, new PdfWriter(baos))) {
                    // The permission check runs before any page is changed.
                    new IText7PermissionProcessor().checkForAnnotations(document);
                    // Page numbers are 1-based. The bound is computed once, before the loop.
                    for (int i = 1, bound = document.getNumberOfPages() + 1; i < bound; i++) {
                        PdfPage pdfPage = document.getPage(i);
                        if (annotations) removeAnnotations(pdfPage);
                        if (images) removeImages(pdfPage);
                    }
                }
                source.setBytes(baos.toByteArray());
            }
        }
        catch (IOException e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Removes annotations from the page
     *
     * @param pdfPage page
     */
    private void removeAnnotations(PdfPage pdfPage) {
        for (PdfAnnotation annotation : pdfPage.getAnnotations()) {
            pdfPage.removeAnnotation(annotation);
        }
    }

    /**
     * Removes images from the page
     *
     * @param page page
     */
    private void removeImages(PdfPage page){
        // Parses the content stream, records the byte range of each Do that paints an image
        // XObject, then rewrites the content without those ranges. Form XObjects are kept.
        byte[] pageContentBytes = page.getContentBytes();
        PdfTokenizer tokeniser = new PdfTokenizer(new RandomAccessFileOrArray(new RandomAccessSourceFactory().createSource(pageContentBytes)));
        PdfResources resources = page.getResources();
        PdfCanvasParser parser = new PdfCanvasParser(tokeniser, resources);
        List<PdfObject> operands = new ArrayList<>();
        List <Long> indices = new ArrayList<>();
        // The start of a range is the tokenizer position after the previous operator, so a range
        // covers the operands and the Do itself. If the previous operator ends at 10 and Do ends
        // at 20, bytes 10..19 are dropped.
        long lastPosition = 0;
        try {
            while (parser.parse(operands).size() > 0) {
                long currentPosition = parser.getTokeniser().getPosition();
                // The operator is always the last item parse returns. For Do, item 0 is the
                // XObject name.
                PdfLiteral operator = (PdfLiteral) operands.get(operands.size() - 1);
                if ("Do".equals(operator.toString())) {
                    PdfStream imageStream = getXObjectStream(resources, (PdfName) operands.get(0));
                    if (PdfName.Image.equals(imageStream.getAsName(PdfName.Subtype))) {
                        indices.add(lastPosition);
                        indices.add(currentPosition-1);
                    }
                }
                lastPosition = currentPosition;
            }
        } catch (IOException e) {
            // Wrapped as an unchecked PdfException, so it escapes the IOException catch in remove.
            throw new PdfException("Cannot parse content stream.", e);
        }
        ByteArrayOutputStream newPageStream = new ByteArrayOutputStream();
        // indices holds inclusive start/end pairs in stream order, so they ascend and do not
        // overlap. index selects the current pair.
        int index = 0;
        for(int j = 0; j < pageContentBytes.length; j++) {
            if(index*2+1<indices.size() && j>indices.get(index*2+1)){
                index++;
            }
            // A byte is kept when no ranges remain or it lies before the current range's start.
            if(index*2>=indices.size() || j<indices.get(index*2)){
                newPageStream.write(pageContentBytes[j]);
            }
        }
        // Contents is replaced by one stream holding the filtered bytes.
        page.put(PdfName.Contents, new PdfStream(newPageStream.toByteArray()));
    }

    /**
     * Get image stream
     *
     * @param resources page resources
     * @param xobjectName image name
     * @return PdfStream
     */
    private PdfStream getXObjectStream(PdfResources resources, PdfName xobjectName) {
        PdfDictionary xobjects = resources.getResource(PdfName.XObject);
        return xobjects.getAsStream(xobjectName);
    }
}
