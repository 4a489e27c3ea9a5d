/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.io.source;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Lexer for PDF content: numbers, strings, names, array and dictionary brackets, comments and
 * keywords. A token is read up to its last byte and no further, so {@link #getPosition()} after a
 * token is the offset just past it.
 */
public class PdfTokenizer {

    /** Kinds of tokens. */
    public enum TokenType {
        /**
         * In iText 7 these constants are written in mixed case (Number, EndOfFile) and also
         * include Ref, Obj and EndObj; this stub uses upper-case names and has no reference or
         * object kinds, so none of its tokens is ever reported as one.
         */
        NUMBER, STRING, NAME, COMMENT, START_ARRAY, END_ARRAY, START_DIC, END_DIC, OTHER, END_OF_FILE
    }

    private final RandomAccessFileOrArray file;
    private TokenType type;
    private String stringValue;
    private byte[] byteContent;
    private boolean hexString;

    public PdfTokenizer(RandomAccessFileOrArray file) {
        this.file = file;
    }

    /** Offset just past the last token read. */
    public long getPosition() {
        return file.getPosition();
    }

    public void seek(long pos) {
        file.seek(pos);
    }

    /** The underlying byte source, for reading raw data such as inline images. */
    public RandomAccessFileOrArray getSafeFile() {
        return file;
    }

    public TokenType getTokenType() {
        return type;
    }

    /** Text of a number, keyword or comment, or the decoded name (without the slash). */
    public String getStringValue() {
        return stringValue;
    }

    /** Decoded bytes of a string token. */
    public byte[] getByteContent() {
        return byteContent;
    }

    public boolean isHexString() {
        return hexString;
    }

    public static boolean isWhitespace(int ch) {
        return ch == 0 || ch == 9 || ch == 10 || ch == 12 || ch == 13 || ch == 32;
    }

    public static boolean isDelimiter(int ch) {
        return ch == '(' || ch == ')' || ch == '<' || ch == '>' || ch == '[' || ch == ']' || ch == '{'
                || ch == '}' || ch == '/' || ch == '%';
    }

    private static boolean isRegular(int ch) {
        return ch >= 0 && !isWhitespace(ch) && !isDelimiter(ch);
    }

    /** Reads the next token; returns false at the end of the data. */
    public boolean nextToken() {
        stringValue = null;
        byteContent = null;
        hexString = false;
        int ch;
        do {
            ch = file.read();
        } while (ch != -1 && isWhitespace(ch));
        if (ch == -1) {
            type = TokenType.END_OF_FILE;
            return false;
        }
        switch (ch) {
            case '[':
                type = TokenType.START_ARRAY;
                break;
            case ']':
                type = TokenType.END_ARRAY;
                break;
            case '{':
            case '}':
                type = TokenType.OTHER;
                stringValue = String.valueOf((char) ch);
                break;
            case '/':
                type = TokenType.NAME;
                stringValue = readName();
                break;
            case '%':
                type = TokenType.COMMENT;
                stringValue = readComment();
                break;
            case '(':
                type = TokenType.STRING;
                byteContent = readLiteralString();
                break;
            case '<':
                if (file.peek() == '<') {
                    file.read();
                    type = TokenType.START_DIC;
                } else {
                    type = TokenType.STRING;
                    hexString = true;
                    byteContent = readHexString();
                }
                break;
            case '>':
                if (file.peek() == '>') {
                    file.read();
                    type = TokenType.END_DIC;
                } else {
                    type = TokenType.OTHER;
                    stringValue = ">";
                }
                break;
            case ')':
                type = TokenType.OTHER;
                stringValue = ")";
                break;
            default:
                StringBuilder sb = new StringBuilder();
                sb.append((char) ch);
                while (isRegular(file.peek())) {
                    sb.append((char) file.read());
                }
                stringValue = sb.toString();
                type = isNumber(stringValue) ? TokenType.NUMBER : TokenType.OTHER;
                break;
        }
        return true;
    }

    private static boolean isNumber(String s) {
        int i = 0;
        while (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
            i++;
        }
        boolean digits = false;
        boolean dot = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits = true;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                return false;
            }
        }
        return digits;
    }

    private String readName() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (isRegular(file.peek())) {
            int c = file.read();
            if (c == '#' && hexValue(file.peek()) >= 0) {
                int c1 = file.read();
                if (hexValue(file.peek()) >= 0) {
                    out.write(hexValue(c1) * 16 + hexValue(file.read()));
                } else {
                    out.write('#');
                    out.write(c1);
                }
                continue;
            }
            out.write(c);
        }
        byte[] bytes = out.toByteArray();
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private String readComment() {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = file.peek()) != -1 && c != '\r' && c != '\n') {
            sb.append((char) file.read());
        }
        return sb.toString();
    }

    private byte[] readLiteralString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nesting = 0;
        int c;
        while ((c = file.read()) != -1) {
            if (c == '(') {
                nesting++;
            } else if (c == ')') {
                if (nesting == 0) {
                    break;
                }
                nesting--;
            } else if (c == '\\') {
                c = file.read();
                switch (c) {
                    case 'n': out.write('\n'); break;
                    case 'r': out.write('\r'); break;
                    case 't': out.write('\t'); break;
                    case 'b': out.write('\b'); break;
                    case 'f': out.write('\f'); break;
                    case '(': case ')': case '\\': out.write(c); break;
                    case '\r':
                        if (file.peek() == '\n') {
                            file.read();
                        }
                        break;
                    case '\n':
                        break;
                    case -1:
                        return out.toByteArray();
                    default:
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int k = 0; k < 2 && file.peek() >= '0' && file.peek() <= '7'; k++) {
                                v = v * 8 + (file.read() - '0');
                            }
                            out.write(v & 0xff);
                        } else {
                            out.write(c);
                        }
                        break;
                }
                continue;
            }
            out.write(c);
        }
        return out.toByteArray();
    }

    private byte[] readHexString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int high = -1;
        int c;
        while ((c = file.read()) != -1 && c != '>') {
            int v = hexValue(c);
            if (v < 0) {
                continue;
            }
            if (high < 0) {
                high = v;
            } else {
                out.write(high * 16 + v);
                high = -1;
            }
        }
        if (high >= 0) {
            out.write(high * 16);
        }
        return out.toByteArray();
    }

    private static int hexValue(int c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
