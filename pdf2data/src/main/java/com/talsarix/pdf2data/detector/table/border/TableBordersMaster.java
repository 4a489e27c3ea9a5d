/*
 * Turns a page's ruling lines into a table of cells and places the page's text groups in those
 * cells. The lines are stretched to the table's outer box to get a full crossing grid, and each
 * box of the grid becomes a Cell. The original, unstretched lines then decide which sides of each
 * Cell keep a border. A Cell missing a border is merged into the left or upper neighbour's root.
 * The roots become TPITableCell objects whose row and column spans cover their merged Cells, and
 * text groups are assigned to the containing cell and split into words.
 */
package com.talsarix.pdf2data.detector.table.border;

import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Point;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.ArrayList;
import java.util.List;

public class TableBordersMaster {


    /**
     * Returns an empty TPITable when the stretched lines cross nowhere, and also when
     * constructTable finds an outer edge with no border at all.
     */
    public static TPITable constructByBorders(List<TPIGroup> groupList, PageTableBorders originBorders){
        // prolongLines rewrites the table it is given, so the stretched lines go into a separate
        // PageTableBorders.
        PageTableBorders prolongedTable = new PageTableBorders(originBorders.getHorizontal(),originBorders.getVertical());

        LineHelper.prolongLines(prolongedTable);

        List<List<Point>> prolongedIntersections = LineHelper.findIntersections(prolongedTable);

        if (!checkForIntersections(prolongedIntersections)){
            return new TPITable();
        }
        TPITable result = constructTable(prolongedIntersections, originBorders, groupList);
        result.trimCells();

        return result;
    }

    /**
     * True as soon as any crossing reports isReal.
     */
    private static boolean checkForIntersections(List<List<Point>> points){
        for (List<Point> pointList : points){
            for (Point point: pointList){
                if (point.isReal()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a (rows - 1) x (columns - 1) grid of Cells, one per box between neighbouring
     * crossings. It then marks missing borders, rejects the table if an outer edge has no border,
     * merges Cells and fills them with text. The matrix needs at least one row. n and m drop by
     * one after the outer check so they count Cells instead of lines. Example: 4 horizontal and 3
     * vertical lines give n = 4, m = 3 and a 3 x 2 grid of Cells.
     */
    private static TPITable constructTable(List<List<Point>> intersectionPoints, PageTableBorders originBorders, List<TPIGroup> groups) {

        List<List<Cell>> cells = new ArrayList<>();

        int n = intersectionPoints.size();
        int m = intersectionPoints.get(0).size();

        initializeCells(intersectionPoints, cells, n, m);

        buildTopBottomBorders(intersectionPoints, originBorders, cells, n, m);

        buildLeftRightBorders(intersectionPoints, originBorders, cells, n, m);

        if (!checkOuterPoints(cells)) {
            return new TPITable();
        }

        n--;
        m--;

        setParents(cells, n, m);

        List<List<TPITableCell>> tableCells = constructTableCells(cells, n, m);

        // The lb corner of a Cell comes from the next crossing row, so the last Cell row is the
        // bottom one. The box runs from the bottom-left Cell's lb to the top-right Cell's rt.
        Rectangle tableRectangle = new Rectangle(cells.get(n - 1).get(0).lb.getX(), cells.get(n - 1).get(0).lb.getY(),
                cells.get(0).get(m - 1).rt.getX(), cells.get(0).get(m - 1).rt.getY());
        fillTableCells(groups, tableRectangle,tableCells);
        return new TPITable().fill(tableCells);
    }

    /**
     * A new word starts wherever PIBunch.isChunkAtWordBoundary reports a boundary between a bunch
     * and the one before it, and words whose text is empty are dropped. Every group must be a
     * TPISentence with at least one bunch, because the first bunch is taken without a check.
     * Example: bunches forming "Net" and "Sales" with a boundary between them yield two word
     * sentences.
     */
    private static List<TPIGroup> preprocessSentences(List<TPIGroup> sentences) {

        List<TPIGroup> revisedSentences = new ArrayList<TPIGroup>();
        List<TPISentence> list = new ArrayList<TPISentence>();
        for (TPIGroup x : sentences) {
            TPISentence tpiSentence = (TPISentence) x;
            list.add(tpiSentence);
        }
        for (TPISentence sent : list) {
            TPISentence word = new TPISentence();
            word.add(sent.getBunchList().get(0));
            for (int i = 1; i < sent.getBunchList().size(); i++) {

                if (PIBunch.isChunkAtWordBoundary(sent.getBunchList().get(i), sent.getBunchList().get(i - 1))) {
                    //new word
                    if (!word.getBunchList().isEmpty() && !word.toString().equals("")) {
                        revisedSentences.add(word);
                    }
                    word = new TPISentence();
                    word.add(sent.getBunchList().get(i));
                } else {
                    word.add(sent.getBunchList().get(i));
                }
            }
            if (!word.getBunchList().isEmpty() && !word.toString().equals("")) {
                revisedSentences.add(word);
            }
        }
        return revisedSentences;
    }

    /**
     * checkFirstRow runs first and returns false for an empty grid or a first row with no Cells.
     * The && stops there, before the other checks index into the grid.
     */
    private static boolean checkOuterPoints(List<List<Cell>> cells) {
        return (checkFirstRow(cells) && checkLastRow(cells) && checkFirstColumn(cells) && checkLastColumn(cells));
    }

    private static boolean checkLastColumn(List<List<Cell>> cells) {
        for (List<Cell> row : cells) {
            if (row.get(row.size() - 1).right) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkFirstColumn(List<List<Cell>> cells) {
        for (List<Cell> row : cells) {
            if (row.get(0).left) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkLastRow(List<List<Cell>> cells) {
        int lastRow = cells.size() - 1;
        for (int j = 0; j < cells.get(lastRow).size(); j++) {
            if (cells.get(lastRow).get(j).bottom) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkFirstRow(List<List<Cell>> cells) {
        if (cells.isEmpty()) {
            return false;
        }
        int firstRow = 0;
        for (int j = 0; j < cells.get(firstRow).size(); j++) {
            if (cells.get(firstRow).get(j).top) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each text group inside the table rectangle goes to the first independent cell, in row-major
     * order, whose box weakly contains it. A group that fits no cell is not added. Afterwards the
     * content of each independent cell is regrouped into sentences and split into words.
     */
    private static void fillTableCells(List<TPIGroup> groups, Rectangle tableRectangle, List<List<TPITableCell>> tableCells) {
        if (!groups.isEmpty()) {
            List<TPIGroup> tableBunches = new BoundarySelector.Builder(tableRectangle).top(true).left(true)
                    .right(true).bottom(true).build().filter(groups);


            for (TPIGroup bunch : tableBunches) {
                for (List<TPITableCell> row : tableCells) {
                    boolean flag = false;
                    for (TPITableCell cell : row) {
                        // A dependent cell is tested through its parent, so a group inside a
                        // merged area lands on the root cell.
                        TPITableCell parent = cell.isIndependent() ? cell : cell.getParent();
                        if (parent.isIndependent()) {
                            if (parent.getBbox().weaklyContains(bunch.getBbox())) {
                                parent.add(bunch);
                                flag = true;
                                break;
                            }
                        }
                    }
                    // Stopping at the first match adds each group at most once.
                    if (flag) {
                        break;
                    }
                }
            }
        }
        for (List<TPITableCell> row : tableCells) {
            for (TPITableCell cell : row) {
                if (cell.isIndependent()) {
                    cell.setContent(preprocessSentences(StructTransformer.toSentences(cell.getContent())));
                }
            }
        }
    }

    /**
     * Creates one TPITableCell per Cell in row-major order. A merged Cell grows its root: the
     * root's rowspan and colspan are raised to reach this Cell, and the root's box is joined with
     * this Cell's box. Roots always lie at or above and at or left of their members, so the root's
     * TPITableCell already exists when it is looked up. Example: a root at (1, 2) and a member at
     * (2, 3) give rowspan max(2, current) and colspan max(2, current).
     */
    private static List<List<TPITableCell>> constructTableCells(List<List<Cell>> cells, int n, int m) {
        List<List<TPITableCell>> tableCells = new ArrayList<>();

        for (int i = 0; i < n; i++) {
            tableCells.add(new ArrayList<TPITableCell>());
            for (int j = 0; j < m; j++) {
                Cell cell = cells.get(i).get(j);
                TPITableCell tableCell = new TPITableCell();
                if (cell.parentX != i || cell.parentY != j) {
                    // Only a real root gains spans; a root that lost a border itself stays
                    // non-real and is not grown.
                    if (cells.get(cell.parentX).get(cell.parentY).isReal) {
                        TPITableCell parent = tableCells.get(cell.parentX).get(cell.parentY);
                        parent.setRowspan(Math.max(i - cell.parentX + 1, parent.getRowSpan()));
                        parent.setColspan(Math.max(j - cell.parentY + 1, parent.getColSpan()));
                        parent.setBbox(Rectangle.union(parent.getBbox(),new Rectangle(cell.lb.getX(), cell.lb.getY(), cell.rt.getX(), cell.rt.getY())));

                    }
                }

                tableCells.get(i).add(tableCell);
                // Non-real Cells become dependents linked to their root's TPITableCell; real ones
                // get their own box from the lb and rt corners.
                if (!cell.isReal) {
                    tableCell.setDependency();
                    tableCell.setToParent(tableCells.get(cell.parentX).get(cell.parentY));
                } else {
                    tableCell.setBbox(new Rectangle(cell.lb.getX(), cell.lb.getY(), cell.rt.getX(), cell.rt.getY()));
                }
            }
        }
        return tableCells;
    }

    /**
     * Cells are visited in row-major order, so the left and upper neighbours already hold their
     * final roots when a Cell copies one. A Cell on the outer edge that lacks that edge's border
     * goes to processOuterCell; every other Cell goes to processInnerCell.
     */
    private static void setParents(List<List<Cell>> cells, int n, int m) {
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < m; ++j) {
                Cell cell = cells.get(i).get(j);

                if (i == 0 && !cell.top || i == n - 1 && !cell.bottom || j == 0 && !cell.left || j == m - 1 && !cell.right) {
                    processOuterCell(cells, n, m, i, j, cell);
                } else {
                    processInnerCell(cells, i, j, cell);
                }
            }
        }
    }

    /**
     * The outer-edge test in setParents guarantees j > 0 when the left border is missing and i > 0
     * when the top one is, so the neighbour exists. The left border is checked before the top one.
     */
    private static void processInnerCell(List<List<Cell>> cells, int i, int j, Cell cell) {
        if (!cell.left) {
            cell.isReal = false;
            setParent(cell, cells.get(i).get(j - 1));
        } else if (!cell.top) {
            cell.isReal = false;
            setParent(cell, cells.get(i - 1).get(j));
        }
    }

    /**
     * Marks an outer Cell non-real and, where a neighbour exists, joins it to the left or upper
     * neighbour's root. The edges are checked in turn (top, bottom, left, right), and a later
     * match overrides an earlier one. On the bottom and right edges the left neighbour wins over
     * the upper one.
     */
    private static void processOuterCell(List<List<Cell>> cells, int n, int m, int i, int j, Cell cell) {
        cell.isReal = false;
        if (i == 0 && !cell.top && j != 0 && !cell.left) {
            setParent(cell, cells.get(i).get(j - 1));
        }
        if (i == n - 1 && !cell.bottom) {
            if (j != 0 && !cell.left) { //arrows to the left are priority
                setParent(cell, cells.get(i).get(j - 1));
            } else if (i != 0 && !cell.top) {
                setParent(cell, cells.get(i - 1).get(j));
            }
        }
        if (j == 0 && !cell.left && i != 0 && !cell.top) {
            setParent(cell, cells.get(i - 1).get(j));
        }
        if (j == m - 1 && !cell.right) {
            if (j != 0 && !cell.left) { //arrows to the left are priority
                setParent(cell, cells.get(i).get(j - 1));
            } else if (i != 0 && !cell.top) {
                setParent(cell, cells.get(i - 1).get(j));
            }
        }
    }

    /**
     * Vertical line j is matched to crossing column j by index. For each gap between crossing rows
     * i and i + 1, the midpoint's y is tested against the line's y range. When it falls outside,
     * Cell (i, j) loses its left side and Cell (i, j - 1) its right side. Column 0 has no Cell to
     * its left and the last column has none to its right, hence the guards. Example: a line
     * spanning y 300 to 500 does not cover a gap whose midpoint is at y 550.
     */
    private static void buildLeftRightBorders(List<List<Point>> intersectionPoints, PageTableBorders originBorders, List<List<Cell>> cells, int n, int m) {
        List<Line> verticalLines = originBorders.getVertical();
        for (int j = 0; j < m; j++) {
            Line line = verticalLines.get(j);
            for (int i = 0; i < n - 1; i++) {
                Point a = intersectionPoints.get(i).get(j);
                Point b = intersectionPoints.get(i + 1).get(j);
                Point middle = new Point((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
                double min = Math.min(line.getStartPoint().getY(), line.getFinishPoint().getY());
                double max = Math.max(line.getStartPoint().getY(), line.getFinishPoint().getY());
                if (!ArithmeticUtil.isBetween(min, middle.getY(), max)) {
                    if (j != m - 1) {
                        cells.get(i).get(j).left = false;
                    }
                    if (j != 0) {
                        cells.get(i).get(j - 1).right = false;
                    }
                }
            }
        }
    }

    /**
     * Merges the original horizontal lines in place first, which also reorders them, and then
     * reads the first n. For each line, row i and gap between crossing columns j and j + 1, a line
     * at the midpoint's y (within 0.001) that does not span the midpoint's x removes Cell (i, j)'s
     * top and Cell (i - 1, j)'s bottom. Example: a line at y 500 from x 0 to 120 and a midpoint at
     * (150, 500) remove that border.
     */
    private static void buildTopBottomBorders(List<List<Point>> intersectionPoints, PageTableBorders originBorders, List<List<Cell>> cells, int n, int m) {
        List<Line> horizontalLines = originBorders.getHorizontal();
        LineHelper.concatLines(horizontalLines);

        for (int k = 0; k < n; k++) {
            Line line = horizontalLines.get(k);
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < m - 1; j++) {
                    Point a = intersectionPoints.get(i).get(j);
                    Point b = intersectionPoints.get(i).get(j + 1);
                    Point middle = new Point((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);

                    // Only a line at this crossing row's height can clear borders here.
                    if (Math.abs(line.getStartPoint().getY() - middle.getY()) < 1e-3) {
                        if (!ArithmeticUtil.isBetween(line.getStartPoint().getX(), middle.getX(), line.getFinishPoint().getX())) {
                            // The last crossing row has no Cell below it, and row 0 has none above
                            // it.
                            if (i != n - 1) {
                                cells.get(i).get(j).top = false;
                            }
                            if (i != 0) {
                                cells.get(i - 1).get(j).bottom = false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cell (i, j) takes crossing (i, j) as top-left, (i + 1, j) as bottom-left, (i + 1, j + 1) as
     * bottom-right and (i, j + 1) as top-right, so n crossing rows give n - 1 Cell rows.
     */
    private static void initializeCells(List<List<Point>> intersectionPoints, List<List<Cell>> cells, int n, int m) {
        for (int i = 0; i < n - 1; i++) {
            cells.add(new ArrayList<>());
            for (int j = 0; j < m - 1; j++) {
                cells.get(i).add(new Cell(intersectionPoints.get(i).get(j), intersectionPoints.get(i + 1).get(j),
                        intersectionPoints.get(i + 1).get(j + 1), intersectionPoints.get(i).get(j + 1), i, j));
            }
        }
    }

    /**
     * Copies the parent's root coordinates rather than the parent's own, so every merged Cell
     * points straight at its root and no chain has to be followed later.
     */
    private static void setParent(Cell child, Cell parent) {
        child.parentX = parent.parentX;
        child.parentY = parent.parentY;
    }

    /**
     * One box of the crossing grid during construction: its corners, which sides still have a
     * border, and the row and column of the Cell it is merged into.
     */
    private static class Cell {
        Point lt, rt, lb, rb; //left-top, right-top, ...

        boolean left, right, top, bottom; //border line present on that side
        boolean isReal; //not has parent
        int parentX, parentY;

        /**
         * Starts with all four borders present and as its own root, with x as the row and y as the
         * column. The corners arrive as left-top, left-bottom, right-bottom, right-top.
         */
        Cell(Point lt, Point lb, Point rb, Point rt, int x, int y) {
            this.lt = lt;
            this.rt = rt;
            this.lb = lb;
            this.rb = rb;
            isReal = true;
            bottom = true;
            top = true;
            right = true;
            left = true;
            parentX = x;
            parentY = y;
        }
    }
}
