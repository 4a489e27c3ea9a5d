package com.talsarix.pdf2data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A PDF document given either by a file name or by its bytes in memory. The bytes, once present,
 * take precedence over the file: preprocessing replaces them through setBytes, while the file name
 * is kept. Serializable, because the web application keeps sources in the HTTP session.
 */
public class DocumentSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;

    private byte[] bytes;

    /**
     * A source that reads the named file; it holds no bytes until setBytes is called.
     */
    public DocumentSource(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Reads the stream to its end and keeps the bytes; the stream is not closed. Such a source has
     * no file name.
     */
    public DocumentSource(InputStream inputStream) throws IOException {
        this.bytes = inputStream.readAllBytes();
    }

    /**
     * A copy whose bytes are independent of the original, so the original is not changed when the
     * copy is preprocessed.
     */
    public DocumentSource(DocumentSource source) {
        this.fileName = source.fileName;
        this.bytes = source.bytes == null ? null : source.bytes.clone();
    }

    /**
     * Null for a file source whose bytes have not been set.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * From now on the document is read from these bytes, not from the file.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Null for a source made from a stream.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * True while the document is to be read from the file, that is until bytes are set.
     */
    public boolean isFile() {
        return bytes == null && fileName != null;
    }

    public boolean withoutBytes() {
        return bytes == null;
    }

    /**
     * A new stream over the bytes on every call, so the document can be read more than once.
     */
    public InputStream getStream() {
        return new ByteArrayInputStream(bytes);
    }
}
