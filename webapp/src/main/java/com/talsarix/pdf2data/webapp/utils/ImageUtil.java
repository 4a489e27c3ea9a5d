/*
 * Produces base64 images of page regions for the web pages. getScreenshot renders one rectangle of
 * a page through PdfRenderer, shifted by the page's crop-box origin when PageProperties has been
 * initialised. getBase64Screenshot encodes one such region. getTableScreenshot stacks a table's
 * per-page regions with a drawn zigzag break between them. shrinkAndToString scales an embedded
 * image down to at most 300 pixels wide. Rendering failures are logged and become null or empty
 * results rather than exceptions.
 */
package com.talsarix.pdf2data.webapp.utils;

import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.util.PageProperties;
import com.itextpdf.io.codec.Base64;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtil {

  private static Logger logger = LoggerFactory.getLogger(ImageUtil.class);

  /**
   * Returns "" when getScreenshot yields null, which happens for an out-of-range page or any
   * rendering exception. It returns null only if the base64 encoding itself throws.
   */
  public static String getBase64Screenshot(int pageIndex, Rectangle rectangle, PdfRenderer pdfRenderer) {
    BufferedImage image = null;
    try {
      image = getScreenshot(pageIndex, rectangle, pdfRenderer);
      return image == null ? "" : new ImageWrapper(image).toBase64String();
    } catch (Exception e) {
      logger.error("Exception is thrown during screenshot extraction: " , e);
      e.printStackTrace();
    }
    return null;
  }

  private static BufferedImage getScreenshot(int pageIndex, Rectangle rectangle, PdfRenderer pdfRenderer) {
    try {
      // pageIndex is zero-based; an index at or past the renderer's page count gives null.
      // Negative values are not checked here.
      if(pageIndex >= pdfRenderer.size()){
        return null;
      }
      PageProperties properties = PageProperties.getInstance();
      // The move below is applied to a new Rectangle built from the argument, not to the argument
      // itself.
      Rectangle rect = new Rectangle(rectangle);
      // getInstance may return null before PageProperties.init has run, in which case the region
      // is used unshifted.
      if(properties != null) {
        Rectangle cropbox = properties.getCropbox(pageIndex);
        if (cropbox != null) {
          // Converts to crop-box-relative coordinates. With a crop box at (10, 20), a region at
          // (110, 220) is rendered from (100, 200).
          rect.move(-cropbox.getX(), -cropbox.getY());
        }
      }
      return pdfRenderer.getImage(pageIndex, rect ).getImage();
    } catch (Exception e) {
      logger.error("Exception is thrown during screenshot extraction: " , e);
      e.printStackTrace();
    }
    return null;
  }


  // returns base64 table screenshot
  public static String getTableScreenshot(PdfRenderer renderer, TPIGroup ans) throws IOException {
    List<BufferedImage> images = new ArrayList<>();
    // ans must be a TPITable, or the cast throws. Bbox keys are 1-based page numbers, hence the
    // minus one. Empty boxes and unrenderable pages are skipped.
    for(Map.Entry<Integer, Rectangle> entry : ((TPITable)ans).getBboxes().entrySet()){
      if(!entry.getValue().isEmpty()) {
        BufferedImage image = getScreenshot(entry.getKey() - 1, entry.getValue(), renderer);
        if (image != null) {
          images.add(image);
        }
      }
    }
    if (images.isEmpty()) {
      return "";
    }
    int height = (int) Math.ceil(images.stream().mapToDouble(BufferedImage::getHeight).sum());
    int width = (int) Math.ceil(images.stream().mapToDouble(BufferedImage::getWidth).max().getAsDouble());
    // The width is the widest image, and the height is the sum of the image heights plus a
    // 100-pixel band per join. Example: 200x50 and 300x80 images give a 300x230 canvas.
    BufferedImage image = new BufferedImage(width, height + 100 * (images.size() - 1), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    int currentPosition = 0;
    for(BufferedImage im : images){
      g.drawImage(im, 0, currentPosition, null);
      int y = currentPosition + im.getHeight();
      g.setColor(Color.WHITE);
      // The band is drawn after every image, but after the last one it lies below the canvas and
      // is clipped, so only the gaps show it.
      g.fillRect(0, y, width, 100);
      g.setColor(Color.BLACK);
      g.setStroke(new BasicStroke(2.0f));
      int left = (int) Math.ceil(0.05 * width);
      int right = (int) Math.ceil(0.95 * width);
      int count;
      // Wider images get more, finer zigzag steps. Example width 500: left 25, right 475, count
      // 28, step 16. Each pass draws one 4-step zigzag dipping to y+70 and rising to y+30, for
      // passes starting at 25, 89, ... 409. The loop stops at 473, and a flat line runs from 473
      // to 500.
      if (width > 400) {
        count = 28;
      } else if (width > 300) {
        count = 20;
      } else if (width > 200) {
        count = 16;
      } else if (width > 100) {
        count = 12;
      } else {
        count = 8;
      }
      int step = (right - left) / count;
      g.drawLine(0, y + 50, left, y + 50);
      int i;
      for (i = left; i + step < right; i += 4 * step) {
        g.drawLine(i, y + 50, i + step, y + 70);
        g.drawLine(i + step, y + 70, i + 3 * step, y + 30);
        g.drawLine(i + 3 * step, y + 30, i + 4 * step, y + 50);
      }
      g.drawLine(i, y + 50, width, y + 50);
      // Moves past the image and its 100-pixel band, matching the extra height reserved in the
      // canvas.
      currentPosition += im.getHeight() + 100;
    }
    return new ImageWrapper(image).toBase64String();
  }

  /**
   * A null result from ImageIO.read is turned into an IIOException, so undecodable bytes take the
   * outer fallback and return the raw bytes base64-encoded, unscaled. Other IOExceptions
   * propagate.
   */
  static String shrinkAndToString(ImagePieceInfo imagePieceInfo) throws IOException {
    try {
      BufferedImage currentImage;
      try {
        currentImage = ImageIO.read(new ByteArrayInputStream(imagePieceInfo.getBytes()));
        if (currentImage == null) {
          throw new IIOException("");
        }
      } catch (IIOException e) {
        throw new IIOException("Couldn't read BufferedImage from bytes!");
      }
      BufferedImage smallImg;
      int smallWidth, smallHeight;
      // Images wider than 300 pixels are scaled to 300 wide, with the height scaled by integer
      // division and floored at 1. Example: 1200x500 becomes 300x125, and 3000x5 becomes 300x1.
      if (currentImage.getWidth() > 300) {
        smallWidth = 300;
        smallHeight = Math.max(1, currentImage.getHeight() * 300 / currentImage.getWidth());
      } else {
        smallWidth = currentImage.getWidth();
        smallHeight = currentImage.getHeight();
      }
      smallImg = new BufferedImage(smallWidth, smallHeight, BufferedImage.TYPE_INT_ARGB);
      Graphics g = smallImg.createGraphics();
      g.drawImage(currentImage, 0, 0, smallWidth, smallHeight, null);
      g.dispose();
      return new ImageWrapper(smallImg).toBase64String();
    } catch (IIOException e) {
      return Base64.encodeBytes(imagePieceInfo.getBytes());
    }
  }
}
