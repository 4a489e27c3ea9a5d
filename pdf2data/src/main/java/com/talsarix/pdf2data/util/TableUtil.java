/*
 * Reshapes detected tables in two ways. correctTaggedBounds runs a column pass and then a row pass
 * on each table, page by page. Each pass moves cell edges onto the page's vertical or horizontal
 * ruling lines, but only when every gap between content columns or rows holds a line spanning the
 * table and no text lies in the strips added outside it. buildSubtable splits one cell into a
 * grid: header left edges give the columns, and the text lines under a chosen header give the
 * rows. It then redistributes the cell's bunches into the grid and adds colspan placeholders.
 * recalculateColumns rebuilds one column against given row coordinates.
 */
package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Point;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TableUtil {

    /**
     * Fraction of a text item's font size used as vertical slack: a row break sits this far above
     * a line's top, and a bunch's bottom is raised by it before row tests. For a 10-point line
     * with topY 100 the break is at 101.5.
     */
    final double MAGIC_CONST_FOR_FONTSIZE = 0.15;

    /**
     * Each group must be a TPITable or the cast throws. borders and sentences are read at page
     * number minus one by both correctors. Columns are corrected before rows, so the row pass
     * starts from cells whose left and right edges may already have moved.
     */
    public void correctTaggedBounds(List<TPIGroup> taggedTables, List<PageTableBorders> borders, List<List<TPIGroup>> sentences) {
        for (TPIGroup group : taggedTables) {
            TPITable table = (TPITable) group;
            new ColumnCorrector().expandColumns(borders, sentences, table);
            new RowCorrector().expandRows(borders, sentences, table);
        }
    }

    /**
     * getSubtableCoords fills the column x values left to right and the row y values top to
     * bottom, so k coordinates give k - 1 bands. Each grid slot gets the bunches that fall in it,
     * regrouped into sentences. determiningColumnIdx picks the header whose text lines define the
     * row breaks.
     */
    public TPITable buildSubtable(TPITableCell cell, List<TPITableCell> headers, int determiningColumnIdx) {
        List<Double> newColumnCoords = new ArrayList<>(); //x
        List<Double> newRowCoords = new ArrayList<>(); //y

        List<TPIGroup> cellBunches = StructTransformer.toBunches(cell.getContent());
        getSubtableCoords(cell, cellBunches, headers, determiningColumnIdx, newColumnCoords, newRowCoords);

        int numberOfRows = newRowCoords.size() - 1;
        int numberOfColumns = newColumnCoords.size() - 1;

        List<List<List<TPIGroup>>> newCellBunches = mapBunchesToLists(cellBunches, newColumnCoords, newRowCoords, numberOfRows, numberOfColumns);

        List<List<TPITableCell>> newCells = new ArrayList<>();

        for (int i = 0; i < numberOfRows; i++) {
            newCells.add(new ArrayList<>());
            for (int j = 0; j < numberOfColumns; j++) {
                TPITableCell tableCell = new TPITableCell(i, j);
                for (TPIGroup sentence : StructTransformer.toSentences(newCellBunches.get(i).get(j))) {
                    tableCell.add(sentence);
                }
                newCells.get(i).add(tableCell);
                // Rectangle takes left, bottom, right, top; row i runs from coordinate i down to i
                // + 1 because row coordinates descend.
                tableCell.setBbox(new Rectangle(newColumnCoords.get(j), newRowCoords.get(i + 1), newColumnCoords.get(j + 1), newRowCoords.get(i)));
            }
        }

        // Only headers lying wholly inside the original cell's horizontal extent shape the
        // colspans and placeholders added below.
        double leftBorder = cell.getBbox().leftX;
        double rightBorder = cell.getBbox().rightX;
        addDependentCells(newCells, headers, leftBorder, rightBorder);
        return new TPITable().fill(newCells);
    }

    /**
     * Cuts one column into one cell per band of rowCoords, taken top to bottom, so band i spans
     * from rowCoords[i] down to rowCoords[i + 1]. The new cells copy the left and right edges of
     * the first old cell. Sentences from the old cells are then assigned with a cursor that only
     * moves forward.
     */
    public List<TPITableCell> recalculateColumns(List<TPITableCell> oldColumn, List<Double> rowCoords) {
        List<TPITableCell> newCells = new ArrayList<>();

        // With no old cells there are no edges or text to carry over, so blank cells carrying only
        // row indices are returned; n coordinates give n - 1 cells.
        if (oldColumn.isEmpty()) {
            for (int i = 0; i < rowCoords.size() - 1; i ++) {
                TPITableCell cell = new TPITableCell(i, 0);
                newCells.add(cell);
            }
            return newCells;
        }
        double left = oldColumn.get(0).getBbox().leftX;
        double right = oldColumn.get(0).getBbox().rightX;

        for (int i = 0; i < rowCoords.size() - 1; i ++) {
            TPITableCell cell = new TPITableCell(0, 0);
            cell.setBbox(new Rectangle(left, rowCoords.get(i + 1), right, rowCoords.get(i)));
            newCells.add(cell);
        }

        List<TPIGroup> sentences = StructTransformer.toSentences(new ArrayList<>(oldColumn));
        // Because i never moves back, sentences must arrive in the same top-to-bottom order as the
        // bands; once one sentence finds no band, the cursor passes the end and every later
        // sentence is left out.
        for (int i = 0, j = 0; i < newCells.size() && j < sentences.size(); j++) {
            Rectangle cellBbox = newCells.get(i).getBbox();
            Rectangle sentenceBbox = sentences.get(j).getBbox();

            // advance to the first cell covering at least half of the sentence
            Rectangle crossBbox = sentenceBbox.cross(cellBbox);
            // Example: a sentence of area 20 sharing 8 with the current band (ratio 0.4) moves the
            // cursor on; if the next band shares 12 (ratio 0.6), the sentence lands there.
            while (i < newCells.size() && (crossBbox == null || crossBbox.getArea() / sentenceBbox.getArea() < 0.5)) {
                i ++;
                if (i >= newCells.size()) {
                    break;
                }
                cellBbox = newCells.get(i).getBbox();
                crossBbox = sentenceBbox.cross(cellBbox);
            }
            if (i < newCells.size()) {
                newCells.get(i).add(sentences.get(j));
            }
        }

        // Reached when rowCoords has fewer than two values, so no band exists and the old column
        // is returned unchanged.
        if (newCells.size() < 1) {
            return oldColumn;
        }
        return newCells;
    }

    /**
     * True when the boundary selector, built for textArea with all() and run through preprocess
     * and then filter, keeps none of the groups. Used to refuse an expansion that would take in
     * text beside the table.
     */
    private boolean isAreaEmpty(Rectangle textArea, List<TPIGroup> groups) {
        Selector boundarySelector = new BoundarySelector.Builder(textArea).all().build();
        groups = boundarySelector.preprocess(groups);
        groups = boundarySelector.filter(groups, null);
        return groups.isEmpty();
    }

    /**
     * Builds a mask from the headers lying wholly inside the cell's horizontal range: true for a
     * header's first column and false for each further column it spans. Example: headers spanning
     * 2 and 1 columns give [true, false, true]. A row [a, b] then has a's colspan raised once and
     * a placeholder inserted after a, and is renumbered to a=0, placeholder=1, b=2.
     */
    private void addDependentCells(List<List<TPITableCell>> newCells, List<TPITableCell> headers, double leftBorder, double rightBorder) {
        List<Boolean> boolCells = new ArrayList<>();
        for (TPITableCell header : headers) {
            double headerLeftCoord = header.getBbox().leftX;
            double headerRightCoord = header.getBbox().rightX;
            if (ArithmeticUtil.isBetween(leftBorder, headerLeftCoord, rightBorder)
                    && ArithmeticUtil.isBetween(leftBorder, headerRightCoord, rightBorder)) {
                boolCells.add(true);
                for (int i = 1; i < header.getColSpan(); i++) {
                    boolCells.add(false);
                }
            }
        }
        for (List<TPITableCell> cellList : newCells) {
            //fields: colSpan + dependent
            int j = -1;
            // j tracks the last cell opened by a true entry; each false entry widens that cell by
            // one column.
            for (int i = 0; i < boolCells.size(); i++) {
                if (boolCells.get(i)) {
                    j++;
                } else {
                    cellList.get(j).increaseColspan();
                }
            }

            // Walking right to left keeps the positions of cells not yet visited stable while
            // placeholders are inserted after each wide cell.
            for (int i = cellList.size() - 1; i >= 0; i--) {
                if (cellList.get(i).isMultiColspan()) {
                    List<TPITableCell> dependentCells = new ArrayList<>();
                    for (j = 1; j < cellList.get(i).getColSpan(); j++) {
                        //(cursorRow, cursorCol)
                        TPITableCell cell = new TPITableCell(-1, -1);
                        // Each placeholder links back to its wide cell and is marked dependent;
                        // its real column index comes from the renumbering loop below.
                        cell.setToParent(cellList.get(i));
                        cell.setDependency();
                        dependentCells.add(cell);
                    }
                    cellList.addAll(i + 1, dependentCells);
                }
            }
            for (int i = 0; i < cellList.size(); i++) {
                cellList.get(i).setColIdx(i);
            }
        }
    }

    /**
     * Fills both output lists in place. Columns come from the left edges of independent headers
     * inside the cell, plus the cell's right edge. The determining header's horizontal range
     * collects the bunches lying wholly within it, and their lines give the row coordinates
     * between the cell's top and bottom.
     */
    private void getSubtableCoords(TPITableCell cell, List<TPIGroup> cellBunches, List<TPITableCell> headers,
                                          int determiningColumnIdx, List<Double> newColumnCoords, List<Double> newRowCoords) {
        double leftBorder = cell.getBbox().leftX;
        double rightBorder = cell.getBbox().rightX;
        double topBorder = cell.getBbox().topY;
        double bottomBorder = cell.getBbox().bottomY;

        Column determiner = new Column();
        getColumnCoords(headers, determiningColumnIdx, newColumnCoords, leftBorder, rightBorder, determiner);
        for (TPIGroup bunch : cellBunches) {
            if (ArithmeticUtil.isBetween(determiner.left, bunch.getBbox().leftX, determiner.right) && ArithmeticUtil.isBetween(determiner.left, bunch.getBbox().rightX, determiner.right)) {
                determiner.bunches.add(bunch);
            }
        }

        getRowCoords(newRowCoords, topBorder, bottomBorder, determiner);
    }

    /**
     * Only independent headers whose left edge lies within the cell's range add a coordinate, in
     * header order. Example: a cell from 0 to 300 with headers starting at 0, 100 and 200 gives
     * [0, 100, 200]; 300 is then appended as the closing edge, giving three columns.
     */
    private void getColumnCoords(List<TPITableCell> headers, int determiningColumnIdx, List<Double> newColumnCoords, double leftBorder, double rightBorder, Column determiner) {
        for (TPITableCell header : headers) {
            if (!header.isIndependent()) {
                continue;
            }
            double headerLeftCoord = header.getBbox().leftX;
            if (ArithmeticUtil.isBetween(leftBorder, headerLeftCoord, rightBorder)) {
                newColumnCoords.add(headerLeftCoord);
            }
        }
        determiner.left = headers.get(determiningColumnIdx).getBbox().leftX;
        determiner.right = headers.get(determiningColumnIdx).getBbox().rightX;
        // The right edge is appended only when it differs from the last coordinate by more than
        // 1e-6, so a header starting exactly there adds no zero-width column.
        if (Math.abs(newColumnCoords.get(newColumnCoords.size() - 1) - rightBorder) > 1e-6) {
            newColumnCoords.add(rightBorder);
        }
    }

    /**
     * Adds one coordinate per non-empty line of the determining bunches, each 15% of that line's
     * font size above its top. The first coordinate is then replaced by the cell top, so the first
     * line opens row 0, and the cell bottom closes the list. Example: lines at topY 200, 180 and
     * 160 in a cell from 210 to 150 give [210, 180 + s, 160 + s, 150], which is three rows.
     */
    private void getRowCoords(List<Double> newRowCoords, double topBorder, double bottomBorder, Column determiner) {
        List<TPIGroup> lines = StructTransformer.toLines(determiner.bunches);
        for (TPIGroup line : lines) {
            if (!line.toString().isEmpty()) {
                newRowCoords.add(line.getBbox().topY + line.getFontSize() * MAGIC_CONST_FOR_FONTSIZE);
            }
        }
        if (!newRowCoords.isEmpty()) {
            newRowCoords.set(0, topBorder);
        } else {
            newRowCoords.add(topBorder);
        }
        newRowCoords.add(bottomBorder);
    }

    /**
     * Returns a rows × columns grid of bunch lists. A bunch belongs to row i when its top is not
     * above the row's upper coordinate and its bottom, raised by the font slack, is not below the
     * row's lower coordinate. In that row it goes to the first column whose edges contain it
     * fully. The row loop does not stop after a match, so a bunch may land in several rows; a
     * bunch fitting no column in a row is dropped there.
     */
    private List<List<List<TPIGroup>>> mapBunchesToLists(List<TPIGroup> cellBunches, List<Double> newColumnCoords, List<Double> newRowCoords, int numberOfRows, int numberOfColumns) {
        List<List<List<TPIGroup>>> newCellBunches = new ArrayList<>();
        for (int i = 0; i < numberOfRows; i++) {
            newCellBunches.add(new ArrayList<>());
            for (int j = 0; j < numberOfColumns; j++) {
                newCellBunches.get(i).add(new ArrayList<>());
            }
        }
        for (TPIGroup bunch : cellBunches) {
            for (int i = 0; i < numberOfRows; i++) {
                if ((!(bunch.getBbox().bottomY + bunch.getFontSize() * MAGIC_CONST_FOR_FONTSIZE < newRowCoords.get(i+1))) && !(bunch.getBbox().topY > newRowCoords.get(i))) {
                    for (int j = 0; j < numberOfColumns; j++) {
                        if (!(bunch.getBbox().rightX > newColumnCoords.get(j+1)) && !(bunch.getBbox().leftX < newColumnCoords.get(j))) {
                            newCellBunches.get(i).get(j).add(bunch);
                            break;
                        }
                    }
                }
            }
        }
        return newCellBunches;
    }

    /**
     * Widens table columns to the page's vertical ruling lines. For each page it tracks, per
     * column, the leftmost left edge and rightmost right edge over that page's rows. It replaces
     * them with line positions only when tryCorrect finds a line in every gap.
     */
    private class ColumnCorrector {

        /**
         * Rows must be grouped by page, and pages count from 1. A page is settled when the next
         * page's first row appears, and the last page is settled after the loop. The column list
         * is rebuilt from the new page's first row either way, since tryCorrect appends to it.
         */
        void expandColumns(List<PageTableBorders> borders, List<List<TPIGroup>> sentences, TPITable table) {
            int currentPage = -1;
            List<Pair<Double, Double>> columns = new ArrayList<>();
            List<TPIRow> rows = table.getRows();
            int rowIdx;
            for (rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
                TPIRow row = rows.get(rowIdx);
                if (currentPage == -1) {
                    currentPage = row.getPage();
                    initColumnBounds(columns, row);
                } else if (currentPage != row.getPage()) {
                    List<Line> newColumns = tryCorrect(table, borders.get(currentPage - 1), currentPage, columns);
                    int finishedPage = currentPage;
                    currentPage = row.getPage();
                    if (newColumns == null) {
                        initColumnBounds(columns, row);
                    } else {
                        expandTableColumns(sentences, table, finishedPage, rows, rowIdx, newColumns);
                        initColumnBounds(columns, row);
                    }
                } else {
                    correctColumnBounds(columns, row);
                }
            }

            // After the loop rowIdx equals rows.size(), so the last page's rows are those just
            // before it.
            if (rowIdx == rows.size()) {
                List<Line> newBorders = tryCorrect(table, borders.get(currentPage - 1), currentPage, columns);
                if (newBorders != null) {
                    expandTableColumns(sentences, table, currentPage, rows, rowIdx, newBorders);
                }
            }
            table.updateBbox();
        }

        /**
         * Index 0 holds a (0, 0) sentinel, so the gap before the first column runs from x = 0 to
         * that column's left edge; real columns start at index 1.
         */
        private void initColumnBounds(List<Pair<Double, Double>> columns, TPIRow row) {
            columns.clear();
            columns.add(new Pair<>(0.0, 0.0));
            for (TPITableCell cell : row.getCells()) {
                columns.add(new Pair<>(cell.getBbox().leftX, cell.getBbox().rightX));
            }
        }

        /**
         * Later rows on the page must have no more cells than the first, since each cell reads the
         * pair at its index plus one.
         */
        private void correctColumnBounds(List<Pair<Double, Double>> columns, TPIRow row) {
            for (int colIdx = 0; colIdx < row.getCells().size(); colIdx++) {
                Rectangle cellBbox = row.getCells().get(colIdx).getBbox();
                Pair<Double, Double> pair = columns.get(colIdx + 1);
                columns.set(colIdx + 1, new Pair<>(Math.min(pair.getKey(), cellBbox.leftX), Math.max(pair.getValue(), cellBbox.rightX)));
            }
        }

        /**
         * Gap k runs from the right of entry k to the left of entry k + 1. The appended
         * (MAX_VALUE, MAX_VALUE) sentinel leaves the last gap open to the right. A null border
         * list becomes an empty PageTableBorders. Lines are taken in sorted order with a gap
         * cursor that only moves right, and the result holds one line per gap or is null.
         */
        private List<Line> tryCorrect(TPITable table, PageTableBorders borders, int currentPage, List<Pair<Double, Double>> columns) {
            columns.add(new Pair<>(Double.MAX_VALUE, Double.MAX_VALUE));
            PageTableBorders pageLines = borders == null ? new PageTableBorders() : borders;
            List<Line> verticalLines = pageLines.getVertical();
            Collections.sort(verticalLines);
            Rectangle partialTableBbox = table.getPartialBbox(currentPage);
            List<Line> columnLines = new ArrayList<>();
            int colIdx = 0;
            for (Line line : verticalLines) {
                Point xPoint = line.getStartPoint();
                if (isTableLine(partialTableBbox, line)) {
                    if (!addOrUpdateColumnBorder(columns, columnLines, xPoint, colIdx, line)) {
                        // A line past the next column's left edge moves the cursor one gap on. If
                        // it is also past the right edge of the following entry, it lies beyond
                        // that gap too, which can then never get a line.
                        if (xPoint.getX() > columns.get(colIdx + 1).getKey()) {
                            colIdx ++;
                            if (xPoint.getX() > columns.get(colIdx + 1).getValue()) {
                                return null;
                            }
                            addOrUpdateColumnBorder(columns, columnLines, xPoint, colIdx, line);
                        }
                    }
                }
            }
            // Example: columns at 10–50 and 60–100 give [(0,0), (10,50), (60,100), (MAX,MAX)] and
            // three gaps. Lines at x = 8, 55 and 103 fill them; without the middle line the result
            // is null.
            if (columnLines.size() != columns.size() - 1) {
                return null;
            }
            return columnLines;
        }

        /**
         * A vertical line counts when it spans the partial box from top to bottom, stopping at
         * most 2.5 units short at either end. y grows upward, so the start point is taken as the
         * upper end.
         */
        private boolean isTableLine(Rectangle partialTableBbox, Line line) {
            return (line.getStartPoint().getY() > partialTableBbox.topY
                    || (partialTableBbox.topY - line.getStartPoint().getY() < 2.5))
                    && (line.getFinishPoint().getY() < partialTableBbox.bottomY
                    || (line.getFinishPoint().getY() - partialTableBbox.bottomY < 2.5));
        }

        /**
         * Returns true when x lies in gap colIdx. A later line replaces the stored one only if it
         * lies further left, so each gap keeps its leftmost line.
         */
        private boolean addOrUpdateColumnBorder(List<Pair<Double, Double>> columns, List<Line> columnLines, Point xPoint, int colIdx, Line line) {
            if (ArithmeticUtil.isBetween(columns.get(colIdx).getValue(), xPoint.getX(), columns.get(colIdx + 1).getKey())) {
                if (columnLines.size() <= colIdx) {
                    columnLines.add(line);
                } else if (columnLines.get(colIdx).getStartPoint().getX() > xPoint.getX()) {
                    columnLines.set(colIdx, line);
                }
                return true;
            }
            return false;
        }

        /**
         * n columns need n + 1 border lines: the outer two bound the table and the rest separate
         * columns. The strips between the table and the outer borders must hold no sentence of
         * this page, otherwise nothing changes. Rows are walked back from rowIdx - 1 until one
         * belongs to another page, and cell k takes lines k and k + 1 as its edges, with boxes
         * changed in place.
         */
        private void expandTableColumns(List<List<TPIGroup>> sentences, TPITable table, int currentPage, List<TPIRow> rows, int rowIdx, List<Line> newBorders) {
            Rectangle partialTableBbox = table.getPartialBbox(currentPage);
            Rectangle leftAdditionalBbox = new Rectangle(newBorders.get(0).getStartPoint().getX(), partialTableBbox.bottomY, partialTableBbox.leftX, partialTableBbox.topY);
            Rectangle rightAdditionalBbox = new Rectangle(partialTableBbox.rightX, partialTableBbox.bottomY, newBorders.get(newBorders.size() - 1).getStartPoint().getX(), partialTableBbox.topY);
            if (!isAreaEmpty(leftAdditionalBbox, sentences.get(currentPage - 1)) || !isAreaEmpty(rightAdditionalBbox, sentences.get(currentPage - 1))) {
                return;
            }

            for (int idx = rowIdx - 1; idx >= 0; idx--) {
                TPIRow r = rows.get(idx);
                if (r.getPage() != currentPage) {
                    return;
                }
                for (int col = 0; col < r.getCells().size(); col ++) {
                    Rectangle bbox = r.getCells().get(col).getBbox();
                    bbox.leftX = newBorders.get(col).getStartPoint().getX();
                    bbox.rightX = newBorders.get(col + 1).getStartPoint().getX();
                }
                r.updateBbox();
            }
        }

    }

    /**
     * Moves row edges to the page's horizontal ruling lines, page by page, with the same
     * gap-matching scheme as ColumnCorrector, using each row's vertical extent.
     */
    private class RowCorrector {

        /**
         * Each row adds one (bottom, top) pair. At a page change the finished page is matched, and
         * the list restarts with the new page's row whether or not matching succeeded.
         */
        void expandRows(List<PageTableBorders> borders, List<List<TPIGroup>> sentences, TPITable table) {
            int currentPage = -1;
            List<Pair<Double, Double>> rowBounds = new ArrayList<>();
            List<TPIRow> rows = table.getRows();
            int rowIdx;
            for (rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
                TPIRow row = rows.get(rowIdx);
                if (currentPage == -1) {
                    currentPage = row.getPage();
                } else if (currentPage != row.getPage()) {
                    List<Line> rowBorders = tryCorrect(table, borders.get(currentPage - 1), currentPage, rowBounds);
                    int finishedPage = currentPage;
                    currentPage = row.getPage();
                    if (rowBorders == null) {
                        rowBounds.clear();
                        addRowBounds(rowBounds, row);
                        continue;
                    }

                    expandTableRows(sentences, table, finishedPage, rows, rowIdx, rowBorders);
                    rowBounds.clear();
                }
                addRowBounds(rowBounds, row);
            }

            if (rowIdx == rows.size()) {
                List<Line> newBorders = tryCorrect(table, borders.get(currentPage - 1), currentPage, rowBounds);
                if (newBorders != null) {
                    expandTableRows(sentences, table, currentPage, rows, rowIdx, newBorders);
                }
            }
            table.updateBbox();
        }

        /**
         * The bottom is the lowest bottomY and the top the highest topY over non-empty cells; a
         * row whose cells are all empty keeps the starting pair.
         */
        private void addRowBounds(List<Pair<Double, Double>> rowBounds, TPIRow row) {
            Pair<Double, Double> bounds = new Pair<>(Double.MAX_VALUE, Double.MIN_VALUE);
            for (TPITableCell cell : row.getCells()) {
                if (!cell.isEmpty()) {
                    Rectangle cellBbox = cell.getBbox();
                    bounds = new Pair<>(Math.min(bounds.getKey(), cellBbox.bottomY), Math.max(bounds.getValue(), cellBbox.topY));
                }
            }
            rowBounds.add(bounds);
        }

        /**
         * Adds a (0, 0) sentinel, sorts the pairs by bottom so bands run upward, then appends a
         * (MAX_VALUE, MAX_VALUE) sentinel. Gap k lies between the top of entry k and the bottom of
         * entry k + 1. Lines are sorted in reverse of Line's natural order, and the cursor only
         * moves to higher gaps. Example: rows spanning 100–120 and 130–150 need one line each in
         * 0–100, 120–130 and 150–MAX.
         */
        private List<Line> tryCorrect(TPITable table, PageTableBorders borders, int currentPage, List<Pair<Double, Double>> rows) {
            rows.add(new Pair<>(0.0, 0.0));
            Collections.sort(rows, new Comparator<Pair<Double, Double>>() {
                @Override
                public int compare(Pair<Double, Double> o1, Pair<Double, Double> o2) {
                    return Double.compare(o1.getKey(), o2.getKey());
                }
            });
            rows.add(new Pair<>(Double.MAX_VALUE, Double.MAX_VALUE));
            PageTableBorders pageLines = borders == null ? new PageTableBorders() : borders;
            List<Line> horizontalLines = pageLines.getHorizontal();
            Collections.sort(horizontalLines, new Comparator<Line>() {
                @Override
                public int compare(Line o1, Line o2) {
                    return (-1) * o1.compareTo(o2);
                }
            });
            Rectangle partialTableBbox = table.getPartialBbox(currentPage);
            List<Line> rowLines = new ArrayList<>();
            int rowIdx = 0;
            for (Line line : horizontalLines) {
                Point yPoint = line.getStartPoint();
                if (isTableLine(partialTableBbox, line)) {
                    if (!addOrUpdateRowBorder(rows, rowLines, yPoint, rowIdx, line)) {
                        // A line above the next entry's bottom moves the cursor up one gap. If it
                        // also lies above the top of the following entry, that gap can never get a
                        // line and matching fails.
                        if (yPoint.getY() > rows.get(rowIdx + 1).getKey()) {
                            rowIdx ++;
                            if (yPoint.getY() > rows.get(rowIdx + 1).getValue()) {
                                return null;
                            }
                            addOrUpdateRowBorder(rows, rowLines, yPoint, rowIdx, line);
                        }
                    }
                }
            }
            if (rowLines.size() != rows.size() - 1) {
                return null;
            }
            return rowLines;
        }

        /**
         * A horizontal line counts when it spans the partial box from left edge to right edge,
         * stopping at most 2.5 units short at either end.
         */
        private boolean isTableLine(Rectangle partialTableBbox, Line line) {
            return (line.getStartPoint().getX() < partialTableBbox.leftX
                    || (line.getStartPoint().getX() - partialTableBbox.leftX < 2.5))
                    && (line.getFinishPoint().getX() > partialTableBbox.rightX
                    || (partialTableBbox.rightX - line.getFinishPoint().getX() < 2.5));
        }

        /**
         * Returns true when y lies in gap rowIdx; of several lines in one gap the highest is kept.
         */
        private boolean addOrUpdateRowBorder(List<Pair<Double, Double>> rowsBounds, List<Line> rowLines, Point yPoint, int rowIdx, Line line) {
            if (ArithmeticUtil.isBetween(rowsBounds.get(rowIdx).getValue(), yPoint.getY(), rowsBounds.get(rowIdx + 1).getKey())) {
                if (rowLines.size() <= rowIdx) {
                    rowLines.add(line);
                } else if (rowLines.get(rowIdx).getStartPoint().getY() < yPoint.getY()) {
                    rowLines.set(rowIdx, line);
                }
                return true;
            }
            return false;
        }

        /**
         * The bottom strip runs from the lowest border up to the table's bottom, and the upper
         * strip from the table's top to the highest border. A sentence of this page in either
         * strip stops the change. Row j, counted back from rowIdx - 1, takes borders j and j + 1
         * as bottom and top, so the page's last row gets the lowest band.
         */
        private void expandTableRows(List<List<TPIGroup>> sentences, TPITable table, int currentPage, List<TPIRow> rows, int rowIdx, List<Line> newBorders) {
            Rectangle partialTableBbox = table.getPartialBbox(currentPage);
            Rectangle bottomAdditionalBbox = new Rectangle(partialTableBbox.leftX, newBorders.get(0).getStartPoint().getY(), partialTableBbox.rightX, partialTableBbox.bottomY);
            Rectangle upAdditionalBbox = new Rectangle(partialTableBbox.leftX, partialTableBbox.topY, partialTableBbox.rightX, newBorders.get(newBorders.size() - 1).getStartPoint().getY());
            if (!isAreaEmpty(bottomAdditionalBbox, sentences.get(currentPage - 1)) || !isAreaEmpty(upAdditionalBbox, sentences.get(currentPage - 1))) {
                return;
            }
            for (int j = 0; j < newBorders.size() - 1; j ++) {
                TPIRow r = rows.get(rowIdx - 1 - j);
                if (r.getPage() != currentPage) {
                    return;
                }
                for (int col = 0; col < r.getCells().size(); col ++) {
                    Rectangle bbox = r.getCells().get(col).getBbox();
                    bbox.bottomY = newBorders.get(j).getStartPoint().getY();
                    bbox.topY = newBorders.get(j + 1).getStartPoint().getY();
                }
                r.updateBbox();
            }
        }

    }

    /**
     * Holds the determining header's left and right x and the cell bunches lying wholly between
     * them; their lines set the sub-table's row breaks.
     */
    private class Column {

        double left;
        double right;
        List<TPIGroup> bunches = new ArrayList<>();

    }

}
