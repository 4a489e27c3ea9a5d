/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The target of a stamped document; the whole file is written when the document closes. */
public class PdfWriter {

    private final OutputStream outputStream;

    /** Creates or overwrites the file at once. */
    public PdfWriter(String filename) throws IOException {
        this(new FileOutputStream(filename));
    }

    public PdfWriter(OutputStream os) {
        this.outputStream = os;
    }

    OutputStream getOutputStream() {
        return outputStream;
    }

    void close() throws IOException {
        outputStream.close();
    }
}
