package com.talsarix.pdf2data.structure;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * A rendered page or a part of one. Pixel rows grow downward, unlike PDF coordinates.
 */
public class ImageWrapper {

	private BufferedImage image;

	public ImageWrapper(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public int getRGB(int x, int y) {
		return image.getRGB(x, y);
	}

	/**
	 * The part shares its pixels with this image.
	 */
	public ImageWrapper getSubImage(int x, int y, int width, int height) {
		return new ImageWrapper(image.getSubimage(x, y, width, height));
	}

	/**
	 * The image encoded as PNG.
	 */
	public byte[] getBytes() throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			ImageIO.write(image, "png", baos);
			return baos.toByteArray();
		}
	}

	public String toBase64String() throws IOException {
		return Base64.getEncoder().encodeToString(getBytes());
	}
}
