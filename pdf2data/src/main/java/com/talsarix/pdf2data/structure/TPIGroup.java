/*
 * Common view over either a group of pieces or a single image, implemented by PIBunch and by
 * Image.
 */
package com.talsarix.pdf2data.structure;

import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;

import java.util.List;

public interface TPIGroup {

	public Rectangle getBbox();

	public double getFontSize();

	public List<PieceInfo> getPieceInfoList();

	public Line getBaseline();

	public float getSimpleSpaceWidth();

	public double getBaselineY();

	public int getPage();

}
