/*
 * Groups horizontal text pieces into bunches kept in a set ordered by bounding box. getBunches
 * places all non-space pieces first and, when the constructor flag is set, whitespace pieces
 * afterwards, so a space can only attach to a bunch started by real text. renderTPI either appends
 * a piece to the first bunch checkIntersections finds or starts a new bunch. The chosen bunch is
 * removed and re-added around the append because growing its box changes its place in the ordered
 * set.
 */
package com.talsarix.pdf2data.detector;

import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIConstants;
import com.talsarix.pdf2data.structure.TextPieceInfo;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.RectComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * BunchFinder creates sets of bunches basing on the list of TPI objects.
 * 1) TPI has size, direction (0, +/- 90 degrees), font size, baseline
 * 2) Only horizontal TPIs are collected into bunches
 * 3) A TPI joins a bunch it overlaps when their heights differ enough and their baselines match
 *
 */
public class BunchFinder {
    private RectComparator wordComparator;
    private boolean withSpaces = false;

    public BunchFinder(boolean spaces) {
        // The flag decides whether whitespace pieces are placed at all; without it they are
        // dropped from the result.
        withSpaces = spaces;
        wordComparator = new RectComparator(1);
    }

    /**
     * The TreeSet treats this comparison as equality, so a bunch whose box compares equal to one
     * already in the set is not added.
     */
    private Comparator<PIBunch> tgComparator = new Comparator<PIBunch>() {
        @Override
        public int compare(PIBunch o1, PIBunch o2) {
            return wordComparator.compare(o1.getBbox(), o2.getBbox());
        }
    };

    /**
     * Returns true for an empty string; only Unicode space separators count, so a tab or newline
     * makes the text non-whitespace.
     */
    public static boolean isWhitespace(String s) {
        char[] content = s.toCharArray();
        for (char aContent : content)
            if (!Character.isSpaceChar(aContent))
                return false;
        return true;
    }

    public Collection<PIBunch> getBunches(List<TextPieceInfo> tpiList) {
        Set<PIBunch> bunchSet = new TreeSet<>(tgComparator);

        List<TextPieceInfo> spaces = new ArrayList<>();
        List<TextPieceInfo> nonspaces = new ArrayList<>();

        //to detect bounds of an object with first nonspaces, and then with spaces
        for (TextPieceInfo tpi : tpiList) {
            if (isWhitespace(tpi.getText())) {
                spaces.add(tpi);
            } else {
                nonspaces.add(tpi);
            }
        }
        for (TextPieceInfo tpi : nonspaces)
            renderTPI(tpi, bunchSet);


        if (withSpaces)
            for (TextPieceInfo tpi : spaces)
                renderTPI(tpi, bunchSet);
        return bunchSet;
    }

    private static void renderTPI(TextPieceInfo tpi, Set<PIBunch> bunchSet) {
        // Rotated pieces are ignored and end up in no bunch.
        if (isHorizontal(tpi)) {
            PIBunch intersectedBunch = checkIntersections(tpi, bunchSet);
            if (intersectedBunch == null) {
                PIBunch bunch = new PIBunch();
                bunch.setDirection(TPIConstants.ROTATED_0);
                bunch.add(tpi);
                bunchSet.add(bunch);
            } else {
                // The box is the set's sort key: the bunch is taken out before it grows and put back
                // after, unless it could not be found.
                boolean removed = bunchSet.remove(intersectedBunch);
                if (isWhitespace(tpi.getText())) {
                    Rectangle intersectionBbox = intersectedBunch.getBbox();
                    Rectangle rect = intersectionBbox.cross(tpi.getBbox());
                    // A space joins only if its overlap with the bunch is under 85% of the bunch
                    // width or under 65% of its height; for a 100x10 bunch, a space crossing 90x10
                    // of it is dropped, while one crossing 40x10 is added.
                    if (rect.getWidth() < 0.85 * intersectionBbox.getWidth() || rect.getHeight() < 0.65 * intersectionBbox.getHeight()) {
                        intersectedBunch.add(tpi);
                    }
                } else {
                    intersectedBunch.add(tpi);
                }
                if (removed) {
                    bunchSet.add(intersectedBunch);
                }
            }
        }
    }

    private static boolean isHorizontal(TextPieceInfo tpi) {
        return tpi.getDirection() == TPIConstants.ROTATED_0;
    }

    private static PIBunch checkIntersections(TextPieceInfo tpi, Set<PIBunch> tgSet) {
        Rectangle tpiRect = tpi.getBbox();
        for (PIBunch tg : tgSet) {
            Rectangle tgRect = tg.getBbox();
            // A match needs overlapping boxes, the smaller height below 70% of the larger (heights
            // 10 and 6: 7 > 6 matches; heights 10 and 8 do not), and baseline bottoms within 0.1;
            // the first match in set order wins.
            if (tgRect.overlaps(tpiRect)
                    && (Math.max(tpiRect.getHeight(), tgRect.getHeight()) * 0.7
                            > Math.min(tpiRect.getHeight(), tgRect.getHeight()))) {
                if (Math.abs(
                        tpi.getBaseline().getBoundingRectangle().bottomY -
                                tg.getBaseline().getBoundingRectangle().bottomY
                ) <= 0.1) {
                    return tg;
                }
            }
        }
        return null;
    }

    private static boolean isRotatedClockWise(TextPieceInfo tpi) {
        return tpi.getDirection() == TPIConstants.ROTATED_270;
    }

    private static boolean isRotatedCounterClockwise(TextPieceInfo tpi) {
        return tpi.getDirection() == TPIConstants.ROTATED_90;
    }
}
