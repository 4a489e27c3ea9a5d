/*
 * Direction codes: 0 means unrotated, 1 means 90 degrees and -1 means 270 degrees.
 */
package com.talsarix.pdf2data.structure;

public class TPIConstants {

	public static final int ROTATED_0 = 0;
	public static final int ROTATED_90 = 1;
	public static final int ROTATED_270 = -1;
	
}
