/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * Writes drawing operators. On a page the content goes on top of the existing content, which is
 * wrapped in q/Q; on a stream it is appended to that stream. The content is written when the
 * document closes (or on release()).
 */
public class PdfCanvas {

    private final StringBuilder content = new StringBuilder();
    private final PdfPage page;
    private final PdfStream stream;
    private boolean released;

    /** Draws on top of the page content, without inheriting its graphics state. */
    public PdfCanvas(PdfPage page) {
        this.page = page;
        this.stream = null;
        page.getDocument().addCloseAction(this::release);
    }

    /** Writes into the given stream (e.g. one from PdfPage.newContentStreamBefore()). */
    public PdfCanvas(PdfStream contentStream, PdfResources resources, PdfDocument document) {
        this.page = null;
        this.stream = contentStream;
        document.addCloseAction(this::release);
    }

    /** RGB stroke colour. */
    public PdfCanvas setStrokeColor(Color color) {
        return rgb(color, "RG");
    }

    /** RGB fill colour. */
    public PdfCanvas setFillColor(Color color) {
        return rgb(color, "rg");
    }

    private PdfCanvas rgb(Color color, String operator) {
        float[] v = color.getColorValue();
        return write(operator, v[0], v[1], v[2]);
    }

    public PdfCanvas rectangle(double x, double y, double width, double height) {
        return write("re", x, y, width, height);
    }

    public PdfCanvas moveTo(double x, double y) {
        return write("m", x, y);
    }

    public PdfCanvas lineTo(double x, double y) {
        return write("l", x, y);
    }

    public PdfCanvas stroke() {
        return write("S");
    }

    public PdfCanvas setLineWidth(float width) {
        return write("w", width);
    }

    public PdfCanvas saveState() {
        return write("q");
    }

    public PdfCanvas restoreState() {
        return write("Q");
    }

    public PdfCanvas concatMatrix(double a, double b, double c, double d, double e, double f) {
        return write("cm", a, b, c, d, e, f);
    }

    private PdfCanvas write(String operator, double... operands) {
        if (released) {
            throw new IllegalStateException("The canvas content has already been written.");
        }
        for (double operand : operands) {
            content.append(format(operand)).append(' ');
        }
        content.append(operator).append('\n');
        return this;
    }

    private static String format(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        String s = BigDecimal.valueOf(value).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return "-0".equals(s) ? "0" : s;
    }

    /** Writes the pending content into the page or stream; later calls do nothing. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (content.length() == 0) {
            return;
        }
        byte[] bytes = content.toString().getBytes(StandardCharsets.US_ASCII);
        if (stream != null) {
            byte[] old = stream.getBytes();
            byte[] joined = new byte[old.length + bytes.length];
            System.arraycopy(old, 0, joined, 0, old.length);
            System.arraycopy(bytes, 0, joined, old.length, bytes.length);
            stream.setData(joined);
        } else {
            page.newContentStreamBefore().setData("q\n".getBytes(StandardCharsets.US_ASCII));
            byte[] withRestore = new byte[bytes.length + 2];
            withRestore[0] = 'Q';
            withRestore[1] = '\n';
            System.arraycopy(bytes, 0, withRestore, 2, bytes.length);
            page.newContentStreamAfter().setData(withRestore);
        }
    }
}
