package com.talsarix.pdf2data;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;

/**
 * Builds test PDFs with PDFBox, one Letter page at a time: text, ruling lines, images and Square
 * annotations whose contents describe template fields.
 */
public final class TestPdfs {

    private final PDDocument document = new PDDocument();
    private PDPage page;
    private PDPageContentStream content;

    /** Starts a new Letter page; later calls draw on it. */
    public TestPdfs page() throws IOException {
        return page(PDRectangle.LETTER);
    }

    public TestPdfs page(PDRectangle size) throws IOException {
        closeContent();
        page = new PDPage(size);
        document.addPage(page);
        content = new PDPageContentStream(document, page);
        return this;
    }

    /** Helvetica 10pt text with its baseline starting at (x, y). */
    public TestPdfs text(float x, float y, String text) throws IOException {
        return text(PDType1Font.HELVETICA, 10, x, y, text);
    }

    public TestPdfs text(PDFont font, float size, float x, float y, String text) throws IOException {
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(x, y);
        content.showText(text);
        content.endText();
        return this;
    }

    /** A 0.75pt ruling line. */
    public TestPdfs line(float x1, float y1, float x2, float y2) throws IOException {
        content.setLineWidth(0.75f);
        content.moveTo(x1, y1);
        content.lineTo(x2, y2);
        content.stroke();
        return this;
    }

    /** A bordered grid: rows and columns of cells between the given x and y positions. */
    public TestPdfs grid(float[] xs, float[] ys) throws IOException {
        for (float y : ys) {
            line(xs[0], y, xs[xs.length - 1], y);
        }
        for (float x : xs) {
            line(x, ys[0], x, ys[ys.length - 1]);
        }
        return this;
    }

    /** A two-colour image drawn into the given box. */
    public TestPdfs image(float x, float y, float width, float height) throws IOException {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40; i++) {
            for (int j = 0; j < 20; j++) {
                image.setRGB(i, j, (i < 20 ? Color.RED : Color.BLUE).getRGB());
            }
        }
        content.drawImage(LosslessFactory.createFromImage(document, image), x, y, width, height);
        return this;
    }

    /** The given image drawn into the given box (e.g. a barcode made with zxing). */
    public TestPdfs image(BufferedImage image, float x, float y, float width, float height) throws IOException {
        content.drawImage(LosslessFactory.createFromImage(document, image), x, y, width, height);
        return this;
    }

    /** A Square annotation over [llx lly urx ury] whose contents are the lines given. */
    public TestPdfs field(float llx, float lly, float urx, float ury, String... lines) {
        PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
        square.setRectangle(new PDRectangle(llx, lly, urx - llx, ury - lly));
        square.setContents(String.join("\n", lines));
        try {
            page.getAnnotations().add(square);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public byte[] bytes() throws IOException {
        closeContent();
        try (PDDocument doc = document; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.save(out);
            return out.toByteArray();
        }
    }

    public InputStream stream() throws IOException {
        return new ByteArrayInputStream(bytes());
    }

    private void closeContent() throws IOException {
        if (content != null) {
            content.close();
            content = null;
        }
    }
}
