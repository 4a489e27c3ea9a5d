/*
 * Opens a DocumentSource as an iText 7 PdfDocument. It reads from the source's in-memory bytes
 * when present and from its file name otherwise. One overload opens the document for reading only.
 * The other two add a PdfWriter, targeting an output stream or a file name, so edits can be
 * written out. Each overload sets the shared Pdf2DataMetaInfo for event counting. The caller owns
 * the returned document and must close it, as IText7PdfAnnotationUtil does with
 * try-with-resources.
 */
package com.talsarix.pdf2data.util.impl.itext7;

import com.talsarix.pdf2data.DocumentSource;
import com.itextpdf.kernel.pdf.DocumentProperties;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.StampingProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IText7DocumentHelper {

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private IText7DocumentHelper() {
    }

    public static PdfDocument getPdfDocument(DocumentSource source) throws IOException {
        // Bytes are preferred: only a source reporting withoutBytes falls back to opening the file
        // by its name.
        if (!source.withoutBytes()) {
            return new PdfDocument(
                    new PdfReader(new ByteArrayInputStream(source.getBytes())),
                    new DocumentProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance())
            );
        } else {
            return new PdfDocument(
                new PdfReader(source.getFileName()),
                new DocumentProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance())
            );
        }
    }

    public static PdfDocument getPdfDocument(DocumentSource source, OutputStream outputStream) throws IOException {
        if (!source.withoutBytes()) {
            return new PdfDocument(
                    new PdfReader(new ByteArrayInputStream(source.getBytes())),
                    new PdfWriter(outputStream),
                    (StampingProperties) new StampingProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance())
            );
        } else {
            return new PdfDocument(
                new PdfReader(source.getFileName()),
                new PdfWriter(outputStream),
                (StampingProperties) new StampingProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance())
            );
        }
    }

    public static PdfDocument getPdfDocument(DocumentSource source, String outFileName) throws IOException {
        if (!source.withoutBytes()) {
            // This uses the same byte-or-file choice as the stream overload, but the writer
            // targets the file at outFileName.
            return new PdfDocument(new PdfReader(new ByteArrayInputStream(source.getBytes())), new PdfWriter(outFileName),
                    (StampingProperties) new StampingProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance()));
        } else {
            return new PdfDocument(
                new PdfReader(source.getFileName()), new PdfWriter(outFileName),
                (StampingProperties) new StampingProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance())
            );
        }
    }

}
