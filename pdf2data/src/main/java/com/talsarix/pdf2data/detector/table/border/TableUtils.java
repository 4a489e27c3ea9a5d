/*
 * Merges table pieces that belong to one logical table, both within the newest page and across the
 * page break before it. join only changes the last entry of tableList. It can first merge stacked,
 * similar tables on that page, then sorts the page's tables. After that it looks for the last
 * table near the footer of the closest earlier page that has tables, and the first table near the
 * header of this page. If the two are similar, the current piece's rows are appended to the
 * earlier table and the piece is removed from its page. tableList and sentences are parallel
 * per-page lists, and every table entry must be a TPITable, since the code casts without checking.
 */
package com.talsarix.pdf2data.detector.table.border;

import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.talsarix.pdf2data.util.RectComparator;
import com.talsarix.pdf2data.util.StructureUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TableUtils {

    /**
     * Largest gap allowed between headerLine and a current-page table's topY; e.g. with headerLine
     * 700, a topY of 640 (gap 60) qualifies, while 620 (gap 80) does not. The footer limit below
     * plays the same role for the previous table's bottomY.
     */
    private static final double TOO_FAR_FROM_HEADER_DISTANCE = 70;
    private static final double TOO_FAR_FROM_FOOTER_DISTANCE = 75;

    public static void join(List<List<TPIGroup>> tableList, List<List<TPIGroup>> sentences,
                            double footerLine, double headerLine, boolean needJoiningFromOnePage) {
        if (tableList.isEmpty()) return;

        int lastPage = tableList.size() - 1;

        if (needJoiningFromOnePage) {
            // The merged list replaces the page's entry, and it is the list that is sorted and
            // trimmed below.
            tableList.set(lastPage, joinTablesFromOnePage(tableList.get(lastPage), sentences.get(lastPage)));
        }
        List<TPIGroup> currentTables = tableList.get(lastPage);
        if (currentTables.isEmpty()) return;

        // This order decides which table findCurrentPart tests first and which one
        // findPreviousPart tests last.
        Collections.sort(currentTables, new Comparator<TPIGroup>() {
            @Override
            public int compare(TPIGroup x, TPIGroup y) {
                return new RectComparator().compare(x.getBbox(), y.getBbox());
            }
        });

        TPITable possiblePrevPart = null;
        TPITable possibleCurrPart = null;

        // Page 0 has no earlier page, and the current-page part is only sought once an earlier
        // part exists.
        if (lastPage != 0) {
            possiblePrevPart = findPreviousPart(tableList, sentences, footerLine, lastPage);
        }

        if (possiblePrevPart != null) {
            possibleCurrPart = findCurrentPart(tableList, sentences, headerLine, lastPage);
        }
        // isSimilar is false when either part is null, so this single test also covers a missing
        // part.
        if (isSimilar(possiblePrevPart, possibleCurrPart, false)) {
            // When the header texts match, the current part's row 0 is a repeated header, so
            // copying starts at row 1.
            if (isSimilarHeaders(possiblePrevPart, possibleCurrPart)) {
                for (int k = 1; k < possibleCurrPart.getRows().size(); ++k) {
                    possiblePrevPart.addRow(possibleCurrPart.getRow(k));
                }
            } else {
                for (TPIRow tpiRow : possibleCurrPart.getRows()) {
                    possiblePrevPart.addRow(tpiRow);
                }
            }
            // The rows now live in the earlier table, so the fragment is dropped to avoid
            // reporting it twice.
            currentTables.remove(possibleCurrPart);
        }
    }

    private static List<TPIGroup> joinTablesFromOnePage(List<TPIGroup> tables, List<TPIGroup> sentences) {
        if (tables.isEmpty()) {
            return new ArrayList<>();
        }

        List<TPIGroup> newTables = new ArrayList<>();
        Collections.sort(tables, new Comparator<TPIGroup>() {
            @Override
            public int compare(TPIGroup o1, TPIGroup o2) {
                return -Double.compare(o1.getBbox().topY, o2.getBbox().topY);
            }
        });
        // Tables are sorted by descending topY. Each later table is merged into the most recently
        // kept table or starts a new one, so a chain of fragments A, B, C can all fold into A.
        newTables.add(tables.get(0));

        for (int i = 1; i < tables.size(); ++i) {
            TPITable currentTable = (TPITable) tables.get(i);
            TPITable lastTable = (TPITable) newTables.get(newTables.size() - 1);

            if (isSimilar(lastTable, currentTable, true) && isSubsequent(lastTable, currentTable, sentences)) {
                for (TPIRow tpiRow : currentTable.getRows()) {
                    lastTable.addRow(tpiRow);
                }

            } else {
                newTables.add(currentTable);
            }
        }
        return newTables;
    }

    private static boolean isSubsequent(TPITable lastTable, TPITable currentTable, List<TPIGroup> sentences) {
        for (TPIGroup group : sentences) {
            // A sentence group whose vertical span overlaps the open interval between
            // currentTable's topY and lastTable's bottomY sits between the tables, so they are not
            // treated as consecutive.
            if (group.getBbox().bottomY > currentTable.getBbox().topY && lastTable.getBbox().bottomY > group.getBbox().topY) {
                return false;
            }
        }
        return true;
    }

    private static TPITable findCurrentPart(List<List<TPIGroup>> tables, List<List<TPIGroup>> groupList,
                                            double headerLine, int i) {
        TPITable currPart = null;
        List<TPIGroup> currentPageTables = tables.get(i);
        // currPart is non-null only when the loop breaks, so the result is the first table, in
        // sorted order, that ends below headerLine, is the first object on the page, and starts
        // within TOO_FAR_FROM_HEADER_DISTANCE of headerLine; otherwise it is null.
        for (TPIGroup currentPageTable : currentPageTables) {
            if (currentPageTable.getBbox().bottomY <= headerLine) {
                currPart = (TPITable) currentPageTable;
                if (!StructureUtil.isTableFirstObjectOnThePage(currPart, groupList.get(i), headerLine)
                        ||
                        (headerLine - currPart.getBbox().topY >= TOO_FAR_FROM_HEADER_DISTANCE)) {
                    currPart = null;
                } else {
                    break;
                }
            } else {
                currPart = null;
            }
        }
        return currPart;
    }

    private static TPITable findPreviousPart(List<List<TPIGroup>> tables, List<List<TPIGroup>> sentences,
                                             double footerLine, int currentPage) {
        int pageWithPreviousTable;
        // The empty-bodied loop walks back past pages without tables and stops at -1 when every
        // earlier page is empty.
        for (pageWithPreviousTable = currentPage - 1; pageWithPreviousTable >= 0
                && tables.get(pageWithPreviousTable).isEmpty(); --pageWithPreviousTable) {
        }
        TPITable prevPart = null;
        if (pageWithPreviousTable >= 0) {
            List<TPIGroup> previousPageTables = tables.get(pageWithPreviousTable);

            // Scans from the end of the list, so the last table that starts above footerLine, is
            // the page's last object, and ends within TOO_FAR_FROM_FOOTER_DISTANCE of footerLine
            // is chosen.
            for (int j = previousPageTables.size() - 1; j >= 0; --j) {
                if (previousPageTables.get(j).getBbox().topY >= footerLine) {
                    prevPart = (TPITable) previousPageTables.get(j);
                    if (!StructureUtil.isTableLastObjectOnThePage(prevPart, sentences.get(pageWithPreviousTable), footerLine)
                            ||
                            (prevPart.getBbox().bottomY - footerLine >= TOO_FAR_FROM_FOOTER_DISTANCE)
                            ) {
                        prevPart = null;
                    } else {
                        break;
                    }
                }
            }
        }
        return prevPart;
    }

    private static boolean isSimilar(TPITable prevTable, TPITable currTable, boolean fromOnePage) {
        if ((prevTable == null) || (currTable == null)) return false;

        // Both tables need at least one row. A different first-row cell count rules out similarity
        // at once.
        final boolean headerSizesAreSame = prevTable.getRow(0).getCells().size() == currTable.getRow(0).getCells().size();
        if (!headerSizesAreSame) return false;

        final List<TableColumn> prevColumns = getColumns(prevTable);
        final List<TableColumn> currColumns = getColumns(currTable);

        if (!isSimilarHeaders(prevTable, currTable)) {
            // When the header texts differ and the widths are comparable (e.g. 400/450 ≈ 0.89), at
            // least half the columns must match in width; with 5 columns, 3 are needed, since 2 <
            // 2.5.
            if (ArithmeticUtil.isBetween(0.8, prevTable.getBbox().getWidth() / currTable.getBbox().getWidth(), 1.25)) {
                int similarColumns = 0;
                for (int i = 0; i < prevColumns.size(); ++i) {
                    if (isSimilar(prevColumns.get(i), currColumns.get(i), fromOnePage)) {
                        ++similarColumns;
                    }
                }
                if (similarColumns < 0.5 * prevColumns.size()) return false;
            }
        }

        return true;
    }

    private static boolean isSimilar(TableColumn prevColumn, TableColumn currColumn, boolean fromOnePage) {
        if (!fromOnePage) {
            final double prevCellWidth = prevColumn.getBbox().getWidth();
            final double currCellWidth = currColumn.getBbox().getWidth();
            final double MAX_WIDTH_THRESHOLD_FOR_SIMILAR_COLUMNS = 0.7;
            // Widths match when the smaller exceeds 70% of the larger: 100 and 80 pass (70 < 80),
            // while 100 and 60 fail.
            if (Math.max(prevCellWidth, currCellWidth) * MAX_WIDTH_THRESHOLD_FOR_SIMILAR_COLUMNS < Math.min(prevCellWidth, currCellWidth)) {
                return true;
            } else {
                return false;
            }
        } else {
            // Within one page, a column also has to keep its font style across the join, checked
            // before the width test.
            if (isFontStylesDifferent(prevColumn, currColumn)) return false;
            return isSimilar(prevColumn, currColumn, false);
        }
    }

    private static boolean isFontStylesDifferent(TableColumn prevColumn, TableColumn currColumn) {
        if ((prevColumn.isEmpty()) || (currColumn.isEmpty())) {
            return false;
        }
        TPIGroup lastCell = prevColumn.content.get(prevColumn.content.size() - 1);
        TPIGroup firstCell = currColumn.content.get(0);

        // The style is coded as bold*2 + italic (0 to 3) from the cell's first piece; a cell with
        // no pieces counts as 0, the same as plain text.
        final int lastStyle = lastCell.getPieceInfoList().isEmpty() ? 0
                : (lastCell.getPieceInfoList().get(0).isBold() ? 1 : 0) * 2 + (lastCell.getPieceInfoList().get(0).isItalic() ? 1 : 0);
        final int firstStyle = firstCell.getPieceInfoList().isEmpty() ? 0
                : (firstCell.getPieceInfoList().get(0).isBold() ? 1 : 0) * 2 + (firstCell.getPieceInfoList().get(0).isItalic() ? 1 : 0);

        return (lastStyle != firstStyle);
    }

    private static boolean isSimilarHeaders(TPITable firstTable, TPITable lastTable) {
        TPIRow firstHeaders = firstTable.getHeaders();
        TPIRow lastHeaders = lastTable.getHeaders();
        if (firstHeaders.getCells().size() != lastHeaders.getCells().size()) {
            return false;
        }
        for (int i = 0; i < firstHeaders.getCells().size(); ++i) {
            // Header cells are compared pairwise by their toString text, so any difference in
            // wording or order makes the headers unequal.
            if (!firstHeaders.getCells().get(i).toString()
                    .equals(lastHeaders.getCells().get(i).toString())) {
                return false;
            }
        }
        return true;
    }

    private static List<TableColumn> getColumns(TPITable table) {
        List<TableColumn> columnList = new ArrayList<>();
        // Each column collects the cell at its index from every row, and its bbox grows to the
        // union of those cells.
        for (int columnIdx = 0; columnIdx < table.getNumberOfColumns(); ++columnIdx) {
            TableColumn column = new TableColumn();
            columnList.add(column);
            for (int rowIdx = 0; rowIdx < table.getNumberOfRows(); ++rowIdx) {
                column.add(table.getCell(rowIdx, columnIdx));
            }
        }
        return columnList;
    }

    /**
     * Wraps one table column as a TPIGroup so it can be measured like any other group. Font size,
     * space width and page come from the first cell, or 0 when the column is empty.
     */
    private static class TableColumn implements TPIGroup {
        List<TPIGroup> content = new ArrayList<>();
        Rectangle bbox = new Rectangle();

        TableColumn() {
        }

        public boolean isEmpty() {
            return content.isEmpty();
        }

        @Override
        public Rectangle getBbox() {
            return bbox;
        }

        @Override
        public double getFontSize() {
            return content.isEmpty() ? 0 : content.get(0).getFontSize();
        }

        @Override
        public List<PieceInfo> getPieceInfoList() {
            List<PieceInfo> tpiList = new ArrayList<>();
            for (TPIGroup x : content) {
                tpiList.addAll(x.getPieceInfoList());
            }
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
            return content.isEmpty() ? 0 : content.get(0).getSimpleSpaceWidth();
        }

        @Override
        public int getPage() {
            return content.isEmpty() ? 0 : content.get(0).getPage();
        }

        void add(TPIGroup group) {
            content.add(group);
            // The first cell's rectangle is copied rather than shared, so the later unions never
            // change that cell's own bbox.
            if (bbox.isEmpty()) {
                bbox = new Rectangle(group.getBbox());
            } else {
                bbox = Rectangle.union(bbox, group.getBbox());
            }
        }

        TPIGroup get(int i) {
            return content.get(i);
        }
    }
}
