/*
 * Finds the bottom-right corner of a table cell in a grid of line intersections, indexed by row
 * then column, where only points reporting isReal lie on drawn lines. A finder is built for one
 * top-left corner. isActualStart tests whether that point can open a cell. findBottomRight then
 * walks right along the top row and down the left column to the first crossing lines, fills the
 * result fields and flags the cell as not simple when a real point breaks its bottom or right
 * edge.
 */
package com.talsarix.pdf2data.detector.table.border;

import com.talsarix.pdf2data.structure.geom.Point;
import com.talsarix.pdf2data.util.Pair;

import java.util.List;

class CellBordersFinder {
    /**
     * Which edge of a non-simple cell is broken: a real point inside the bottom edge gives
     * ROW_GOES_TO_COLUMN, one inside the right edge gives COLUMN_GOES_TO_ROW.
     */
    enum cellType {
        ROW_GOES_TO_COLUMN, COLUMN_GOES_TO_ROW
    }

    private int startRow;
    private int startColumn;

    int resultRow;
    int resultColumn;

    /**
     * Last real point met inside the right and bottom edges, or -1 when there is none.
     */
    int lastRealRow;
    int lastRealColumn;

    boolean isSimpleCell;
    /**
     * Assigned only for non-simple cells, otherwise it keeps its earlier value, null on a fresh
     * finder.
     */
    cellType type;

    CellBordersFinder(int startRow, int startColumn) {
        this.startRow = startRow;
        this.startColumn = startColumn;
    }

    /**
     * A point can open a cell only if it is real, with some real point further right in its row
     * and some real point further down in its column, not necessarily adjacent.
     */
    boolean isActualStart(int currentRow, int currentColumn, List<List<Point>> actualIntersections) {
        if (!actualIntersections.get(currentRow).get(currentColumn).isReal()) {
            return false;
        }
        boolean hasYLine = false;
        boolean hasXLine = false;
        for (int i = currentColumn + 1; i < actualIntersections.get(currentRow).size(); i++) {
            if (actualIntersections.get(currentRow).get(i).isReal()) {
                hasYLine = true;
                break;
            }
        }
        for (int i = currentRow + 1; i < actualIntersections.size(); i++) {
            if (actualIntersections.get(i).get(currentColumn).isReal()) {
                hasXLine = true;
                break;
            }
        }
        return hasXLine && hasYLine;
    }

    //Logic to find bottom right point of cell
    Pair<Integer, Integer> findBottomRight(List<List<Point>> actualIntersections) {
        //Get cell default coordinates
        resultRow = startRow + 1;
        // For example, if the top-row point one column to the right is not real, but the next one
        // is real and has a real point below it, the column loop stops one column later.
        resultColumn = startColumn + 1;
        isSimpleCell = true;

        //Search endCol, if it is defined
        while (resultColumn < actualIntersections.get(startRow).size() &&
                !hasCellRightBorder(startRow, resultColumn, actualIntersections)) {
            resultColumn++;
        }

        // While moving down the left edge, real points in the right-edge column are noted, and the
        // last one becomes lastRealRow.
        lastRealRow = -1;
        //check endRow, if it is defined
        while (resultRow < actualIntersections.size() &&
                !hasCellBottomBorder(resultRow, startColumn, actualIntersections)) {
            //Check vertical line is real, to possibly correct endRow
            if (actualIntersections.get(resultRow).get(resultColumn).isReal()) {
                lastRealRow = resultRow;
            }
            resultRow++;
        }

        lastRealColumn = -1;

        //Check horizontal line is real, to possibly correct endCol
        for (int column = startColumn + 1; column < actualIntersections.get(startRow).size() &&
                !hasCellRightBorder(startRow, column, actualIntersections); column++) {
            if (actualIntersections.get(resultRow).get(column).isReal()) {
                lastRealColumn = column;
            }
        }
        //If found breakpoints
        if (lastRealColumn != -1 && lastRealColumn != resultColumn) {
            isSimpleCell = false;
            type = cellType.ROW_GOES_TO_COLUMN;
        } else { //Else it is endRow, or it is default value
            if (lastRealRow != -1 && lastRealRow != resultRow) {
                isSimpleCell = false;
                type = cellType.COLUMN_GOES_TO_ROW;
            }
        }
        return new Pair<>(resultRow, resultColumn);
    }

    //Checks, that cell has bottom border
    private boolean hasCellBottomBorder(int currRow, int currColumn, List<List<Point>> actualIntersections) {
        List<Point> points = actualIntersections.get(currRow);
        if (points.get(currColumn).isReal()) {
            for (int i = currColumn + 1; i < points.size(); i++) {
                if (points.get(i).isReal()) {
                    return true;
                }
            }
        }
        return false;
    }

    //Checks, that cell has right border
    private boolean hasCellRightBorder(int currRow, int currColumn, List<List<Point>> actualIntersections) {
        if (actualIntersections.get(currRow).get(currColumn).isReal()) {
            for (int i = currRow + 1; i < actualIntersections.size(); i++) {
                if (actualIntersections.get(i).get(currColumn).isReal()) {
                    return true;
                }
            }
        }
        return false;
    }
}
