/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf.canvas.parser.listener;

import com.itextpdf.kernel.geom.LineSegment;
import com.itextpdf.kernel.geom.Vector;
import com.itextpdf.kernel.pdf.canvas.parser.EventType;
import com.itextpdf.kernel.pdf.canvas.parser.data.IEventData;
import com.itextpdf.kernel.pdf.canvas.parser.data.TextRenderInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Collects the text events it receives and puts their text together by position: by baseline
 * direction, then line (top to bottom for horizontal text), then along the line. Gaps wider than
 * half a space become a space and line changes a newline.
 */
public class LocationTextExtractionStrategy implements ITextExtractionStrategy {

    /** Baselines closer than this (user space units) perpendicular to their direction share a line. */
    private static final float SAME_LINE_TOLERANCE = 1f;

    private final List<TextChunk> chunks = new ArrayList<>();

    public LocationTextExtractionStrategy() {
    }

    @Override
    public void eventOccurred(IEventData data, EventType type) {
        if (type == EventType.RENDER_TEXT) {
            TextRenderInfo info = (TextRenderInfo) data;
            LineSegment baseline = info.getBaseline();
            chunks.add(new TextChunk(info.getText(), new TextChunkLocationDefaultImp(baseline.getStartPoint(),
                    baseline.getEndPoint(), info.getSingleSpaceWidth())));
        }
    }

    @Override
    public Set<EventType> getSupportedEvents() {
        return null;
    }

    @Override
    public String getResultantText() {
        List<TextChunk> sorted = new ArrayList<>(chunks);
        sorted.sort(Comparator.<TextChunk>comparingInt(c -> c.getLocation().orientationMagnitude())
                .thenComparingDouble(c -> c.getLocation().distPerpendicular())
                .thenComparingDouble(c -> c.getLocation().distParallelStart()));
        // Group chunks whose baselines are within the tolerance into lines, then order each line.
        List<List<TextChunk>> lines = new ArrayList<>();
        List<TextChunk> line = null;
        for (TextChunk chunk : sorted) {
            if (line == null || !line.get(0).getLocation().sameLine(chunk.getLocation())) {
                line = new ArrayList<>();
                lines.add(line);
            }
            line.add(chunk);
        }
        StringBuilder sb = new StringBuilder();
        for (List<TextChunk> chunksOfLine : lines) {
            chunksOfLine.sort(Comparator.comparingDouble(c -> c.getLocation().distParallelStart()));
            if (sb.length() > 0) {
                sb.append('\n');
            }
            TextChunk last = null;
            for (TextChunk chunk : chunksOfLine) {
                if (last != null && isChunkAtWordBoundary(chunk, last) && !startsWithSpace(chunk.getText())
                        && !endsWithSpace(last.getText())) {
                    sb.append(' ');
                }
                sb.append(chunk.getText());
                last = chunk;
            }
        }
        return sb.toString();
    }

    /** Whether there is a gap of more than half a space (or a jump back of more than a space) before the chunk. */
    protected boolean isChunkAtWordBoundary(TextChunk chunk, TextChunk previousChunk) {
        float width = chunk.getLocation().getCharSpaceWidth();
        if (width < 0.1f) {
            return false;
        }
        float dist = chunk.getLocation().distanceFromEndOf(previousChunk.getLocation());
        return dist < -width || dist > width / 2.0f;
    }

    private static boolean startsWithSpace(String text) {
        return !text.isEmpty() && text.charAt(0) == ' ';
    }

    private static boolean endsWithSpace(String text) {
        return !text.isEmpty() && text.charAt(text.length() - 1) == ' ';
    }

    /** A piece of text with its location. */
    public static class TextChunk {
        private final String text;
        private final ITextChunkLocation location;

        public TextChunk(String text, ITextChunkLocation location) {
            this.text = text;
            this.location = location;
        }

        public String getText() {
            return text;
        }

        public ITextChunkLocation getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** A location given by a baseline from start to end and the width of a space. */
    public static class TextChunkLocationDefaultImp implements ITextChunkLocation {
        private final Vector startLocation;
        private final Vector endLocation;
        private final float charSpaceWidth;
        /** Unit vector along the baseline ((1, 0) for a zero-length baseline). */
        private final Vector orientationVector;
        private final int orientationMagnitude;
        private final float distPerpendicular;
        private final float distParallelStart;
        private final float distParallelEnd;

        public TextChunkLocationDefaultImp(Vector startLocation, Vector endLocation, float charSpaceWidth) {
            this.startLocation = startLocation;
            this.endLocation = endLocation;
            this.charSpaceWidth = charSpaceWidth;
            float dx = endLocation.get(Vector.I1) - startLocation.get(Vector.I1);
            float dy = endLocation.get(Vector.I2) - startLocation.get(Vector.I2);
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            this.orientationVector = length == 0 ? new Vector(1, 0, 0) : new Vector(dx / length, dy / length, 0);
            float ox = orientationVector.get(Vector.I1);
            float oy = orientationVector.get(Vector.I2);
            this.orientationMagnitude = (int) (Math.atan2(oy, ox) * 1000);
            float sx = startLocation.get(Vector.I1);
            float sy = startLocation.get(Vector.I2);
            // The z component of (start - origin) x orientation: -y for left-to-right text.
            this.distPerpendicular = sx * oy - sy * ox;
            this.distParallelStart = ox * sx + oy * sy;
            this.distParallelEnd = ox * endLocation.get(Vector.I1) + oy * endLocation.get(Vector.I2);
        }

        @Override
        public Vector getStartLocation() {
            return startLocation;
        }

        @Override
        public Vector getEndLocation() {
            return endLocation;
        }

        @Override
        public float getCharSpaceWidth() {
            return charSpaceWidth;
        }

        @Override
        public int orientationMagnitude() {
            return orientationMagnitude;
        }

        @Override
        public float distPerpendicular() {
            return distPerpendicular;
        }

        @Override
        public float distParallelStart() {
            return distParallelStart;
        }

        @Override
        public float distParallelEnd() {
            return distParallelEnd;
        }

        @Override
        public float distanceFromEndOf(ITextChunkLocation other) {
            Vector end = other.getEndLocation();
            float ox = orientationVector.get(Vector.I1);
            float oy = orientationVector.get(Vector.I2);
            return distParallelStart - (ox * end.get(Vector.I1) + oy * end.get(Vector.I2));
        }

        @Override
        public boolean sameLine(ITextChunkLocation other) {
            return orientationMagnitude == other.orientationMagnitude()
                    && Math.abs(distPerpendicular - other.distPerpendicular()) < SAME_LINE_TOLERANCE;
        }
    }
}
