/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.PdfException;
import com.itextpdf.kernel.pdf.tagging.PdfStructTreeRoot;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/**
 * A PDF document, read-only (reader only) or stamping (reader and writer). In stamping mode the
 * source content is kept, changes are made in place, and the whole output is written on close.
 */
public class PdfDocument implements Closeable {

    private final PDDocument document;
    private final PdfWriter writer;
    private final Map<COSDictionary, PdfPage> pages = new IdentityHashMap<>();
    private final List<Runnable> closeActions = new ArrayList<>();
    private boolean closed;

    public PdfDocument(PdfReader reader) {
        this(reader, null, null);
    }

    public PdfDocument(PdfReader reader, DocumentProperties properties) {
        this(reader, null, properties);
    }

    public PdfDocument(PdfReader reader, PdfWriter writer) {
        this(reader, writer, null);
    }

    public PdfDocument(PdfReader reader, PdfWriter writer, StampingProperties properties) {
        this(reader, writer, (DocumentProperties) properties);
    }

    private PdfDocument(PdfReader reader, PdfWriter writer, DocumentProperties properties) {
        this.document = reader.takeDocument();
        this.writer = writer;
    }

    /** Bridge: the underlying PDFBox document. */
    public PDDocument getPDDocument() {
        return document;
    }

    /** Bridge: runs the action on close, before the output is written (used to flush canvases). */
    public void addCloseAction(Runnable action) {
        closeActions.add(action);
    }

    public int getNumberOfPages() {
        return document.getNumberOfPages();
    }

    /**
     * The page (1-based); the same object for repeated calls. An unreadable page raises
     * NullPointerException.
     */
    public PdfPage getPage(int pageNum) {
        if (pageNum < 1 || pageNum > getNumberOfPages()) {
            throw new IndexOutOfBoundsException("Requested page number " + pageNum + " is out of bounds.");
        }
        PDPage page;
        try {
            page = document.getPage(pageNum - 1);
        } catch (IllegalStateException | ClassCastException e) {
            NullPointerException npe = new NullPointerException("Page " + pageNum + " cannot be read.");
            npe.initCause(e);
            throw npe;
        }
        return pageFor(page.getCOSObject());
    }

    /** The page of a page dictionary. */
    public PdfPage getPage(PdfDictionary pageDictionary) {
        return pageFor(pageDictionary.getCOSObject());
    }

    /** The 1-based number of a page dictionary, or 0 if it is not a page of this document. */
    public int getPageNumber(PdfDictionary pageDictionary) {
        return document.getPages().indexOf(new PDPage(pageDictionary.getCOSObject())) + 1;
    }

    /** The 1-based number of the page, or 0. */
    public int getPageNumber(PdfPage page) {
        return getPageNumber(page.getPdfObject());
    }

    private PdfPage pageFor(COSDictionary dictionary) {
        return pages.computeIfAbsent(dictionary, d -> new PdfPage(new PDPage(d), this));
    }

    public PdfDictionary getTrailer() {
        return new PdfDictionary(document.getDocument().getTrailer());
    }

    public PdfDictionary getCatalog() {
        return new PdfDictionary(document.getDocumentCatalog().getCOSObject());
    }

    /** The structure tree root, or null when the document is not tagged. */
    public PdfStructTreeRoot getStructTreeRoot() {
        PDStructureTreeRoot root = document.getDocumentCatalog().getStructureTreeRoot();
        return root == null ? null : new PdfStructTreeRoot(root);
    }

    public boolean isClosed() {
        return closed;
    }

    /** In stamping mode flushes pending canvases and writes the whole document to the writer. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (writer != null) {
                for (Runnable action : closeActions) {
                    action.run();
                }
                keepEncryption();
                document.save(writer.getOutputStream());
            }
        } finally {
            try {
                document.close();
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }

    /** An encrypted source is written encrypted again, with the same user password and permissions. */
    private void keepEncryption() throws IOException {
        if (!document.isEncrypted()) {
            return;
        }
        PDEncryption encryption = document.getEncryption();
        StandardProtectionPolicy policy = new StandardProtectionPolicy(UUID.randomUUID().toString(), "",
                new AccessPermission(encryption.getPermissions()));
        int length = encryption.getLength();
        policy.setEncryptionKeyLength(length == 40 || length == 128 || length == 256 ? length : 128);
        try {
            document.protect(policy);
        } catch (IOException | RuntimeException e) {
            throw new PdfException("Cannot encrypt the output document.", e);
        }
    }
}
