/*
 * Uses iText 7 text-chunk geometry to decide whether two pieces of text meet at a word boundary,
 * and whether whitespace bunches separate two bunches. Groups are turned into iText TextChunk
 * objects built from their baseline and simple space width. These are then compared by the gap
 * between them against space-width thresholds that setSpaceCoeff can scale.
 */
package com.talsarix.pdf2data.util.impl.itext7;

import com.talsarix.pdf2data.detector.BunchFinder;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Point;
import com.talsarix.pdf2data.util.ChunkSpaceUtil;
import com.itextpdf.kernel.geom.Vector;
import com.itextpdf.kernel.pdf.canvas.parser.listener.LocationTextExtractionStrategy;

public class IText7ChunkSpaceUtil implements ChunkSpaceUtil {
    /**
     * These are threshold multipliers: an overlap larger than negativeCoeff space widths, or a gap
     * larger than half of positiveCoeff space widths, marks a boundary.
     */
    private double negativeCoeff = 1.3;
    private double positiveCoeff = 1.0;

    @Override
    public void setSpaceCoeff(double coeff) {
        // Scales both coefficients, and repeated calls compound; for example, calling it twice
        // with coeff 2 gives 5.2 and 4.0.
        negativeCoeff *= coeff;
        positiveCoeff *= coeff;
    }

    @Override
    public boolean isChunkAtWordBoundary(TPIGroup first, TPIGroup second) {
        // The first group is passed as the current chunk and the second as the previous one.
        return isChunkAtWordBoundary(getTextChunk(first), getTextChunk(second));
    }

    @Override
    public boolean isExistSpaceBetweenBunches(PIBunch leftBunch, PIBunch rightBunch) {
        // Both neighbours are looked up in the left bunch's container. The result is true only
        // when the bunch after the left bunch and the bunch before the right bunch both exist and
        // are whitespace.
        PIBunch nextAfterPrevious = leftBunch.getContainer().getNextBunch(leftBunch);
        PIBunch previousBeforeNext = leftBunch.getContainer().getPrevBunch(rightBunch);

        return nextAfterPrevious != null && BunchFinder.isWhitespace(nextAfterPrevious.toString())
                && previousBeforeNext != null && BunchFinder.isWhitespace(previousBeforeNext.toString());
    }

    protected boolean isChunkAtWordBoundary(LocationTextExtractionStrategy.TextChunk chunk,
            LocationTextExtractionStrategy.TextChunk previousChunk) {
        // A zero-length chunk, whose start equals its end, is never treated as a boundary.
        if (chunk.getLocation().getStartLocation().equals(chunk.getLocation().getEndLocation())
                || previousChunk.getLocation().getEndLocation().equals(previousChunk.getLocation().getStartLocation())) {
            return false;
        }

        float dist = chunk.getLocation().distanceFromEndOf(previousChunk.getLocation());

        // For example, with a space width of 4 and the default coefficients, there is a boundary
        // when the gap is below -5.2 or above 2.0.
        return dist < -chunk.getLocation().getCharSpaceWidth() * negativeCoeff
                || dist > positiveCoeff * chunk.getLocation().getCharSpaceWidth() / 2.0;
    }

    private LocationTextExtractionStrategy.TextChunk getTextChunk(TPIGroup block) {
        Point baselineSP = block.getBaseline().getStartPoint();
        Point baselineFP = block.getBaseline().getFinishPoint();
        Vector startPoint = new Vector((float) baselineSP.getX(), (float) baselineSP.getY(), 1);
        Vector finishPoint = new Vector((float) baselineFP.getX(), (float) baselineFP.getY(), 1);

        return new LocationTextExtractionStrategy.TextChunk(block.toString(),
                new LocationTextExtractionStrategy.TextChunkLocationDefaultImp(startPoint,
                finishPoint, block.getSimpleSpaceWidth()));
    }
}
