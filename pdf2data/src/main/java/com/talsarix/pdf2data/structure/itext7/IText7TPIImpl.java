/*
 * Builds one text piece from an iText 7 TextRenderInfo, copying font, spacing, text and
 * marked-content data into the inherited TextPieceInfo fields. The text-to-user-space matrix is
 * read by reflection and is used to place the baseline and to scale the font size. The bounding
 * box is then taken from the descent and ascent lines and capped using those two values, so they
 * have to be set first. Public setters let later steps overwrite the text, box, baseline, page and
 * space width.
 */
package com.talsarix.pdf2data.structure.itext7;

import com.talsarix.pdf2data.structure.TextPieceInfo;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.ReflectionUtil;
import com.itextpdf.io.font.FontNames;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfType3Font;
import com.itextpdf.kernel.geom.LineSegment;
import com.itextpdf.kernel.geom.Matrix;
import com.itextpdf.kernel.geom.Vector;
import com.itextpdf.kernel.pdf.PdfIndirectReference;
import com.itextpdf.kernel.pdf.canvas.parser.data.TextRenderInfo;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7TPIImpl extends TextPieceInfo {

    private static final Logger logger = LoggerFactory.getLogger(IText7TPIImpl.class);

    /**
     * Looked up once when the class loads; it gives access to the full text-to-user-space matrix
     * that the constructor reads from each TextRenderInfo.
     */
    private static Field textTransformMatrixField = ReflectionUtil.getPrivateField(TextRenderInfo.class, "textToUserSpaceTransformMatrix");

    public IText7TPIImpl(TextRenderInfo tri) {
        try {
            // If the reflective read fails, baseline and fontSize stay as TextPieceInfo
            // initialises them, and setBbox still caps the box from those values.
            Matrix textMatrix = (Matrix) textTransformMatrixField.get(tri);
            setBaseline(tri, textMatrix);
            setFontSize(tri, textMatrix);
        } catch (IllegalAccessException e) {
            logger.error("Illegal access during extraction text from document", e);
        }
        // Must come after setBaseline and setFontSize, because the height cap in setBbox uses
        // both.
        setBbox(tri);
        setPostscriptFontName(tri);
        setBold(tri);
        setItalic(tri);
        setDirection(tri);
        setCharSpacing(tri);
        setWordSpacing(tri);
        setSingleSpaceWidth(tri);
        setText(tri);
        setMcid(tri);

    }

    public void setText(char c) {
        text = String.valueOf(c);
    }

    public void setBbox(Rectangle bbox) {
        this.bbox = bbox;
        // baselineLine is cleared along with the box, so no value tied to the previous box
        // remains.
        baselineLine = null;
    }

    public void setSimpleSpaceWidth(float spaceWidth) {
        simpleSpaceWidth = spaceWidth;
    }

    public void setPage(int page) {
        this.page = page;
    }

    private void setCharSpacing(TextRenderInfo tri) {
        charSpacing = tri.getCharSpacing();
    }

    /**
     * The scale is the root mean square of the four matrix coefficients, so rotation alone does
     * not change it: a matrix scaled by 2 gives sqrt((4+4+0+0)/2) = 2, and a 90° rotation gives
     * sqrt((0+0+1+1)/2) = 1.
     */
    private void setFontSize(TextRenderInfo textRenderInfo, Matrix textMatrix) {
        // scaling factors of text transform matrix
        double scale = Math.pow((Math.pow(textMatrix.get(Matrix.I11), 2) + Math.pow(textMatrix.get(Matrix.I22), 2) +
                                 Math.pow(textMatrix.get(Matrix.I12), 2) + Math.pow(textMatrix.get(Matrix.I21), 2)) / 2, 0.5);
        // Math.abs keeps the size positive when the font size operand is negative.
        fontSize = Math.abs(textRenderInfo.getFontSize()) * scale;
    }

    private void setMcid(TextRenderInfo tri) {
        mcid = tri.getMcid();
    }

    private void setWordSpacing(TextRenderInfo textRenderInfo) {
        wordSpacing = textRenderInfo.getWordSpacing();

    }

    private void setDirection(TextRenderInfo textRenderInfo) {
        // Direction is set to 0 only for a baseline with zero height; for any other baseline the
        // inherited value is kept.
        if (textRenderInfo.getBaseline().getBoundingRectangle().getHeight() == 0) {
            direction = 0;
        }
    }

    private void setBaseline(TextRenderInfo textRenderInfo, Matrix textMatrix) {
        String unicodeStr = textRenderInfo.getPdfString().toUnicodeString();
        // The trailing character spacing, plus the word spacing when the string ends with a space
        // (code 32), is taken off the width after scaling by the horizontal scaling percent: width
        // 50, char spacing 1, word spacing 2, scaling 100 and text "ab " give 50 - 3 = 47.
        float correctedUnscaledWidth = textRenderInfo.getUnscaledWidth() - ((textRenderInfo.getCharSpacing() + ((unicodeStr.length() > 0 && unicodeStr.charAt(unicodeStr.length() - 1) == 32) ? textRenderInfo.getWordSpacing() : 0)) * (textRenderInfo.getHorizontalScaling() / 100.0f));

        // The segment is mapped into user space, and the lowest y of its bounding box becomes the
        // baseline.
        baseline = new LineSegment(new Vector(0, 0, 1), new Vector(correctedUnscaledWidth, 0, 1)).
                transformBy(textMatrix).getBoundingRectangle().getY();
    }

    private void setBold(TextRenderInfo textRenderInfo) {
        // Skipped when the piece is already bold; otherwise a font flagged bold or with a weight
        // of 700 or more counts as bold.
        if (!isBold) {
            FontNames fontNames = textRenderInfo.getFont().getFontProgram().getFontNames();
            isBold = fontNames.isBold() || fontNames.getFontWeight() >= 700;
        }
    }

    private void setItalic(TextRenderInfo textRenderInfo) {
        // Besides the italic flag, a negative italic angle also marks the piece italic.
        if (!isItalic) {
            FontNames fontNames = textRenderInfo.getFont().getFontProgram().getFontNames();
            float italicAngle = textRenderInfo.getFont().getFontProgram().getFontMetrics().getItalicAngle();
            isItalic = fontNames.isItalic() || italicAngle < 0;
        }
    }

    private void setPostscriptFontName(TextRenderInfo textRenderInfo) {
        PdfFont font = textRenderInfo.getFont();
        FontNames fontNames = font.getFontProgram().getFontNames();
        postscriptFontName = fontNames != null ? fontNames.getFontName() : null;
        // When there is no font name, a Type 3 font with an indirect reference is named by its
        // object number, so its pieces share a name; any other font gets a fresh random UUID with
        // the hyphens removed, so its pieces do not share a name.
        if (postscriptFontName == null) {
            PdfIndirectReference reference = font.getPdfObject().getIndirectReference();
            if (font instanceof PdfType3Font && reference != null) {
                postscriptFontName = Integer.toString(reference.getObjNumber());
            } else {
                postscriptFontName = PortUtil.getRandomUUID().replaceAll("-", "");
            }
        }
        processFontName();
    }

    private void setBbox(TextRenderInfo textRenderInfo) {
        Vector startPoint = textRenderInfo.getDescentLine().getStartPoint();
        Vector endPoint = textRenderInfo.getAscentLine().getEndPoint();

        // Min and max order the corners so that x1 ≤ x2 and y1 ≤ y2 for any text direction.
        float x1 = Math.min(startPoint.get(Vector.I1), endPoint.get(Vector.I1));
        float x2 = Math.max(startPoint.get(Vector.I1), endPoint.get(Vector.I1));
        float y1 = Math.min(startPoint.get(Vector.I2), endPoint.get(Vector.I2));
        float y2 = Math.max(startPoint.get(Vector.I2), endPoint.get(Vector.I2));

        // The top is capped at 1.5 font sizes above the baseline: baseline 100, font size 10 and
        // an ascent at 130 give a top of 115.
        if (y2 - baseline > 1.5 * fontSize) {
            y2 = (float) (baseline + 1.5 * fontSize);
        }

        bbox = new Rectangle(x1, y1, x2, y2, baseline);
    }

    private void setSingleSpaceWidth(TextRenderInfo textRenderInfo) {
        // Writes the same field as the public setSimpleSpaceWidth.
        simpleSpaceWidth = textRenderInfo.getSingleSpaceWidth();
    }

    private void setText(TextRenderInfo textRenderInfo) {
        text = textRenderInfo.getText();
    }

    public void setBaseline(double baseline) {
        this.baseline = baseline;
    }

    public void setText(String value) {
        text = value;
    }
}
