/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser.util;

import com.itextpdf.io.source.PdfTokenizer;
import com.itextpdf.io.source.PdfTokenizer.TokenType;
import com.itextpdf.io.source.RandomAccessFileOrArray;
import com.itextpdf.kernel.pdf.PdfLiteral;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

/**
 * Splits content-stream bytes into operations: the operands of each operator followed by the
 * operator itself. An inline image (BI ... ID data EI) is one operation whose operand is the image
 * as a stream (its dictionary keys as written) and whose operator is "BI".
 */
public class PdfCanvasParser {

    private final PdfTokenizer tokeniser;
    private final PdfResources resources;

    public PdfCanvasParser(PdfTokenizer tokeniser, PdfResources resources) {
        this.tokeniser = tokeniser;
        this.resources = resources;
    }

    public PdfTokenizer getTokeniser() {
        return tokeniser;
    }

    /**
     * Clears {@code ls} and fills it with the next operation: its operands, then the operator as a
     * {@link PdfLiteral}. Returns {@code ls}, which is empty at the end of the content.
     */
    public List<PdfObject> parse(List<PdfObject> ls) throws IOException {
        // A null list throws a NullPointerException here in this stub, whereas iText's parse makes
        // a new list when given null.
        ls.clear();
        while (tokeniser.nextToken()) {
            TokenType type = tokeniser.getTokenType();
            if (type == TokenType.COMMENT) {
                continue;
            }
            if (type == TokenType.OTHER) {
                String keyword = tokeniser.getStringValue();
                if ("true".equals(keyword) || "false".equals(keyword)) {
                    ls.add(PdfObject.wrap(COSBoolean.getBoolean("true".equals(keyword))));
                    continue;
                }
                if ("null".equals(keyword)) {
                    continue;
                }
                if ("BI".equals(keyword)) {
                    ls.add(readInlineImage());
                }
                // For an inline image this stub ends the operation with the literal "BI" after the
                // image stream, whereas iText puts the literal "EI" there, so code that dispatches
                // on the operator must look for "BI" with this stub.
                ls.add(new PdfLiteral(keyword));
                return ls;
            }
            ls.add(PdfObject.wrap(readObject()));
        }
        ls.clear();
        return ls;
    }

    /** Reads the object that starts with the current token. */
    private COSBase readObject() throws IOException {
        switch (tokeniser.getTokenType()) {
            case NUMBER:
                return toNumber(tokeniser.getStringValue());
            case STRING:
                return new COSString(tokeniser.getByteContent());
            case NAME:
                return COSName.getPDFName(tokeniser.getStringValue());
            case START_ARRAY: {
                COSArray array = new COSArray();
                while (true) {
                    nextSignificantToken();
                    if (tokeniser.getTokenType() == TokenType.END_ARRAY) {
                        return array;
                    }
                    array.add(readObject());
                }
            }
            case START_DIC: {
                COSDictionary dict = new COSDictionary();
                while (true) {
                    nextSignificantToken();
                    if (tokeniser.getTokenType() == TokenType.END_DIC) {
                        return dict;
                    }
                    if (tokeniser.getTokenType() != TokenType.NAME) {
                        throw new IOException("Dictionary key is not a name at offset " + tokeniser.getPosition());
                    }
                    COSName key = COSName.getPDFName(tokeniser.getStringValue());
                    nextSignificantToken();
                    dict.setItem(key, readObject());
                }
            }
            case OTHER: {
                String keyword = tokeniser.getStringValue();
                if ("true".equals(keyword) || "false".equals(keyword)) {
                    return COSBoolean.getBoolean("true".equals(keyword));
                }
                if ("null".equals(keyword)) {
                    return COSNull.NULL;
                }
                throw new IOException("Unexpected '" + keyword + "' at offset " + tokeniser.getPosition());
            }
            default:
                throw new IOException("Unexpected " + tokeniser.getTokenType() + " at offset " + tokeniser.getPosition());
        }
    }

    private void nextSignificantToken() throws IOException {
        do {
            if (!tokeniser.nextToken()) {
                throw new IOException("Unexpected end of content stream");
            }
        } while (tokeniser.getTokenType() == TokenType.COMMENT);
    }

    private static COSBase toNumber(String text) {
        boolean negative = false;
        int i = 0;
        while (i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
            negative |= text.charAt(i) == '-';
            i++;
        }
        String digits = text.substring(i);
        if (digits.indexOf('.') < 0 && digits.length() < 18) {
            long value = Long.parseLong(digits);
            return COSInteger.get(negative ? -value : value);
        }
        float value = Float.parseFloat(digits);
        return new COSFloat(negative ? -value : value);
    }

    /** After BI: the key/value pairs up to ID, then the data up to EI, as one stream. */
    private PdfStream readInlineImage() throws IOException {
        COSStream image = new COSStream();
        while (true) {
            nextSignificantToken();
            if (tokeniser.getTokenType() == TokenType.OTHER && "ID".equals(tokeniser.getStringValue())) {
                break;
            }
            if (tokeniser.getTokenType() != TokenType.NAME) {
                throw new IOException("Inline image key is not a name at offset " + tokeniser.getPosition());
            }
            COSName key = COSName.getPDFName(tokeniser.getStringValue());
            nextSignificantToken();
            // Keys and values are stored as written, so abbreviations such as /W or /BPC stay
            // short here, whereas iText expands inline-image abbreviations to the full names.
            image.setItem(key, readObject());
        }
        RandomAccessFileOrArray file = tokeniser.getSafeFile();
        // One white-space byte separates ID from the data.
        if (PdfTokenizer.isWhitespace(file.peek())) {
            file.read();
        }
        long start = file.getPosition();
        long end = findEndOfInlineImage(file, start);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        file.seek(start);
        for (long p = start; p < end; p++) {
            data.write(file.read());
        }
        // Skip the white space before EI and EI itself.
        file.seek(end);
        while (PdfTokenizer.isWhitespace(file.peek())) {
            file.read();
        }
        if (file.peek() == 'E') {
            file.read();
            if (file.peek() == 'I') {
                file.read();
            }
        }
        try (OutputStream out = image.createRawOutputStream()) {
            data.writeTo(out);
        }
        return new PdfStream(image);
    }

    /**
     * Offset where the data of an inline image ends: before the white space that precedes an "EI"
     * followed by white space (or the end) and then by plain text content.
     */
    private static long findEndOfInlineImage(RandomAccessFileOrArray file, long start) throws IOException {
        long length = file.length();
        for (long p = start; p + 1 < length; p++) {
            if (byteAt(file, p) != 'E' || byteAt(file, p + 1) != 'I') {
                continue;
            }
            boolean before = p > start && PdfTokenizer.isWhitespace(byteAt(file, p - 1));
            int after = p + 2 < length ? byteAt(file, p + 2) : -1;
            if (!before || (after != -1 && !PdfTokenizer.isWhitespace(after))) {
                continue;
            }
            if (looksLikeContent(file, p + 2, length)) {
                long end = p - 1;
                while (end > start && byteAt(file, end - 1) == '\r' && byteAt(file, end) == '\n') {
                    end--;
                }
                return end;
            }
        }
        throw new IOException("End of inline image (EI) not found after offset " + start);
    }

    private static boolean looksLikeContent(RandomAccessFileOrArray file, long from, long length) {
        long to = Math.min(length, from + 64);
        for (long p = from; p < to; p++) {
            int b = byteAt(file, p);
            if (b > 126 || (b < 32 && !PdfTokenizer.isWhitespace(b))) {
                return false;
            }
        }
        return true;
    }

    private static int byteAt(RandomAccessFileOrArray file, long pos) {
        file.seek(pos);
        return file.peek();
    }
}
