package com.talsarix.pdf2data.io.permission.impl;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentAnnotationsDeniedException;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.permission.Permission;
import com.talsarix.pdf2data.io.permission.PermissionProcessor;
import com.itextpdf.kernel.PdfException;
import com.itextpdf.kernel.crypto.BadPasswordException;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * iText 7 implementation for checking permissions
 */
public class IText7PermissionProcessor extends PermissionProcessor {

    private static final Logger logger = LoggerFactory.getLogger(IText7PermissionProcessor.class);

    @Override
    public Permission getPermission(DocumentSource documentSource) throws IOException {
        Permission permission;
        // try-with-resources closes the document before the result is returned.
        try (PdfDocument pdfDocument = getPdfDocument(documentSource)) {
            permission = getPermission(pdfDocument);
        } catch (BadPasswordException e) {
            // A password failure yields an all-denied Permission rather than null, so the check
            // methods throw the plain denied exception for it.
            return new Permission(false, false);
        } catch (PdfException e) {
            // Any other iText failure returns null; the check methods treat null as an unreadable
            // or locked document.
            return null;
        } catch (IOException e) {
            // Only the message is logged; the original exception is rethrown to the caller.
            logger.error("Can not open a file: {}", e.getMessage());
           throw e;
        }
        return permission;
    }

    @Override
    public void checkForAnnotations(DocumentSource documentSource) throws IOException {
        Permission permission = getPermission(documentSource);
        if (permission == null) {
            // The denied exceptions are unchecked: the PdfDocument overloads below throw them
            // without a throws clause.
            throw new DocumentAnnotationsDeniedException(
                    "Either the document is not a valid PDF document, " +
                            "or user password has been set.");
        } else if (!permission.annotated()) {
            throw new DocumentAnnotationsDeniedException();
        }
    }

    @Override
    public void checkForExtraction(DocumentSource documentSource) throws IOException {
        Permission permission = getPermission(documentSource);
        if (permission == null) {
            throw new DocumentExtractionDeniedException(
                    "Either the document is not a valid PDF document, " +
                            "or user password has been set.");
        } else if (!permission.extractive()) {
            throw new DocumentExtractionDeniedException();
        }
    }

    /**
     * Check annotations permissions from opened pdf-document
     * @param pdfDocument an opened pdf-document
     */
    public void checkForAnnotations(PdfDocument pdfDocument) {
        // The document is not closed here; the caller owns it.
        Permission permission = getPermission(pdfDocument);
        if (permission == null) {
            throw new DocumentAnnotationsDeniedException(
                    "Either the document is not a valid PDF document, " +
                            "or user password has been set.");
        } else if (!permission.annotated()) {
            throw new DocumentAnnotationsDeniedException();
        }
    }

    /**
     * Check extraction permissions from opened pdf-document
     * @param pdfDocument an opened pdf-document
     */
    public void checkForExtraction(PdfDocument pdfDocument) {
        Permission permission = getPermission(pdfDocument);
        if (permission == null) {
            throw new DocumentExtractionDeniedException(
                    "Either the document is not a valid PDF document, " +
                            "or user password has been set.");
        } else if (!permission.extractive()) {
            throw new DocumentExtractionDeniedException();
        }
    }

    /**
     * Parses document permissions from {@code Encrypt} dictionary and forms a representation
     * of the document permissions
     * @param pdfDocument the pdf-document to get permissions
     * @return the representation of the document copying restrictions
     */
    private Permission getPermission(PdfDocument pdfDocument) {
        // With no Encrypt entry in the trailer the document carries no restrictions.
        PdfDictionary encrypt = pdfDocument.getTrailer().getAsDictionary(PdfName.Encrypt);
        if (encrypt == null) {
            return new Permission();
        }

        // P is the PDF permission flags integer. Bit 5 is the copy/extract content flag. Any
        // encrypted document reports annotations as denied, whatever P holds.
        int p = encrypt.getAsInt(PdfName.P);
        return new Permission(getBit(p, 5), false);
    }

    /**
     * Opens a document from a documentSource received
     * @param documentSource the source of the document received
     * @return an opened pdfDocument
     * @throws IOException if an I/O error occurs
     */
    private PdfDocument getPdfDocument(DocumentSource documentSource) throws IOException {
        PdfDocument pdfDocument;
        PdfReader reader;
        if (documentSource.isFile()) {
            reader = new PdfReader(documentSource.getFileName());
        } else {
            reader = new PdfReader(new ByteArrayInputStream(documentSource.getBytes()));
        }
        try {
            pdfDocument = new PdfDocument(reader);
        } catch (RuntimeException e) {
            reader.close();
            throw e;
        }
        return pdfDocument;
    }

    /**
     * Returns bit of an int value in {@code index}.
     * @param key int source to get bit from
     * @param index an index starts from 1
     * @return a {@code boolean} value of a given bit
     */
    private boolean getBit(int key, int index) {
        // Index is 1-based, so index 5 shifts by 4. Example: P = -44 (binary ...11010100), -44 >>
        // 4 = -3, and -3 & 1 = 1, so bit 5 is set. The arithmetic shift keeps negative P values
        // correct for low bits.
        return ((key >> (index - 1)) & 1) == 1;
    }
}
