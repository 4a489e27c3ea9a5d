/*
 * Decides whether a PDF's encryption settings allow content extraction or annotation. The
 * DocumentSource methods open the document through the helper, read the flags, close it, and turn
 * opening failures into either a null Permission or one built with both flags false. The check
 * methods then raise the matching denied exception for a null result or a missing right. The
 * PdfDocument overloads skip the opening step and work on a document the caller already holds and
 * closes.
 */
package com.talsarix.pdf2data.io.permission.impl;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentAnnotationsDeniedException;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.permission.Permission;
import com.talsarix.pdf2data.io.permission.PermissionProcessor;
import com.talsarix.pdf2data.util.impl.itext7.IText7DocumentHelper;
import com.itextpdf.kernel.PdfException;
import com.itextpdf.kernel.crypto.BadPasswordException;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7PermissionProcessor extends PermissionProcessor {

    private static final Logger logger = LoggerFactory.getLogger(IText7PermissionProcessor.class);

    @Override
    public Permission getPermission(DocumentSource source) throws IOException {
        // Try-with-resources closes the document as soon as the flags are read, even when an
        // exception escapes.
        try (PdfDocument pdfDocument = IText7DocumentHelper.getPdfDocument(source)) {
            return getPermission(pdfDocument);
        } catch (BadPasswordException e) {
            // A missing or wrong user password is told apart from other password errors by the message
            if ("Bad user password. Password is not provided or wrong password provided. Correct password should be passed to PdfReader constructor with properties. See ReaderProperties#setPassword() method."
                    .equals(e.getMessage())) {
                return null; // A password needed
            }
            // Any other password failure still yields a non-null Permission, with both constructor
            // flags false, so the check methods throw the plain denied exception instead of the
            // read-error message.
            return new Permission(false, false);
        } catch (PdfException e) {
            // For invalid/damaged PDFs
            return null;
        } catch (IOException e) {
            logger.error("Can not open a file: {}", e.getMessage());
            // Unlike parse and password errors, I/O failures are logged and rethrown rather than
            // mapped to a Permission.
            throw e;
        }
    }

    @Override
    public void checkForAnnotations(DocumentSource source) throws IOException {
        Permission permission = getPermission(source);
        // Null comes from a PdfException or a missing or wrong user password; both cases end here
        // with the explanatory message.
        if (permission == null) {
            throw new DocumentAnnotationsDeniedException("Error during reading file. Either the file is not a valid PDF document, custom encryption is used, or user password has been set.");
        }
        if (!permission.annotated()) {
            throw new DocumentAnnotationsDeniedException();
        }
    }

    @Override
    public void checkForExtraction(DocumentSource source) throws IOException {
        Permission permission = getPermission(source);
        if (permission == null) {
            throw new DocumentExtractionDeniedException("Error during reading file. Either the file is not a valid PDF document, custom encryption is used, or user password has been set.");
        }
        if (!permission.extractive()) {
            throw new DocumentExtractionDeniedException();
        }
    }

    /**
     * The private lookup below never returns null, so this overload needs no null check.
     */
    public void checkForAnnotations(PdfDocument pdfDocument) {
        Permission permission = getPermission(pdfDocument);
        if (!permission.annotated()) {
            throw new DocumentAnnotationsDeniedException();
        }
    }

    public void checkForExtraction(PdfDocument pdfDocument) {
        Permission permission = getPermission(pdfDocument);
        if (!permission.extractive()) {
            throw new DocumentExtractionDeniedException();
        }
    }

    private Permission getPermission(PdfDocument pdfDocument) {
        // Only the presence of the Encrypt entry and its P flags are consulted, not the handler or
        // key data.
        PdfDictionary dictionary = pdfDocument.getTrailer().getAsDictionary(PdfName.Encrypt);
        // If it is null then document is not encrypted and all permissions to document are allowed
        if (dictionary == null) {
            return new Permission();
        }
        // Bit 5 of the permission flags is read
        int encrypt = dictionary.getAsInt(PdfName.P);
        // Bit 5 becomes the first constructor flag, and the second is always false for encrypted
        // documents; e.g. P = 20 (binary 10100) gives getBit(20, 5) = true.
        return new Permission(getBit(encrypt, 5), false);
    }

    private boolean getBit(int key, int position) {
        // Positions count from 1 at the lowest bit, hence the shift by position - 1; for key 12
        // (01100) and position 5, 12 >> 4 = 0, so the result is false.
        return ((key >> (position - 1)) & 1) == 1;
    }

}
