/*
 * Holds one extracted image as raw bytes, together with its bounding box, page, rotation angle and
 * two flags, and exposes it through the same TPIGroup view used for groups of text pieces. The
 * text-specific queries return neutral values: zero font size and spacing, and a null baseline and
 * piece list. needTransforming combines the invertY flag and the angle to tell whether the box no
 * longer matches the extracted image.
 */
package com.talsarix.pdf2data.structure;

import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.itextpdf.io.codec.Base64;

import java.util.List;

public class Image implements TPIGroup {

	private int objId;

	private int genId;

	private byte[] bytes;
	
	private Rectangle bbox;
	
	private double angle;
	
	private boolean invertY;
	
	private boolean needRendering;
	
	private int page;

	public Image() {
		super();
		// An empty array rather than null, so toString goes on to encode the array instead of
		// taking the null branch.
		bytes = new byte[0];
	}

	public Image(byte[] bytes) {
		super();
		this.bytes = bytes;
	}

	public Image(byte[] bytes, Rectangle rect) {
		this.bytes = bytes;
		bbox = rect;
	}
	
	/**
	 * bytes stays null here, so toString returns an empty string and getBytes returns null until
	 * setBytes is called.
	 */
	public Image(Rectangle rect) {
		this.bbox = rect;
	}

	public int getObjId() {
		return objId;
	}

	public void setObjId(int id) {
		this.objId = id;
	}

	public int getGenId() {
		return genId;
	}

	public void setGenId(int id) {
		this.genId = id;
	}

	public String toString() {
		return bytes == null ? "" : Base64.encodeBytes(bytes);
	}

	@Override
	public Rectangle getBbox() {
		return bbox;
	}

	public void setBbox(Rectangle bbox) {
		this.bbox = bbox;
	}

	@Override
	public double getFontSize() {
		return 0;
	}

	@Override
	public List<PieceInfo> getPieceInfoList() {
		// Null, not an empty list, so iterating the pieces of a group without a null check throws
		// NullPointerException for an image.
		return null;
	}

	@Override
	public Line getBaseline() {
		return null;
	}

	@Override
	public double getBaselineY() {
		return 0;
	}

	@Override
	public float getSimpleSpaceWidth() {
		return 0;
	}

	
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
	
	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
	
	
	public double getHeight() {
		// Throws NullPointerException if the image was built without a rectangle and setBbox was
		// never called.
		return bbox.getHeight();
	}
	
	public double getWidth() {
		return bbox.getWidth();
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}
	
	/**
	 * One-way flag: no method clears invertY once it is set.
	 */
	public void setInvertY() {
		this.invertY = true;
	}
	
	public boolean isInvertY() {
		return this.invertY;
	}

	public boolean needRendering() {
		return needRendering;
	}

	public void needRendering(boolean needRendering) {
		this.needRendering = needRendering;
	}   
	
	/**
	 * If rectangle was changed after extracting
	 */
	public boolean needTransforming() {
		// Angles within 0.001 of zero count as unrotated; for example, 0.0005 gives false and
		// 0.002 gives true.
		return this.invertY || Math.abs(this.angle) > 0.001;
	}

}
