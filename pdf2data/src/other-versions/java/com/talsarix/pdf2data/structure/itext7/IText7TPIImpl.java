/*
 * Builds one text piece from an iText 7 TextRenderInfo, copying its geometry, spacing, text and
 * font traits into the TextPieceInfo fields. The private text-to-user-space matrix is read by
 * reflection and feeds both the baseline and the scaled font size. If that read fails, the error
 * is logged and those two fields stay unset, while the other setters still run.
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
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfIndirectReference;
import com.itextpdf.kernel.pdf.canvas.parser.data.TextRenderInfo;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IText7TPIImpl extends TextPieceInfo {

  private static final Logger logger = LoggerFactory.getLogger(IText7TPIImpl.class);
  /**
   * Text transformation matrix.
   */
  private static Field textTransformMatrixField = ReflectionUtil.
          getPrivateField(TextRenderInfo.class, "textToUserSpaceTransformMatrix");

  public IText7TPIImpl(final TextRenderInfo tri) {

    try {
      Matrix textMatrix = (Matrix) textTransformMatrixField.get(tri);
      setBaseline(tri, textMatrix);
      setFontSize(tri, textMatrix);
    } catch (IllegalAccessException e) {
      logger.error("Illegal access during extraction text from document", e);
    }

    setBbox(tri);
    setPostscriptFontName(tri);
    setBold(tri);
    setItalic(tri);
    setDirection(tri);
    setCharSpacing(tri);
    setWordSpacing(tri);
    setSingleSpaceWidth(tri);
    setText(tri);

  }

  @Override
  public void setText(final char c) {
    this.text = String.valueOf(c);
  }

  @Override
  public void setBbox(final Rectangle bbox) {
    this.bbox = bbox;
  }

  @Override
  public void setSimpleSpaceWidth(final float width) {
    this.simpleSpaceWidth = width;
  }

  public void setPage(final int page) {
    this.page = page;
  }

  private void setCharSpacing(final TextRenderInfo tri) {
    charSpacing = tri.getCharSpacing();
  }

  private void setFontSize(final TextRenderInfo textRenderInfo, final Matrix textMatrix) {
    // Scale is the root mean square of the two diagonal entries; e.g. I11 = 3 and I22 = 1 give
    // sqrt((9 + 1) / 2) ≈ 2.24, so a 10 pt font is stored as about 22.4.
    double scale = Math.pow((Math.pow(textMatrix.get(Matrix.I11), 2) + Math
            .pow(textMatrix.get(Matrix.I22), 2)) / 2, 0.5);

    fontSize = textRenderInfo.getFontSize() * scale;
  }

  private void setWordSpacing(final TextRenderInfo textRenderInfo) {
    wordSpacing = textRenderInfo.getWordSpacing();
  }

  private void setDirection(final TextRenderInfo textRenderInfo) {
    // Only a flat baseline sets direction to 0, and any other baseline leaves the inherited value
    // unchanged.
    if (textRenderInfo.getBaseline().getBoundingRectangle().getHeight() == 0) {
      direction = 0;
    }
  }

  private void setBaseline(final TextRenderInfo textRenderInfo, final Matrix textMatrix) {
    // Width without the trailing char spacing and, for a trailing space, word spacing
    String unicodeStr = textRenderInfo.getPdfString().toUnicodeString();
    // E.g. unscaled width 50, char spacing 1, text ending in a space with word spacing 2, and
    // scaling 100 give 50 - (1 + 2) * 1 = 47.
    float correctedUnscaledWidth =
            textRenderInfo.getUnscaledWidth() - (textRenderInfo.getCharSpacing() + (
                  unicodeStr.length() > 0 && unicodeStr.charAt(unicodeStr.length() - 1) == ' ' ?
                          textRenderInfo.getWordSpacing() : 0)) * (
                    textRenderInfo.getHorizontalScaling() / 100);

    // The segment from the text origin to the corrected width is moved into user space, and the
    // lower Y of its bounds becomes the baseline.
    baseline = new LineSegment
            (new Vector(0, 0, 1), new Vector(correctedUnscaledWidth, 0, 1))
            .transformBy(textMatrix).getBoundingRectangle().getY();
  }

  private void setBold(final TextRenderInfo textRenderInfo) {
    if (!isBold) {
      FontNames fontNames = textRenderInfo.getFont().getFontProgram().getFontNames();
      // An already true flag is kept; otherwise bold comes from the font's bold flag or a weight
      // of 700 or more.
      isBold = fontNames.isBold() || fontNames.getFontWeight() >= 700;
    }
  }

  private void setItalic(final TextRenderInfo textRenderInfo) {
    if (!isItalic) {
      FontNames fontNames = textRenderInfo.getFont().getFontProgram().getFontNames();
      float italicAngle = textRenderInfo.getFont().getFontProgram().getFontMetrics()
              .getItalicAngle();
      // A negative italic angle, such as -12, marks the piece italic even when the font names do
      // not.
      isItalic = fontNames.isItalic() || italicAngle < 0;
    }
  }

  private void setPostscriptFontName(final TextRenderInfo textRenderInfo) {
    PdfFont font = textRenderInfo.getFont();
    FontNames fontNames = font.getFontProgram().getFontNames();
    postscriptFontName = fontNames != null ? fontNames.getFontName() : null;

    if (postscriptFontName == null) {
      final PdfIndirectReference reference =
              ((PdfDictionary) font.getPdfObject()).getIndirectReference();
      // An unnamed Type 3 font is named by its object number, so its pieces share one name. Other
      // unnamed fonts get a dashless random UUID, so each piece gets its own name.
      if (font instanceof PdfType3Font && reference != null) {
        postscriptFontName = Integer.toString(reference.getObjNumber());
      } else {
        postscriptFontName = PortUtil.getRandomUUID()
                .replaceAll("-", "");
      }
    }

    processFontName();
  }

  private void setBbox(final TextRenderInfo textRenderInfo) {
    Vector startPoint = textRenderInfo.getDescentLine().getStartPoint();
    Vector endPoint = textRenderInfo.getAscentLine().getEndPoint();

    // Min and max of the descent-line start and the ascent-line end give a normalized box for any
    // text direction, and its baseline is the lower Y of the baseline segment.
    float x1 = Math.min(startPoint.get(Vector.I1), endPoint.get(Vector.I1));
    float x2 = Math.max(startPoint.get(Vector.I1), endPoint.get(Vector.I1));
    float y1 = Math.min(startPoint.get(Vector.I2), endPoint.get(Vector.I2));
    float y2 = Math.max(startPoint.get(Vector.I2), endPoint.get(Vector.I2));

    bbox = new Rectangle(x1, y1, x2, y2,
            textRenderInfo.getBaseline().getBoundingRectangle().getY());

  }

  private void setSingleSpaceWidth(final TextRenderInfo textRenderInfo) {

    simpleSpaceWidth = textRenderInfo.getSingleSpaceWidth();
  }

  private void setText(final TextRenderInfo textRenderInfo) {
    text = textRenderInfo.getText();
  }
}
