/*
 * Holds a table as a list of rows of cells, together with one union box per page built from the
 * boxes of the rows as they are added. Rows come in through the constructors, fill or addRow, and
 * each of these keeps the page boxes in step; removeEmptyRows and the row and column removal
 * inside crop leave the boxes alone, and updateBbox rebuilds them from the current rows. Cells
 * covered by a span stay in the grid as dependent cells that point to their spanning parent, and
 * crop relies on that to cut a sub-table and then shrink spans. Equality, hashing and ordering
 * look at cell text and header position, not identity.
 */
package com.talsarix.pdf2data.structure.text;

import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.ArithmeticUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TPITable implements TPIGroup, Comparable<TPITable> {
    
    /**
     * Row 0 is treated as the header row by getHeaders and compareTo.
     */
    private List<TPIRow> rows = new ArrayList<>();
    /**
     * Maps a page number to the union of the boxes of the rows on that page; rows on page -1 are
     * left out, so an empty map means no row has a known page.
     */
    private Map<Integer, Rectangle> bboxes = new HashMap<>();

    public TPITable() {
    }

    /**
     * Builds one row per outer list and one cell per inner list of lines, then forces every span
     * to 1, so the table starts as a plain grid with no merged cells.
     */
    public TPITable(List<List<List<TPILine>>> tableCells) {
        for (List<List<TPILine>> tableRow : tableCells) {
            TPIRow row = new TPIRow();
            for (List<TPILine> tpiLines : tableRow) {
                row.add(tpiLines);
            }
            addRow(row);
        }
        setSpans();
    }

    /**
     * Replaces the whole content and resets the page boxes before re-adding rows, so boxes of the
     * old rows do not survive; returns this for chaining.
     */
    public TPITable fill(List<List<TPITableCell>> cells) {
        rows = new ArrayList<>();
        bboxes = new HashMap<>();
        for (List<TPITableCell> tableRow: cells) {
            TPIRow temp = new TPIRow();
            for (TPITableCell tpiTableCell : tableRow) {
                temp.addCell(tpiTableCell);
            }
            addRow(temp);
        }
        return this;
    }

    public void addRow(TPIRow row) {
        rows.add(row);
        // Only rows with a known page grow the boxes; for example two rows on page 3 leave one
        // entry for page 3 equal to the union of both row boxes.
        if (row.getPage() != -1)
            if (bboxes.containsKey(row.getPage()))
                bboxes.put(row.getPage(), Rectangle.union(bboxes.get(row.getPage()), row.getBbox()));
            else
                bboxes.put(row.getPage(), row.getBbox());
    }

    public void trimCells() {
        if (!isEmpty())
            for (TPIRow row: this.rows) {
                for (TPITableCell cell : row.getCells()) {
                    // Dependent cells have null content and are skipped.
                    if (cell.isIndependent()) {
                        List<TPIGroup> newContent = new ArrayList<>();
                        int left = 0;
                        int right = cell.getContent().size() - 1;
                        // Drops leading and then trailing items whose text is blank, while inner
                        // blank items stay; if every item is blank, left passes right and the cell
                        // ends with an empty list.
                        while (left <= right && cell.getContent().get(left).toString().trim().isEmpty()) {
                            left++;
                        }
                        while (left <= right && cell.getContent().get(right).toString().trim().isEmpty()) {
                            right--;
                        }
                        for (int i = left; i <= right; i++) {
                            newContent.add(cell.getContent().get(i));
                        }

                        cell.setContent(newContent);
                    }
                }
            }
    }

    /**
     * Also true when rows exist but every cell is empty; dependent cells count as empty because
     * their content is null.
     */
    public boolean isEmpty() {
        if (rows.isEmpty())
            return true;
        for (TPIRow currentRow : rows)
            for (TPITableCell currentCell : currentRow.getCells())
                if (!currentCell.isEmpty())
                    return false;
        return true;
    }

    public List<TPIRow> getRows() {
        return rows;
    }

    /**
     * Rows may hold different numbers of cells, so the widest row gives the count; zero when there
     * are no rows.
     */
    public int getNumberOfColumns() {
        int max = 0;
        for (TPIRow x : rows) {
            max = Math.max(max, x.getCells().size());
        }
        return max;
    }

    public int getNumberOfRows() {
        return rows.size();
    }

    /**
     * Returns null instead of throwing for an index outside the rows.
     */
    public TPIRow getRow(int index) {
        if (index < rows.size() && index >= 0) return rows.get(index);
        return null;
    }

    public void removeCell(int row, int column) {
        rows.get(row).removeCell(column);
    }

    /**
     * Throws when the table has no rows.
     */
    public TPIRow getHeaders() {
        return rows.get(0);
    }


    /**
     * Orders tables by the y of the header row's baseline, larger y first; a table without rows or
     * without a header baseline gets Double.MAX_VALUE and sorts ahead of the others. Equal
     * baselines fall back to the left x of getBbox, smaller first.
     */
    @Override
    public int compareTo(TPITable o) {
        int compareBaselines = -Double.compare(getHeadersBaseline(), o.getHeadersBaseline());
        if (compareBaselines == 0)
            return Double.compare(this.getBbox().leftX, o.getBbox().leftX);
        else return compareBaselines;
    }

    /**
     * Hashes the text of the non-empty cells, with cells and rows both joined by newlines; tables
     * that equals accepts have the same row count and the same cell texts per row, so they build
     * the same string and the same hash.
     */
    @Override
    public int hashCode() {
        StringBuilder joiner = new StringBuilder();
        boolean first = true;
        for (TPIRow x : rows) {
            StringBuilder result = new StringBuilder();
            List<TPITableCell> cells = new ArrayList<>(x.getCells());
            // Works on a copy so the row's own cell list is not changed.
            clearEmptyItems(cells);
            for (int i = 0; i < cells.size(); i++) {
                TPITableCell tpiTableCell = cells.get(i);
                String s = tpiTableCell.toString();
                if (i == 0) result.append(s);
                else {
                    result.append("\n").append(s);
                }
            }
            if (!first) joiner.append("\n");
            first = false;
            joiner.append(result);
        }
        return joiner.toString().hashCode();
    }

    /**
     * Two tables are equal when they have the same number of rows and, row by row, the same
     * sequence of texts of non-empty cells; empty or covered cells and all boxes are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TPITable) {
            TPITable other = (TPITable) obj;
            if (this.rows.size() == other.rows.size()) {
                for (int i = 0; i < this.rows.size(); i++) {
                    List<TPITableCell> cells = new ArrayList<>(this.rows.get(i).getCells());
                    List<TPITableCell> otherCells = new ArrayList<>(other.rows.get(i).getCells());
                    clearEmptyItems(cells);
                    clearEmptyItems(otherCells);
                    if (cells.size() != otherCells.size()) return false;
                    for (int j = 0; j < cells.size(); j++) {
                        if (!cells.get(j).toString().equals(otherCells.get(j).toString()))
                            return false;
                    }
                }
                return true;
            } else return false;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // The column count here comes from the first row only, unlike getNumberOfColumns.
        return MessageFormat.format("Table: {0} rows, {1} columns", rows.size(), rows.size() == 0 ? 0 : rows.get(0).getCells().size());
    }

    /**
     * Returns the box of the highest page number in the map, for example the page 5 box for a
     * table on pages 4 and 5; null when no row has a known page.
     */
    @Override
    public Rectangle getBbox() {
        if (!bboxes.isEmpty()) {
            int max = 0;
            Rectangle bbox = null;
            for (Map.Entry<Integer, Rectangle> e: bboxes.entrySet()) {
                if (bbox == null || e.getKey() > max) {
                    max = e.getKey();
                    bbox = e.getValue();
                }
            } return bbox;
        } else return null;
    }

    @Override
    public double getFontSize() {
        return 0;
    }

    @Override
    public List<PieceInfo> getPieceInfoList() {
        List<PieceInfo> tpiList = new ArrayList<>();
        for (TPIRow x : rows)
            tpiList.addAll(x.getPieceInfoList());
        return tpiList;
    }

    @Override
    public Line getBaseline() {
        return null;
    }

    @Override
    public double getBaselineY() {
        return 0;
    }

    @Override
    public float getSimpleSpaceWidth() {
        return 0;
    }

    @Override
    public int getPage() {
        // Returns -1 for a table on several pages or on no known page, otherwise the only page
        // that has a box.
        if (isMultipage() || bboxes.isEmpty())
            return -1;
        else
            return new ArrayList<>(bboxes.keySet()).get(0);
    }

    public boolean isMultipage() {
        return bboxes.size() > 1;
    }

    /**
     * Cuts out the inclusive row range topIndex..bottomIndex and column range
     * leftIndex..rightIndex as a new table. The bounds are first widened so that spanning cells
     * that meet the range come in whole; then columns and rows made only of covered cells are
     * removed and the spans of their parents shrunk to match.
     */
    public TPITable crop(int topIndex, int bottomIndex, int leftIndex, int rightIndex) {
        // widen the bounds so that cells spanning across them are fully included
        for (int i = 0; i < this.rows.size(); i++) {
            List<TPITableCell> cells = this.rows.get(i).getCells();
            for (int j = 0; j < cells.size(); j++) {
                TPITableCell cell = cells.get(j);
                // Last row and column the cell covers; a 1x1 cell gives its own i and j.
                int bottomCellIndex = i + cell.getRowSpan() - 1;
                int rightCellIndex = j + cell.getColSpan() - 1;
                if ((ArithmeticUtil.isBetween(i, topIndex, bottomCellIndex) || ArithmeticUtil.isBetween(i, bottomIndex, bottomCellIndex) || ArithmeticUtil.isBetween(topIndex, i, bottomIndex)) &&
                        (ArithmeticUtil.isBetween(j, leftIndex, rightCellIndex) || ArithmeticUtil.isBetween(j, rightIndex, rightCellIndex) || ArithmeticUtil.isBetween(leftIndex, j, rightIndex))) {

                    // The bounds are widened in place as the scan goes in row order, so later
                    // cells are tested against the widened bounds.
                    topIndex = Math.min(topIndex, i);
                    bottomIndex = Math.max(bottomIndex, bottomCellIndex);
                    leftIndex = Math.min(leftIndex, j);
                    rightIndex = Math.max(rightIndex, rightCellIndex);
                }

            }
        }
        TPITable newTable = new TPITable();
        // Copies the cells of the widened range row by row; addRow builds the new table's page
        // boxes here, before any rows are removed below.
        for (int row = topIndex; row <= bottomIndex; row++) {
            TPIRow tableRow = new TPIRow();
            for (int column = leftIndex; column <= rightIndex; column++) {
                TPITableCell cell = getCell(row, column);
                tableRow.addCell(cell);
            }
            newTable.addRow(tableRow);
        }
        // drop columns that hold only cells covered by a span, shrinking the spanning cells
        int j = 0;
        // Column j is removed when no row has an independent cell in it, and j is not advanced
        // after a removal because the next column has moved into place j. Example: a cell at j=0
        // with colspan 2 whose covered column 1 holds no independent cell loses column 1 and drops
        // to colspan 1.
        while (j < newTable.getNumberOfColumns()) {
            boolean emptyColumn = true;
            for (int i = 0; i < newTable.getNumberOfRows() && emptyColumn; i++) {
                emptyColumn = !newTable.getCell(i, j).isIndependent();
            }
            if (emptyColumn) {
                // The TreeSet orders cells with compareTo, that is by box, so a parent that covers
                // this column in several rows is shrunk only once.
                Set<TPITableCell> parents = new TreeSet<>();
                for (TPIRow row : newTable.getRows()) {
                    if (j != 0) {
                        parents.add(row.getCells().get(j).getParent());
                    }
                    row.getCells().remove(j);
                }
                for (TPITableCell parent : parents) {
                    parent.decreaseColspan(1);
                }
            } else
                j++;
        }

        // same for rows
        List<TPIRow> rows = newTable.getRows();
        // Mirrors the column step: a row with no independent cell is dropped and i stays put; from
        // the second row on, the parents of its cells lose one from their rowspan, each parent
        // once because of the TreeSet.
        for (int i = 0; i < newTable.getNumberOfRows(); ) {
            boolean flag = false;
            for (int j1 = 0; j1 < newTable.getNumberOfColumns() && !flag; j1++) {
                flag = newTable.getCell(i, j1).isIndependent();
            }
            if (!flag) {
                if (i != 0) {
                    Set<TPITableCell> parents = new TreeSet<>();
                    for (TPITableCell cell : rows.get(i).getCells()) {
                        parents.add(cell.getParent());
                    }
                    for (TPITableCell parent : parents) {
                        parent.decreaseRowspan(1);
                    }
                }
                rows.remove(i);
            } else
                i++;
        }
        return newTable;
    }

    /**
     * Returns null when ArithmeticUtil.isBetween rejects the row index; the column index is passed
     * to the row unchecked.
     */
    public TPITableCell getCell(int row, int column) {
        if (ArithmeticUtil.isBetween(0.0, row, getNumberOfRows()))
            return rows.get(row).getCell(column);
        else
            return null;
    }

    /**
     * Empty rows are on no page, so the page boxes stay as they are.
     */
    public void removeEmptyRows() {
        rows.removeIf(TPIRow::isEmpty);
    }

    /**
     * Rebuilds the page boxes from the current rows by the same rule as addRow; removing rows
     * elsewhere does not shrink the boxes, so this brings them back in line.
     */
    public void updateBbox() {
        bboxes = new HashMap<>();
        for (TPIRow row: rows) {
            if (row.getPage() != -1) {
                if (bboxes.containsKey(row.getPage()))
                    bboxes.put(row.getPage(), Rectangle.union(bboxes.get(row.getPage()), row.getBbox()));
                else
                    bboxes.put(row.getPage(), row.getBbox());
            }
        }
    }

    /**
     * Returns the live map, so changes made by the caller affect getBbox, getPage and isMultipage.
     */
    public Map<Integer, Rectangle> getBboxes() {
        return bboxes;
    }

    /**
     * The box of the part of the table on the given page, or null if no row lies there.
     */
    public Rectangle getPartialBbox(int page) {
        return bboxes.get(page);
    }

    /**
     * Called by the list constructor so that every cell starts as a single 1x1 cell.
     */
    private void setSpans() {
        for (TPIRow row : rows)
            for (TPITableCell cell : row.getCells()) {
                cell.setRowspan(1);
                cell.setColspan(1);
            }
    }

    /**
     * Removes the empty cells, dependent ones included, from the given list, which callers pass as
     * a copy; removeAll goes by equals, so a cell whose text and box equal those of an empty cell
     * is removed too.
     */
    private void clearEmptyItems(List<TPITableCell> cells) {
        List<TPITableCell> toRemove = new ArrayList<>();
        for (TPITableCell cell : cells)
            if (cell.isEmpty())
                toRemove.add(cell);
        cells.removeAll(toRemove);
    }

    /**
     * Uses the start y of the first row's baseline; Double.MAX_VALUE stands for a missing header,
     * which compareTo sorts first.
     */
    private double getHeadersBaseline() {
        if (rows == null || rows.isEmpty())
            return Double.MAX_VALUE;
        Line baseline = rows.get(0) == null ? null : rows.get(0).getBaseline();
        return baseline == null ? Double.MAX_VALUE : baseline.getStartPoint().getY();
    }
}
