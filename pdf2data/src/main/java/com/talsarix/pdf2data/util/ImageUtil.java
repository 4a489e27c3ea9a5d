/*
 * Crops rendered pages by rectangles given in page units, and applies an image's vertical flip and
 * rotation to its encoded bytes. transform decodes the bytes, flips first, then rotates, and
 * re-encodes the result as PNG. It falls back to the original bytes when no transform is needed or
 * decoding fails.
 */
package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.structure.Image;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.structure.geom.Rectangle;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtil {
    private static final Logger logger = LoggerFactory.getLogger(ImageUtil.class);

    /**
     * Keeps positions aligned with origins; an entry is null wherever crop returns null.
     */
    public static List<ImageWrapper> crop(List<ImageWrapper> origins, Rectangle cropRect, int scale) {
        List<ImageWrapper> crops = new ArrayList<>();
        for (ImageWrapper origin : origins) {
            crops.add(crop(origin, cropRect, scale));
        }
        return crops;
    }

    /**
     * Rectangle coordinates are page units with y upward; they are scaled to pixels, and the top
     * edge is measured from the image top. Example: height 1000, scale 2, x 10, topY 300, width 50
     * and height 20 give pixel x 20, y 400 and a size of 100 by 40. The box is clipped to the
     * image, and null is returned when nothing remains.
     */
    public static ImageWrapper crop(ImageWrapper image, Rectangle rectangle, float scale) {
        if (image == null) {
            return null;
        }

        int x = (int) Math.floor(rectangle.getX() * scale);
        int y = (int) Math.floor(image.getHeight() - rectangle.topY * scale);
        int width = (int) Math.ceil(rectangle.getWidth() * scale);
        int height = (int) Math.ceil(rectangle.getHeight() * scale);

        x = Math.max(0, x);
        y = Math.max(0, y);
        width = Math.min(width, image.getWidth() - x);
        height = Math.min(height, image.getHeight() - y);

        return width <= 0 || height <= 0
                ? null
                : image.getSubImage(x, y, width, height);
    }

    private static BufferedImage getRotatedImage(BufferedImage src, double angle) {
        if (angle == 0) {
            return src;
        }

        int transparency = src.getColorModel().getTransparency();
        BufferedImage dest;

        // Counts quarter turns, and an odd count swaps width and height. The 0.001 tolerance keeps
        // an angle computed slightly below a multiple of pi/2 from dropping to the previous count.
        if (((int) Math.floor(2.0 * angle / Math.PI + 0.001)) % 2 == 0) {
            dest = new BufferedImage(src.getWidth(), src.getHeight(), transparency);
        } else {
            dest = new BufferedImage(src.getHeight(), src.getWidth(), transparency);
        }

        Graphics2D g2d = dest.createGraphics();

        // Centres the source in the destination, then rotates by -angle about the source centre.
        g2d.translate((dest.getWidth() - src.getWidth()) / 2, (dest.getHeight() - src.getHeight()) / 2);
        g2d.rotate(-angle, src.getWidth() / 2, src.getHeight() / 2);
        g2d.drawRenderedImage(src, null);
        g2d.dispose();

        return dest;
    }

    private static BufferedImage getInvertYImage(BufferedImage src) {
        int transparency = src.getColorModel().getTransparency();
        BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), transparency);
        AffineTransform at = new AffineTransform();
        at.concatenate(AffineTransform.getScaleInstance(1, -1));
        // Together these transforms map y to height - y, a vertical mirror.
        at.concatenate(AffineTransform.getTranslateInstance(0, -src.getHeight()));

        Graphics2D g2d = dest.createGraphics();
        g2d.transform(at);
        g2d.drawRenderedImage(src, null);
        g2d.dispose();

        return dest;
    }

    public static byte[] getBytes(BufferedImage image) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", baos);
        baos.flush();
        byte[] bytes = baos.toByteArray();
        baos.close();
        return bytes;
    }

    /**
     * Rethrows with a fixed message and without the cause. ImageIO.read returns null when no
     * reader fits, and callers handle that case.
     */
    private static BufferedImage getImage(byte[] bytes) throws IOException {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IIOException e) {
            throw new IIOException("Couldn't read BufferedImage from bytes!");
        }
    }

    public static byte[] transform(Image image) throws IOException {
        if (!image.needTransforming()) {
            return image.getBytes();
        }

        BufferedImage bi;
        try {
            bi = getImage(image.getBytes());
            // A null result is turned into an IIOException so that it shares the fallback below.
            if (bi == null) {
                throw new IIOException("");
            }
        } catch (IIOException e) {
            logger.warn("Couldn't read BufferedImage from bytes!");
            return image.getBytes();
        }

        if (image.isInvertY()) {
            bi = getInvertYImage(bi);
        }

        bi = getRotatedImage(bi, image.getAngle());

        return getBytes(bi);
    }

}
