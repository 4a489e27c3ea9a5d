/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.PdfException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

/** A PDF stream. */
public class PdfStream extends PdfDictionary {

    /** Bridge: wraps a COS stream. */
    public PdfStream(COSStream stream) {
        super(stream);
    }

    /** A new unfiltered stream holding the bytes. */
    public PdfStream(byte[] bytes) {
        this(new COSStream());
        setData(bytes);
    }

    public PdfStream() {
        this(new byte[0]);
    }

    /** Bridge: the wrapped COS stream. */
    @Override
    public COSStream getCOSObject() {
        return (COSStream) base;
    }

    /** The decoded stream data. */
    public byte[] getBytes() {
        return getBytes(true);
    }

    /** The stream data, decoded or as stored. */
    public byte[] getBytes(boolean decoded) {
        COSStream stream = getCOSObject();
        try (InputStream in = decoded ? stream.createInputStream() : stream.createRawInputStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new PdfException("Cannot read stream data.", e);
        }
    }

    /** Replaces the data with the given (decoded) bytes, stored unfiltered. */
    public PdfStream setData(byte[] bytes) {
        COSStream stream = getCOSObject();
        stream.removeItem(COSName.FILTER);
        stream.removeItem(COSName.DECODE_PARMS);
        try (OutputStream out = stream.createOutputStream()) {
            out.write(bytes);
        } catch (IOException e) {
            throw new PdfException("Cannot write stream data.", e);
        }
        return this;
    }
}
