package com.talsarix.pdf2data.result;

import com.talsarix.pdf2data.structure.Image;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.itextpdf.io.codec.Base64;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The {@link ResultElement}, that contains the image
 * represents the part of the result of recognition and replication of {@link DataField}
 */
public class ResultImage extends ResultElement {
    private byte[] bytes;

    /**
     * Provides constructor without parameters
     */
    public ResultImage() {
        // An empty array, so getBytes() and toString() never see null from this constructor.
        bytes = new byte[0];
    }

    /**
     * Provides constructor with parameter {@link #bytes} equal to <code>input</code> parameter
     * @param bytes bytes of image
     */
    public ResultImage(byte[] bytes) {
        // The array is kept as given, so later changes by the caller show through.
        this.bytes = bytes;
    }

    /**
     * Provides constructor with parameters {@link #bytes} equal to <code>input</code> parameter
     * and bbox equal to <code>rect</code> parameter
     * @param bytes bytes of image
     * @param rect {@link Rectangle} for parameter bbox
     */
    public ResultImage(byte[] bytes, Rectangle rect) {
        this.bytes = bytes;
        this.bbox = rect;
    }

    
    ResultImage(Image s, int page) {
		super(s.getBbox(), page);
		this.bytes = s.getBytes();
	}

	/**
     * gets {@link #bytes}
     * @return {@link #bytes}
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Constructs a RenderedImage object from {@link #bytes}
     * @return image
     * @throws IOException exception when the bytes can't be read as an image
     */
    public RenderedImage getImage() throws IOException {
        // ImageIO.read returns null, not an exception, when no installed reader recognises the
        // format.
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /**
     * Provides a representation of the element
     * @return a representation of the element in textual
     */
    @Override
    public String toString() {
    	// Returns the image bytes as Base64, not a description, so the output can be large.
    	return Base64.encodeBytes(bytes);
    }
}
