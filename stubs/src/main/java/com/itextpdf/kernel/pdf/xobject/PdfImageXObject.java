/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.xobject;

import com.itextpdf.kernel.PdfException;
import com.itextpdf.kernel.pdf.PdfStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage;

/** An image XObject, or an inline image seen as one. */
public class PdfImageXObject extends PdfXObject {

    private static final Map<COSName, COSName> INLINE_KEYS = new HashMap<>();

    static {
        INLINE_KEYS.put(COSName.BPC, COSName.BITS_PER_COMPONENT);
        INLINE_KEYS.put(COSName.CS, COSName.COLORSPACE);
        INLINE_KEYS.put(COSName.D, COSName.DECODE);
        INLINE_KEYS.put(COSName.DP, COSName.DECODE_PARMS);
        INLINE_KEYS.put(COSName.F, COSName.FILTER);
        INLINE_KEYS.put(COSName.H, COSName.HEIGHT);
        INLINE_KEYS.put(COSName.IM, COSName.IMAGE_MASK);
        INLINE_KEYS.put(COSName.I, COSName.INTERPOLATE);
        INLINE_KEYS.put(COSName.W, COSName.WIDTH);
    }

    private PDImage image;
    private byte[] imageBytes;

    public PdfImageXObject(PdfStream stream) {
        super(stream);
    }

    /** Bridge: an image met while processing content (an image XObject or an inline image). */
    public PdfImageXObject(PDImage image) {
        super(streamOf(image));
        this.image = image;
    }

    private static PdfStream streamOf(PDImage image) {
        if (image instanceof PDImageXObject) {
            return new PdfStream(((PDImageXObject) image).getCOSObject());
        }
        // An inline image becomes a detached image stream with the full key names.
        COSStream stream = new COSStream();
        stream.setItem(COSName.TYPE, COSName.XOBJECT);
        stream.setItem(COSName.SUBTYPE, COSName.IMAGE);
        if (image.getCOSObject() instanceof COSDictionary) {
            for (Map.Entry<COSName, COSBase> entry : ((COSDictionary) image.getCOSObject()).entrySet()) {
                COSName key = INLINE_KEYS.getOrDefault(entry.getKey(), entry.getKey());
                COSBase value = entry.getValue();
                // Only the keys and the /I at the head of an indexed colour-space array are
                // expanded; iText's own inline-image parsing also expands abbreviated values such
                // as /G, /RGB or /Fl, which this stub keeps as written.
                if (key.equals(COSName.COLORSPACE) && value instanceof COSArray && ((COSArray) value).size() > 0
                        && COSName.I.equals(((COSArray) value).getObject(0))) {
                    COSArray indexed = new COSArray();
                    indexed.addAll((COSArray) value);
                    indexed.set(0, COSName.INDEXED);
                    value = indexed;
                }
                stream.setItem(key, value);
            }
        }
        if (image instanceof PDInlineImage) {
            try (OutputStream out = stream.createRawOutputStream()) {
                out.write(((PDInlineImage) image).getData());
            } catch (IOException e) {
                throw new PdfException("Cannot copy inline image data.", e);
            }
        }
        return new PdfStream(stream);
    }

    /**
     * The image as a file that ImageIO can read: the JPEG data itself for DCT-encoded images (other
     * than CMYK ones), otherwise the decoded image as PNG.
     */
    public byte[] getImageBytes() {
        if (imageBytes == null) {
            try {
                imageBytes = encode();
            } catch (IOException e) {
                throw new PdfException("Cannot read image data.", e);
            }
        }
        return imageBytes.clone();
    }

    private byte[] encode() throws IOException {
        if (image == null) {
            image = new PDImageXObject(new PDStream(getPdfObject().getCOSObject()), null);
        }
        // Every image other than a non-CMYK JPEG is returned as PNG here, whereas iText returns
        // JPEG 2000 and JBIG2 data in their own formats.
        if ("jpg".equals(image.getSuffix()) && (image.getColorSpace() == null || image.getColorSpace().getNumberOfComponents() != 4)) {
            try (InputStream in = image.createInputStream(Collections.singletonList(COSName.DCT_DECODE.getName()))) {
                return IOUtils.toByteArray(in);
            }
        }
        BufferedImage buffered = image.getImage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(buffered, "png", out);
        return out.toByteArray();
    }
}
