/*
 * Finds a table's column and row borders inside a given rectangle from how often text covers each
 * coordinate, then sorts the rectangle's text bunches into the resulting grid. setBorders must run
 * first, because every later step reads the rounded borders. getTable runs the detection and reads
 * the grid it leaves in tpiCells. Candidate borders come from minima of the X and Y coverage
 * profiles; columns that cut a sentence and rows whose cells barely change width are dropped, and
 * a column of single-word cells may supply the final rows.
 */
package com.talsarix.pdf2data.detector.table.frequency;

import com.talsarix.pdf2data.detector.LinesFinder;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Point;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.util.ChunkSpaceUtil;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FreqTableFinder {

    private enum DIMENSIONS {
        DIMENSION_X,
        DIMENSION_Y
    }

    private final static ChunkSpaceUtil CHUNK_SPACE_UTIL = PdfLibFactory.getInstance()
            .getChunkSpaceUtil();

    /**
     * An extremum is significant only if it differs from a neighbouring extremum by more than this
     * fraction of the highest frequency; with a peak of 40 the step must exceed 2.
     */
    private final static double NON_SIGN_COEFF = 0.05;

    /**
     * Row 0 is the bottom row; each entry is the box grown from the cell's first bunch, or an
     * empty Rectangle when the cell holds none.
     */
    private List<List<Rectangle>> rectCells;
    /**
     * Borders rounded outward by setBorders; topY is y plus height, so it is the larger Y value.
     */
    private int leftX;
    private int rightX;
    private int topY;
    private int bottomY;
    private double pageSizeX;
    private double pageSizeY;

    private List<PIBunch> piecesList;
    /**
     * Same layout as rectCells; a bunch belongs to a cell only if it lies wholly inside it.
     */
    private List<List<List<PIBunch>>> tpiCells;

    private LinesFinder linesFinder;

    public FreqTableFinder() {
        linesFinder = new LinesFinder();
    }

    /**
     * Flooring the low edges and ceiling the high ones keeps the integer borders around the whole
     * rectangle: x from 10.4 to 99.2 gives leftX 10 and rightX 100.
     */
    public void setBorders(Rectangle rect) {
        leftX = (int) Math.floor(rect.getX());
        rightX = (int) Math.ceil(rect.getX() + rect.getWidth());

        bottomY = (int) Math.floor(rect.getY());
        topY = (int) Math.ceil(rect.getY() + rect.getHeight());
    }

    public TPITable getTable(List<TPIGroup> tpiList) {

        // Set borders
        getTableByFrequencies(tpiList);

        List<List<List<TPILine>>> cells = new ArrayList<>();
        // flipping over Y axis
        for (int i = tpiCells.size() - 1; i >= 0; i--) {
            // tpiCells keeps the bottom row at index 0, so walking backward puts the top row first
            // in the table.
            List<List<PIBunch>> r = tpiCells.get(i);
            cells.add(new ArrayList<>());

            for (List<PIBunch> col : r) {

                List<TPIGroup> bunchList = new ArrayList<>();
                bunchList.addAll(col);

                List<TPILine> l = new ArrayList<>();
                // The cast throws ClassCastException if toLines yields anything other than
                // TPILine.
                for (TPIGroup tpiGroup : StructTransformer.toLines(bunchList)) {
                    TPILine line = (TPILine) tpiGroup;
                    l.add(line);
                }

                cells.get(cells.size() - 1).add(l);
            }
        }

        return new TPITable(cells);
    }

    /**
     * With borders x 0 to 300 and y 0 to 400, columns [100] and rows [200] give X [0,100,300] and
     * Y [0,200,400], a 2 by 2 grid whose row 0 spans y 0 to 200. Each call replaces both grids, so
     * the last call wins.
     */
    public List<List<Rectangle>> getCells(List<Integer> visibleColumns,
                                          List<Integer> visibleRows) {

        List<Integer> X = new ArrayList<>();
        List<Integer> Y = new ArrayList<>();

        X.add(leftX);
        X.addAll(visibleColumns);
        X.add(rightX);

        Y.add(bottomY);
        Y.addAll(visibleRows);
        Y.add(topY);

        rectCells = new ArrayList<>();
        tpiCells = new ArrayList<>();

        for (int i = 0; i < Y.size() - 1; i++) {
            rectCells.add(new ArrayList<>());
            tpiCells.add(new ArrayList<>());

            for (int j = 0; j < X.size() - 1; j++) rectCells.get(i).add(new Rectangle());
        }

        // Columns form the outer loop, so every row list in tpiCells receives its cells in column
        // order.
        for (int j = 0; j < X.size() - 1; j++) {
            for (int i = Y.size() - 1; i > 0; i--) {
                int left = X.get(j), right = X.get(j + 1);
                int top = Y.get(i), bottom = Y.get(i - 1);
                Rectangle cell = new Rectangle(left, bottom, right, top);

                List<PIBunch> list = new ArrayList<>();
                for (PIBunch tpi : piecesList) {
                    // A bunch straddling a border lies inside no cell and drops out of the grid.
                    if (cell.contains(tpi.getBbox())) list.add(tpi);
                }

                tpiCells.get(i - 1).add(list);

                if (list.size() == 0) continue;

                Rectangle rect = list.get(0).getBbox();

                // Only bunches intersecting the box grown so far join it, so a separate bunch in
                // the same cell leaves the cell box unchanged.
                for (int k = 1; k < list.size(); k++) {
                    if (rect.intersects(list.get(k).getBbox())) rect = Rectangle.union(
                            rect, list.get(k).getBbox());
                }

                rectCells.get(i - 1).set(j, rect);
            }
        }

        return rectCells;
    }


    private Pair<List<Integer>, List<Integer>> getTableByFrequencies(List<TPIGroup> tpiList) {
        return getVisibleBorders(tpiList);
    }

    /**
     * Returns columns and rows; as side effects it fills piecesList and leaves rectCells and
     * tpiCells built for the returned borders.
     */
    private Pair<List<Integer>, List<Integer>> getVisibleBorders(List<TPIGroup> tpiList) {

        List<PIBunch> bunchCollection = new ArrayList<PIBunch>();

        for (TPIGroup x : StructTransformer.toSentences(tpiList)) {
            // Blank sentences, counting non-breaking spaces as spaces, contribute no bunches.
            if (x.toString().replaceAll("\\u00a0", " ").trim().equals("")) continue;

            TPISentence tpiSentence = (TPISentence) x;
            tpiSentence = tpiSentence.trim();
            bunchCollection.addAll(tpiSentence.getBunchList());
        }

        List<TPIGroup> filteredBunches = new ArrayList<>();
        piecesList = new ArrayList<>();
        Rectangle tableRect = new Rectangle(leftX, bottomY, rightX, topY);

        for (PIBunch bunch : bunchCollection) {

            Rectangle rect = bunch.getBbox();

            // Only bunches wholly inside the table rectangle take part; piecesList and
            // filteredBunches hold the same bunches under the two types the later steps need.
            if (tableRect.contains(rect)) {
                piecesList.add(bunch);
                filteredBunches.add(bunch);
            }
        }

        // Must come before getBorders, which uses the page sizes as index limits.
        setPageSizes();

        List<Integer> visibleColumns = filterColumns(getBorders(filteredBunches, DIMENSIONS.DIMENSION_X));
        // Rows are judged on cells built from the already filtered columns.
        List<Integer> visibleRows = filterRows(visibleColumns, getBorders(filteredBunches, DIMENSIONS.DIMENSION_Y));

        // rebuild the cells with the filtered rows
        getCells(visibleColumns, visibleRows);

        List<Integer> betterRows = findRowsFromGoodColumn();

        if (betterRows != null) {
            getCells(visibleColumns, betterRows);
            return new Pair<List<Integer>, List<Integer>>(visibleColumns, betterRows);
        } else {
            return new Pair<List<Integer>, List<Integer>>(visibleColumns, visibleRows);
        }
    }

    /**
     * Pieces reaching x 512.3 with rightX 520 give pageSizeX 521; starting at -1 means an empty
     * piecesList yields the table border plus one.
     */
    private void setPageSizes() {

        pageSizeX = -1;
        pageSizeY = -1;

        for (PIBunch r : piecesList) {

            Rectangle rect = r.getBbox();
            if (pageSizeX < rect.rightX) pageSizeX = rect.rightX;
            if (pageSizeY < rect.topY) pageSizeY = rect.topY;
        }

        pageSizeX = Math.max(Math.ceil(pageSizeX), rightX) + 1;
        pageSizeY = Math.max(Math.ceil(pageSizeY), topY) + 1;
    }

    /**
     * Scans columns left to right for the first one in which no cell above the bottom row holds
     * two neighbouring bunches that ChunkSpaceUtil reports as a word boundary or a space. That
     * column supplies the rows; null comes back when every column fails.
     */
    private List<Integer> findRowsFromGoodColumn() {

        for (int j = 0; j < tpiCells.get(0).size(); j++) {

            boolean flag = false;

            // Starting at 1 leaves the bottom row out of the check.
            for (int i = 1; i < tpiCells.size(); i++) {

                List<PIBunch> bunchList = new ArrayList<>(tpiCells.get(i).get(j));

                for (int k = 1; k < bunchList.size(); k++) {

                    PIBunch left = bunchList.get(k - 1);
                    PIBunch right = bunchList.get(k);

                    if (CHUNK_SPACE_UTIL.isChunkAtWordBoundary(right, left) ||
                            CHUNK_SPACE_UTIL.isExistSpaceBetweenBunches(left, right)) {

                        flag = true;
                        // The break ends only this cell's scan; the flag has already ruled the
                        // column out.
                        break;
                    }
                }
            }

            if (!flag) {
                List<Integer> rows = new ArrayList<>();

                // Skips the top row, whose top is the table border. Going upward, it takes the
                // ceiling of the top of each non-empty cell.
                for (int i = 0; i <= tpiCells.size() - 2; i++) {
                    if (!tpiCells.get(i).get(j).isEmpty()) {
                        // Each border is the rounded-up top of the cell box, so an empty cell adds
                        // no border.
                        rows.add((int) Math.ceil(rectCells.get(i).get(j).topY));
                    }
                }

                return rows;
            }
        }

        return null;
    }


    /**
     * Keeps a border only when the product over columns of lower-cell width divided by upper-cell
     * width exceeds 0.1 or is infinite: ratios 0.5 and 0.1 give 0.05 and drop it, while 0.5 and
     * 0.4 give 0.2 and keep it.
     */
    private List<Integer> filterRows(List<Integer> columns, List<Integer> rows) {

        double MAGIC_ROW_CONSTANT = 0.1;

        // Cells are built from the row list before the table edges are added to it below.
        List<List<Rectangle>> rectSells = getCells(columns, rows);
        List<Integer> realRows = new ArrayList<>();

        // This changes the caller's list, so rows.get(i + 1) is the border between cell rows i and
        // i + 1; topY is never returned.
        rows.add(0, bottomY);
        rows.add(topY);

        for(int i = 0; i < rectSells.size() - 1; i++) {

            int parent = i + 1, child = i;
            double prod = 1.;

            for (int j = 0; j < rectSells.get(i).size(); j++) {
                prod *= rectSells.get(child).get(j).getWidth() /
                        rectSells.get(parent).get(j).getWidth();
            }

            // A zero-width upper cell makes the product infinite, which is accepted explicitly.
            if (prod == Double.POSITIVE_INFINITY || prod > MAGIC_ROW_CONSTANT) {
                realRows.add(rows.get(i + 1));
            }
        }

        return realRows;
    }

    /**
     * Drops each candidate x that lies strictly inside a sentence box from LinesFinder; an x equal
     * to a sentence edge is kept.
     */
    private List<Integer> filterColumns(List<Integer> columns) {

        List<TPIGroup> sentList = linesFinder.getSentences(piecesList);

        List<Integer> list = new ArrayList<>();
        for (int x : columns) {
            if (!checkColumn(x, sentList)) list.add(x);
        }

        return list;
    }

    private boolean checkColumn(int x, List<TPIGroup> sentList) {

        for (TPIGroup sent : sentList) {
            if (sent.getBbox().leftX < x && x < sent.getBbox().rightX) return true;
        }

        return false;
    }

    /**
     * Trims zero runs at both ends of the frequency array, gathers local extrema, keeps the
     * significant ones, splits them into high and low groups and places borders at lows between
     * consecutive highs. On the Y axis indices are doubled, so the bounds are doubled here and the
     * results halved at the end.
     */
    private List<Integer> getBorders(List<TPIGroup> rectList, DIMENSIONS dimension) {

        double[] freq;

        int minBound, maxBound;
        double pageLimit;

        switch (dimension) {
            case DIMENSION_X:
                freq = FrequencyMaster.getXFrequency(rectList, bottomY, topY, pageSizeX);
                minBound = leftX;
                maxBound = rightX;
                pageLimit = pageSizeX;
                break;
            case DIMENSION_Y:
                freq = FrequencyMaster.getYFrequency(rectList, leftX, rightX, pageSizeY);
                minBound = bottomY * 2;
                maxBound = topY * 2;
                pageLimit = pageSizeY * 2;
                break;
            default:
                return null;
        }

        // If every frequency in range is zero, the bounds cross and no border is returned.
        while (minBound < pageLimit && freq[minBound] == 0) {
            minBound++;
        }

        while (maxBound >= 0 && freq[maxBound] == 0) {
            maxBound--;
        }

        if (minBound > maxBound) return new ArrayList<>();

        double[] smoothFrequencies = freq;

        double maxFrequency = freq[0];
        for (double aFreq : freq) {
            maxFrequency = Math.max(maxFrequency, aFreq);
        }

        List<Integer> extremas = new ArrayList<>();

        // An end point is an extremum only when it is higher than its one neighbour; an interior
        // point is one when it is at least as high as both neighbours or at most as low, so every
        // point on a flat run is taken.
        if (smoothFrequencies[minBound] > smoothFrequencies[minBound + 1]) {
            extremas.add(minBound);
        }

        for (int x = minBound + 1; x < maxBound; x++) {

            if (smoothFrequencies[x] >= smoothFrequencies[x - 1]
                    && smoothFrequencies[x] >= smoothFrequencies[x + 1]) {
                extremas.add(x);
            } else if (smoothFrequencies[x] <= smoothFrequencies[x - 1]
                    && smoothFrequencies[x] <= smoothFrequencies[x + 1]) {
                extremas.add(x);
            }
        }

        if (smoothFrequencies[maxBound] > smoothFrequencies[maxBound - 1]) {
            extremas.add(maxBound);
        }

        List<Integer> signExtremas = new ArrayList<>();

        // The first and last extrema are never kept, since each lacks one neighbour to compare
        // with.
        for (int i = 1; i < extremas.size() - 1; i++) {
            if (Math.abs(freq[extremas.get(i)] - freq[extremas.get(i - 1)]) > NON_SIGN_COEFF * maxFrequency ||
                    Math.abs(freq[extremas.get(i)] - freq[extremas.get(i + 1)]) > NON_SIGN_COEFF * maxFrequency) {
                signExtremas.add(extremas.get(i));
            }
        }

        if (signExtremas.isEmpty()) {
            return new ArrayList<>();
        }

        double maxValue = -1, minValue = Double.MAX_VALUE;
        double idxMax = -1, idxMin = -1;

        for (int i : signExtremas) {

            if (freq[i] > maxValue) {
                maxValue = freq[i];
                idxMax = i;
            }

            if (freq[i] < minValue) {
                minValue = freq[i];
                idxMin = i;
            }
        }

        // The high centre is half the tallest significant value and the low centre the lowest one:
        // with 10 and 2, a value joins the high group only above 3.5, where its squared distance
        // to 5 is smaller than to 2.
        Point maxCenter = new Point((minBound + maxBound) / 2., freq[(int) idxMax] / 2.);
        Point minCenter = new Point((minBound + maxBound) / 2., freq[(int) idxMin]);

        Set<Integer> maxSet = new TreeSet<>();
        Set<Integer> minSet = new TreeSet<>();

        for (int i : signExtremas) {

            Point p = new Point(i, freq[i]);

            if (Math.pow(maxCenter.getY() - p.getY(), 2) < Math.pow(minCenter.getY() - p.getY(), 2)) {
                maxSet.add(i);
            } else {
                minSet.add(i);
            }
        }

        // Every empty position in range joins the lows, so gaps in the text become candidates even
        // when they were not extrema.
        for (int i = minBound; i <= maxBound; i++) {
            if (freq[i] == 0) {
                minSet.add(i);
            }
        }

        List<Integer> maxCluster = new ArrayList<>(maxSet);
        List<Integer> minCluster = new ArrayList<>(minSet);

        // When lows lie past the last high, maxBound closes the final interval so those lows still
        // sit between two highs.
        if (!maxCluster.isEmpty() &&
                !minCluster.isEmpty() &&
                maxCluster.get(maxCluster.size() - 1) < minCluster.get(minCluster.size() - 1)) {

            maxCluster.add(maxBound);
        }

        List<Integer> columns = new ArrayList<>();

        int j = 0;

        // j walks the sorted lows: lows left of the interval are skipped and those strictly inside
        // are collected; once the lows run out, the loop stops.
        for (int i = 0; i < maxCluster.size() - 1; i++) {

            double leftMax = maxCluster.get(i), rightMax = maxCluster.get(i + 1);
            List<Integer> interiorMins = new ArrayList<>();

            if (j < minCluster.size()) {

                int currMin = minCluster.get(j);

                while (j < minCluster.size() - 1 && leftMax > currMin) {
                    j++;
                    currMin = minCluster.get(j);
                }

                while (j < minCluster.size() && leftMax < currMin && currMin < rightMax) {
                    interiorMins.add(currMin);
                    j++;
                    if (j < minCluster.size()) currMin = minCluster.get(j);
                }
            } else {
                break;
            }

            // With several lows only those at the smallest frequency count, and each run of
            // adjacent indices yields its truncated average: lows 40, 41 and 45, all at 0, give 40
            // from 40.5, then 45.
            if (interiorMins.size() == 1) {
                columns.add(interiorMins.get(0));
            } else if (interiorMins.size() != 0) {

                double min = Double.MAX_VALUE;

                for (int k : interiorMins) {
                    if (min > freq[k]) {
                        min = freq[k];
                    }
                }

                List<List<Integer>> minsList = new ArrayList<>();

                int l = 0;
                minsList.add(new ArrayList<>());

                for (int k : interiorMins) {
                    if (freq[k] == min) {
                        if (minsList.get(l).isEmpty()) {
                            minsList.get(l).add(k);
                        } else {

                            int size = minsList.get(l).size();

                            if (minsList.get(l).get(size - 1) == k - 1) {
                                minsList.get(l).add(k);
                            } else {
                                l++;
                                minsList.add(new ArrayList<>());
                                minsList.get(l).add(k);
                            }
                        }
                    }
                }

                for (List<Integer> list : minsList) {
                    if (list.size() == 1) columns.add(list.get(0));
                    else columns.add((int) getAverage(list));
                }
            }
        }

        if (dimension == DIMENSIONS.DIMENSION_Y) {

            List<Integer> list = new ArrayList<>();

            for (int x : columns) {

                // Integer division halves the doubled Y index, so 401 maps to 200.
                int i = x / 2;

                list.add(i);
            }

            return list;
        }

        return columns;
    }

    private double getAverage(List<Integer> arr) {

        double sum = 0;

        for (int number : arr) {
            sum += number;
        }

        return arr.size() == 0 ? 0 : sum / arr.size();
    }
}
