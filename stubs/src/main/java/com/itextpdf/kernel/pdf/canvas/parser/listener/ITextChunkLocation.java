/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser.listener;

import com.itextpdf.kernel.geom.Vector;

/** Where a chunk of text lies: its baseline and the width of a space. */
public interface ITextChunkLocation {

    Vector getStartLocation();

    Vector getEndLocation();

    /** The width of a space at this chunk, in user space. */
    float getCharSpaceWidth();

    /** Direction of the baseline, as an angle in thousandths of a radian. */
    int orientationMagnitude();

    /** Signed distance of the baseline from the origin, perpendicular to it. */
    float distPerpendicular();

    /** Position of the start along the baseline direction. */
    float distParallelStart();

    /** Position of the end along the baseline direction. */
    float distParallelEnd();

    /**
     * The signed distance along this chunk's direction from the end of {@code other} to the start
     * of this chunk; negative when they overlap.
     */
    float distanceFromEndOf(ITextChunkLocation other);

    /** Whether both chunks lie on the same line (same direction, nearly the same perpendicular distance). */
    boolean sameLine(ITextChunkLocation other);
}
