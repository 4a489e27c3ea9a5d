/*
 * Base for text pieces: subclasses fill the protected fields, and the getters read them back.
 * processFontName takes the bold and italic flags from the suffix of the PostScript name and may
 * shorten the name. getFontName then drops any prefix before a plus sign. The baseline Line is
 * built on first request and cached after that.
 */
package com.talsarix.pdf2data.structure;

import com.talsarix.pdf2data.structure.geom.Line;

public abstract class TextPieceInfo extends PieceInfo {

	protected double fontSize;

	protected float charSpacing;

	protected float simpleSpaceWidth;

	protected float wordSpacing;

	protected boolean isBold;

	protected boolean isItalic;

	protected double baseline;

	protected int direction;

	protected String text;

	protected String postscriptFontName;

	protected int page;

	protected int mcid;

	protected Line baselineLine;

	public String getText() {
		return text;
	}

	public int getMcid() {
		return mcid;
	}

	public String getFontName() {
		return cleanMess(postscriptFontName);
	}

	public double getFontSize() {
		return fontSize;
	}

	public float getCharSpacing() {
		return charSpacing;
	}

	public float getSimpleSpaceWidth() {
		return simpleSpaceWidth;
	}

	public float getWordSpacing() {
		return wordSpacing;
	}

	public double getBaselineY() {
		return baseline;
	}

	public Line getBaseline() {
		// Cached after the first call, so later changes to bbox or baseline do not change the
		// returned line.
		if (baselineLine == null) {
			baselineLine = new Line(bbox.leftX, baseline, bbox.rightX, baseline);
		}
		return baselineLine;
	}

	public boolean isBold() {
		return isBold;
	}

	public boolean isItalic() {
		return isItalic;
	}

	public int getDirection() {
		return direction;
	}

	public int getPage() {
		return page;
	}

	private String cleanMess(String fontName) {
		String cleanFontName;
		// "AAAAAA+Foo" gives "Foo", and "A+B+C" gives "B". A name without a plus sign is returned
		// unchanged, and a null name throws.
		if (fontName.split("\\+").length == 1) {
			cleanFontName = fontName;
		} else {
			cleanFontName = fontName.split("\\+")[1];
		}
		return cleanFontName;

	}

	protected void processFontName() {
		// Splits on a hyphen or a comma and inspects only the part after the first separator:
		// "Foo-BoldItalic" sets both flags and becomes "Foo", while "Foo-Light" keeps its full
		// name and sets neither.
		String[] array = postscriptFontName.split("-|,");
		if (array.length > 1) {
			String suffix = array[1];
			if (suffix.contains("Bold")) {
				isBold = true;
			}
			if (suffix.contains("Italic") || suffix.contains("Oblique")) {
				isItalic = true;
			}
			boolean needStrip = suffix.contains("Normal") || suffix.contains("Regular") || isBold || isItalic;
			if (needStrip) {
				postscriptFontName = array[0];
			}
		}
	}

}
