/*
 * Wraps an image's bytes, box and page as a PieceInfo, so images can sit in the same piece lists
 * as text pieces. getText returns the image as single-line Base64, and the text-style queries
 * return fixed placeholders, such as -1 for the baseline and the mcid.
 */
package com.talsarix.pdf2data.structure;

import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.itextpdf.io.codec.Base64;

public class ImagePieceInfo extends PieceInfo{
	
	private byte[] bytes;
	
	private int page;
	
	public ImagePieceInfo(byte[] bytes, Rectangle rect, int page) {
		this.bytes = bytes;
		this.bbox = new Rectangle(rect);
		this.page = page;
	}

	public ImagePieceInfo(ImagePieceInfo info) {
		// The same byte array is shared with the source piece, so changing its contents shows in
		// both pieces.
		this.bytes = info.getBytes();
		this.bbox = new Rectangle( info.getBbox());
		this.page = info.getPage();
	}

	@Override
	public String getText() {
		return toString();
	}
	
	
	public byte[] getBytes() {
		return bytes;
	}
	
	public double getWidth() {
		return bbox.getWidth();
	}
	
	public double getHeight() {
		return bbox.getHeight();
	}

	public String toString() {
		// Strips any newline characters from the encoding, so the text that bunches concatenate
		// stays on one line.
		return Base64.encodeBytes(bytes).replaceAll("\\n", "");
	}


	@Override
	public double getFontSize() {
		return 0;
	}

	@Override
	public Line getBaseline() {
		return null;
	}

	@Override
	public double getBaselineY() {
		// Returns -1 here, while Image.getBaselineY returns 0.
		return -1;
	}

	@Override
	public float getSimpleSpaceWidth() {
		return 0;
	}

	@Override
	public String getFontName() {
		return null;
	}

	@Override
	public boolean isBold() {
		return false;
	}

	@Override
	public boolean isItalic() {
		return false;
	}

	@Override
	public float getCharSpacing() {
		return 0;
	}

	@Override
	public int getPage() {
		return page;
	}

	@Override
	public int getMcid() {
		return -1;
	}
	
	public void setPage(int page) {
		this.page = page;
	}
	
	public void setBbox(Rectangle bbox) {
		// Unlike the constructors, this stores the given rectangle object itself.
		this.bbox = bbox;
	}
	
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

}
