/*
 * Base type for one extracted piece of page content, either text or an image. It declares the
 * text, font, baseline, page and marked-content id queries that PIBunch reads. Only bbox has
 * storage here, and subclasses fill it.
 */
package com.talsarix.pdf2data.structure;

import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;

public abstract class PieceInfo {

	public abstract String getText();

	public abstract double getFontSize();

	public abstract Line getBaseline();

	public abstract double getBaselineY();

	public abstract float getSimpleSpaceWidth();

	protected Rectangle bbox;

	public Rectangle getBbox() {
		return bbox;
	}

	public abstract String getFontName();

	public abstract boolean isBold();

	public abstract boolean isItalic();

	public abstract float getCharSpacing();

	public abstract int getPage();
	
	public abstract int getMcid();

	
}
