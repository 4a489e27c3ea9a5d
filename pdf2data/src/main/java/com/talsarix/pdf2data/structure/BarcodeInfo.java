package com.talsarix.pdf2data.structure;

import com.talsarix.pdf2data.structure.geom.Rectangle;

/**
 * An image piece holding a barcode. Its text is the decoded content rather than the image bytes,
 * so a barcode reads as text.
 */
public class BarcodeInfo extends ImagePieceInfo {

	private String text = "";

	public BarcodeInfo(byte[] bytes, Rectangle rect, int page) {
		super(bytes, rect, page);
	}

	public BarcodeInfo(ImagePieceInfo info) {
		super(info);
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * getText returns this as well.
	 */
	@Override
	public String toString() {
		return text;
	}
}
