/*
 * Decodes a barcode from an image piece with ZXing, then tightens the piece to the barcode itself.
 * decode reads the bytes into a binarized bitmap, limits the reader's formats by the flags, and on
 * success passes the result to correctBounds. That method picks two corner points for each 2D
 * format, or for 1D codes finds white rectangles around the first two result points. The crop
 * helpers replace the piece's bytes with a PNG of the cropped area and update its bbox, dividing
 * pixel offsets by SCALE and flipping the y axis.
 */
package com.talsarix.pdf2data.util;

import static com.google.zxing.BarcodeFormat.*;

import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BarcodeUtil {

    /**
     * Ratio of image pixels to bbox units; every pixel offset written into a bbox is divided by
     * it.
     */
    public static final float SCALE = 5.f;

    /**
     * Includes the group names All, All 1D and All 2D, which have no entry in formatMap.
     */
    public static final String[] allFormats = {
            "All", "All 1D",
            "All 2D", "Aztec",
            "Codabar", "Code39",
            "Code93", "Code128",
            "DataMatrix", "EAN8",
            "EAN13", "ITF", "PDF417",
            "QR", "RSS-14", "RSS-Expanded",
            "UPC-A", "UPC-E"
    };

    public static final String[] oneDFormats = {
            "Codabar", "Code39",
            "Code93", "Code128",
            "EAN8", "EAN13", "ITF",
            "RSS-14", "RSS-Expanded",
            "UPC-A", "UPC-E"
    };

    public static final String[] twoDFormats = {"Aztec", "DataMatrix", "PDF417", "QR"};

    private static final Logger logger = LoggerFactory.getLogger(BarcodeUtil.class);

    /**
     * Maps the single-format names in oneDFormats and twoDFormats to ZXing formats; any name
     * missing here yields null from get.
     */
    private static final Map<String, BarcodeFormat> formatMap = new HashMap<String, BarcodeFormat>() {{
        put("Aztec", AZTEC);
        put("Codabar", CODABAR);
        put("Code39", CODE_39);
        put("Code93", CODE_93);
        put("Code128", CODE_128);
        put("DataMatrix", DATA_MATRIX);
        put("EAN8", EAN_8);
        put("EAN13", EAN_13);
        put("ITF", ITF);
        put("PDF417", PDF_417);
        put("QR", QR_CODE);
        put("RSS-14", RSS_14);
        put("RSS-Expanded", RSS_EXPANDED);
        put("UPC-A", UPC_A);
        put("UPC-E", UPC_E);
    }};

    /**
     * With both all1d and all2d set, no POSSIBLE_FORMATS hint is given, so the reader tries every
     * format it supports. Otherwise all1d takes precedence over all2d, and the single format is
     * looked up only when both are false. Returns null when reading or decoding throws.
     */
    public static String decode(ImagePieceInfo barcode, boolean all1d, boolean all2d, String format) {
        Result result = null;

        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(barcode.getBytes()));
            BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(image);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();

            Map<DecodeHintType, Object> map = new TreeMap<>();

            if (all1d) {
                map.put(DecodeHintType.TRY_HARDER, 1);
            }
            if (!all1d || !all2d) {
                List<Enum> formats = new ArrayList<>();
                if (all1d) {
                    for (String oneDFormat: oneDFormats) {
                        formats.add(formatMap.get(oneDFormat));
                    }
                } else if (all2d) {
                    formats.addAll(Arrays.asList(AZTEC, DATA_MATRIX, PDF_417, QR_CODE));
                } else {
                    formats.add(formatMap.get(format));
                }
                map.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            }

            result = reader.decode(bitmap, map);

            // result is already assigned here, so if bounds correction throws NotFoundException
            // the text is still returned and the piece keeps its old bytes and bbox.
            correctBounds(barcode, result, bitmap);
        } catch (IOException | NotFoundException e) {
            logger.error("Couldn't decode a barcode!", e);
        }

        return result == null ? null : result.getText();
    }

    /**
     * Points are image pixels with y growing downward; the crop takes leftBottom as its origin and
     * the difference to rightTop as its size, so leftBottom must hold the smaller x and y.
     */
    private static void correctBounds(ImagePieceInfo barcode, Result result, BinaryBitmap bitmap) throws NotFoundException  {
        if (result != null) {
            ResultPoint[] points = result.getResultPoints();
            BarcodeFormat format = result.getBarcodeFormat();
            ResultPoint leftBottom = null, rightTop = null;

            switch (format) {
                case AZTEC:
                    leftBottom = points[3];
                    rightTop = points[1];
                    break;
                case DATA_MATRIX:
                    leftBottom = points[0];
                    rightTop = points[2];
                    break;
                case QR_CODE:
                    // ZXing gives QR finder pattern centres; a finder pattern spans 7 modules, so
                    // 3.5 estimated module sizes from a centre reach its outer edge and give the
                    // symbol's corners.
                    FinderPattern fp0 = (FinderPattern) points[0], fp1 = (FinderPattern) points[1], fp2 = (FinderPattern) points[2];
                    leftBottom = new ResultPoint(fp1.getX() - 3.5f * fp1.getEstimatedModuleSize(), fp1.getY() - 3.5f * fp1.getEstimatedModuleSize());
                    rightTop = new ResultPoint(fp2.getX() + 3.5f * fp2.getEstimatedModuleSize(), fp0.getY() + 3.5f * fp0.getEstimatedModuleSize());
                    break;
                case PDF_417:
                    leftBottom = points[0];
                    rightTop = points[3];
                    break;
                default:
                    // For 1D codes, a white rectangle is searched around each of the first two
                    // result points, starting from a 10-pixel box, and the corners from both
                    // detections are pooled.
                    WhiteRectangleDetector detector = new WhiteRectangleDetector(bitmap.getBlackMatrix(), 10, (int) points[0].getX(), (int) points[0].getY());
                    ResultPoint[] rect = detector.detect();

                    List<ResultPoint> resultPoints = new ArrayList<>(Arrays.asList(rect));
                    detector = new WhiteRectangleDetector(bitmap.getBlackMatrix(), 10, (int) points[1].getX(), (int) points[1].getY());
                    rect = detector.detect();
                    resultPoints.addAll(Arrays.asList(rect));

                    correctLinearBounds(barcode, resultPoints);

                    // The linear correction has already updated the piece, so the two-point
                    // correction below is skipped.
                    return;
            }

            if (leftBottom != null) {
                correctBounds(barcode, leftBottom, rightTop);
            }
        }
    }

    private static void correctBounds(ImagePieceInfo barcode, ResultPoint leftBottom, ResultPoint rightTop) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(barcode.getBytes())) {
            BufferedImage image = ImageIO.read(bais);

            // Pixel offsets become bbox units by dividing by SCALE. The y value is the distance
            // from the image bottom up to the crop's lower edge, because image y grows downward
            // while bbox y grows upward.
            barcode.getBbox().move(leftBottom.getX() / SCALE, (image.getHeight() - rightTop.getY()) / SCALE);

            //cut image
            image = image.getSubimage(
                    (int) Math.floor(leftBottom.getX()),
                    (int) Math.floor(leftBottom.getY()),
                    (int) Math.ceil(rightTop.getX() - leftBottom.getX()),
                    (int) Math.ceil(rightTop.getY() - leftBottom.getY())
            );

            // Width and height are taken from the cropped image, so they reflect the floor and
            // ceil rounding used for the crop.
            barcode.getBbox().setSizes(image.getWidth() / SCALE, image.getHeight() / SCALE);

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                ImageIO.write(image, "png", baos);
                barcode.setBytes(baos.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns Float.MAX_VALUE for an empty list.
     */
    private static float min(List<Float> list) {
        float min = Float.MAX_VALUE;
        for (Float f: list) {
            if (min > f) {
                min = f;
            }
        }
        return min;
    }

    private static float max(List<Float> list) {
        // Returns Float.MIN_VALUE for an empty list.
        float max = Float.MIN_VALUE;
        for (Float f: list) {
            if (max < f) {
                max = f;
            }
        }
        return max;
    }

    private static List<Float> getX(List<ResultPoint> points) {
        List<Float> list = new ArrayList<>();
        for (ResultPoint point: points) {
            list.add(point.getX());
        }
        return list;
    }

    private static List<Float> getY(List<ResultPoint> points) {
        List<Float> list = new ArrayList<>();
        for (ResultPoint point: points) {
            list.add(point.getY());
        }
        return list;
    }

    /**
     * Crops to the bounding box of all pooled corners, truncating to whole pixels, then rebuilds
     * the bbox from the old left and top edges. Example with SCALE 5: leftX 100, topY 500, and
     * corners spanning x 50 to 300 and y 20 to 120 give x 110 to 160 and y 476 to 496.
     */
    private static void correctLinearBounds(ImagePieceInfo barcode, List<ResultPoint> points) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(barcode.getBytes())) {
            BufferedImage image = ImageIO.read(bais);

            List<Float> xList = getX(points);
            List<Float> yList = getY(points);
            double left = min(xList), right = max(xList), top = min(yList), bottom = max(yList);

            // cut image
            BufferedImage cropImage = image.getSubimage((int) left, (int) top, (int) (right - left), (int) (bottom - top));

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                ImageIO.write(cropImage, "png", baos);
                barcode.setBytes(baos.toByteArray());
            }
            // Image y grows downward, so the crop's pixel bottom is subtracted from topY to give
            // the new lower edge.
            barcode.setBbox(new Rectangle(
                    barcode.getBbox().leftX + left/SCALE,
                    barcode.getBbox().topY - bottom/SCALE,
                    barcode.getBbox().leftX + right/SCALE,
                    barcode.getBbox().topY - top/SCALE
            ));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
