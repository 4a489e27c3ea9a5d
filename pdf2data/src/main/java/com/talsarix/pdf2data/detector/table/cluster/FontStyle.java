package com.talsarix.pdf2data.detector.table.cluster;

/**
 * Class for store font style parameters
 * */
public class FontStyle {
	/**
	 * Is font type bold or not
	 * */
	public boolean isBold;
	
	/**
	 * Is font type italic or not
	 * */
	public boolean isItalic;
	
	/**
	 * Compares bold and italic flags with another font style
	 * */
	public boolean equals(FontStyle o) {
		// This overload is picked only when the argument's static type is FontStyle; calls through
		// equals(Object) use identity.
		return isBold == o.isBold && isItalic == o.isItalic;
	}
}
