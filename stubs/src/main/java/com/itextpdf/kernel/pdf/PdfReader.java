/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.PdfException;
import com.itextpdf.kernel.crypto.BadPasswordException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/** The source of a document. The PDF is parsed here and handed to the PdfDocument built on it. */
public class PdfReader {

    static final String BAD_USER_PASSWORD = "Bad user password. Password is not provided or wrong password provided. "
            + "Correct password should be passed to PdfReader constructor with properties. "
            + "See ReaderProperties#setPassword() method.";

    private PDDocument document;

    /**
     * Reads the file. A missing file raises FileNotFoundException, a missing or wrong user password
     * BadPasswordException, a damaged file PdfException.
     */
    public PdfReader(String filename) throws IOException {
        File file = new File(filename);
        if (!file.isFile()) {
            throw new FileNotFoundException(filename);
        }
        document = load(file, null);
    }

    /** Reads the whole stream. Same error mapping as the file constructor. */
    public PdfReader(InputStream is) throws IOException {
        document = load(null, is.readAllBytes());
    }

    private static PDDocument load(File file, byte[] bytes) throws IOException {
        try {
            return file != null ? PDDocument.load(file) : PDDocument.load(bytes);
        } catch (InvalidPasswordException e) {
            throw new BadPasswordException(BAD_USER_PASSWORD, e);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new PdfException("Invalid or damaged PDF: " + e.getMessage(), e);
        }
    }

    /** Hands the parsed document over (once). */
    PDDocument takeDocument() {
        if (document == null) {
            throw new PdfException("The reader has already been used by a document.");
        }
        PDDocument result = document;
        document = null;
        return result;
    }

    /** Releases the parsed document if no PdfDocument took it. */
    public void close() throws IOException {
        if (document != null) {
            document.close();
            document = null;
        }
    }
}
