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

/**
 * Helper class, that handles creation of the library-dependent instance of document.
 */
public class IText7DocumentHelper {

    /**
     * Holds only static factories; no instances are created.
     */
    private IText7DocumentHelper() {}

    /**
     * Returns new instance of PdfDocument from given DocumentSource instance.
     * @param source DocumentSource instance, from which the resulting PdfDocument's bytes are taken.
     * @return PdfDocument instance, library-dependent
     * @throws IOException if any error occurred
     */
    public static PdfDocument getPdfDocument(DocumentSource source) throws IOException {
        // In-memory bytes take precedence; the file name is opened only when the source carries no
        // bytes. Every overload attaches the same event-counting meta info.
        if (!source.withoutBytes()) {
            // The caller owns the returned document and must close it to release the reader.
            return new PdfDocument(new PdfReader(new ByteArrayInputStream(source.getBytes())), new DocumentProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance()));
        } else {
            return new PdfDocument(new PdfReader(source.getFileName()), new DocumentProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance()));
        }
    }

    /**
     * Returns new instance of PdfDocument from given DocumentSource instance, that is ready to be stamped
     * @param source DocumentSource instance, from which the resulting PdfDocument's bytes are taken.
     * @return PdfDocument instance, library-dependent
     * @throws IOException if any error occurred
     */
    public static PdfDocument getPdfDocument(DocumentSource source, OutputStream outputStream) throws IOException {
        if (!source.withoutBytes()) {
            // setEventCountingMetaInfo returns the DocumentProperties type, so the cast back to
            // StampingProperties is needed to select the stamping constructor. The stamped result
            // reaches the stream only when the caller closes the document.
            return new PdfDocument(new PdfReader(new ByteArrayInputStream(source.getBytes())),
                    new PdfWriter(outputStream),
                    (StampingProperties) new StampingProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance()));
        } else {
            return new PdfDocument(new PdfReader(source.getFileName()),
                    new PdfWriter(outputStream),
                    (StampingProperties) new StampingProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance()));
        }
    }

    /**
     * Returns new instance of PdfDocument from given DocumentSource instance, that is ready to be stamped
     * @param source DocumentSource instance, from which the resulting PdfDocument's bytes are taken.
     * @return PdfDocument instance, library-dependent
     * @throws IOException if any error occurred
     */
    public static PdfDocument getPdfDocument(DocumentSource source, String outFileName) throws IOException {
        if (!source.withoutBytes()) {
            // The PdfWriter creates or overwrites the file at outFileName as soon as it is
            // constructed, before any stamping.
            return new PdfDocument(new PdfReader(new ByteArrayInputStream(source.getBytes())),
                    new PdfWriter(outFileName),
                    (StampingProperties) new StampingProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance()));
        } else {
            PdfReader reader = new PdfReader(source.getFileName());
            PdfWriter writer;
            try {
                writer = new PdfWriter(outFileName);
            } catch (IOException | RuntimeException e) {
                reader.close();
                throw e;
            }
            return new PdfDocument(reader,
                    writer,
                    (StampingProperties) new StampingProperties().setEventCountingMetaInfo(Pdf2DataMetaInfo.getSimpleInstance()));
        }
    }
}
