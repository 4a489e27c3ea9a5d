/*
 * Holds row and column bounds for selecting part of a table, renders them as readable text and as
 * selectCell, selectRow and selectColumn parameters, and crops tables to them. Numbers count from
 * 1, negative values count back from the end, and 0 means the first row or column as a start and
 * the last as an end. A column can instead be picked by matching header text in the first row,
 * literally or as a regular expression according to format. Instances come from the Builder or the
 * no-argument constructor; the fields carry Jackson XML annotations.
 */
package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.selector.FilteringContext;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;
import com.talsarix.pdf2data.util.REMatcher;
import com.talsarix.pdf2data.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AbstractTableSelector extends TextSelector {

    public static final String SIMPLE_COLUMNS = "simple";
    public static final String REGEXP_COLUMNS = "regexp";

    /**
     * Bounds are one-based, negative values count from the end, and 0 means unset; e.g. firstRow
     * -2 on a five-row table is the fourth row.
     */
    @JacksonXmlProperty
    protected int firstRow;
    @JacksonXmlProperty
    protected int lastRow;
    @JacksonXmlProperty
    protected int firstColumn;
    @JacksonXmlProperty
    protected int lastColumn;

    /**
     * The empty string means no named column; isNamed tests exactly that, so the setters and
     * builder turn null into the empty string.
     */
    @JacksonXmlProperty
    protected String namedColumn;
    /**
     * Either SIMPLE_COLUMNS or REGEXP_COLUMNS; the no-argument constructor leaves it empty, and
     * with any other value no header ever matches.
     */
    @JacksonXmlProperty
    protected String format;

    public AbstractTableSelector() {
        namedColumn = "";
        format = "";
    }

    /**
     * Copies the builder values as they are; the builder defaults give SIMPLE_COLUMNS, all bounds
     * 0 and no named column.
     */
    protected AbstractTableSelector(Builder builder) {
        firstRow = builder.firstRow;
        firstColumn = builder.firstColumn;
        lastRow = builder.lastRow;
        lastColumn = builder.lastColumn;
        namedColumn = builder.namedColumn;
        format = builder.format;
    }

    public String getNamedColumn() {
        return namedColumn;
    }

    protected void setNamedColumn(String s) {
        // Null becomes the empty string so that isNamed can call isEmpty on it.
        namedColumn = s == null ? "" : s;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getFirstColumn() {
        return firstColumn;
    }

    public int getLastColumn() {
        return lastColumn;
    }

    /**
     * Returns a fresh array on each call; JsonIgnore keeps it out of the serialized form.
     */
    @JsonIgnore
    public String[] getOptions() {
        return new String[]{
                SIMPLE_COLUMNS,
                REGEXP_COLUMNS
        };
    }

    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList, FilteringContext filteringContext) {
        return null;
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) {
    }

    @Override
    public String getHumanReadableName() {
        return null;
    }

    @Override
    public String getHumanReadableValue() {
        List<String> params = new ArrayList<>();
        // A named column takes precedence over numeric ones, and no column text is written when
        // firstColumn is 0 and no name is set.
        if (firstColumn != 0 || isNamed()) {
            if (isNamed()) {
                params.add(MessageFormat.format("Named column: {0}", namedColumn));
            } else if (firstColumn == lastColumn) {
                params.add(MessageFormat.format("Column: {0}", firstColumn));
            } else {
                params.add(MessageFormat.format("First column: {0}", firstColumn));
                if (lastColumn != 0) {
                    // The last-column part is appended to the entry just added, so the column
                    // bounds stay on one line of the result.
                    params.set(params.size() - 1, params.get(params.size() - 1) + MessageFormat.format(", last column: {0}", lastColumn));
                }
            }
        }
        // Rows follow the same pattern as columns; with firstRow 0 no row line appears even if
        // lastRow is set.
        if (firstRow != 0) {
            if (firstRow == lastRow) {
                params.add(MessageFormat.format("Row: {0}", firstRow));
            } else {
                params.add(MessageFormat.format("First row: {0}", firstRow));
                if (lastRow != 0) {
                    params.set(params.size() - 1, params.get(params.size() - 1) + MessageFormat.format(", last row: {0}", lastRow));
                }
            }
        }
        return StringUtil.join("\n", params);
    }

    @Override
    public String getAnnotationString() {
        return null;
    }

    @JsonIgnore
    public boolean isNamed() {
        return !namedColumn.isEmpty();
    }

    public String getFormat() {
        return format;
    }

    /**
     * Crops each table to the configured rows and columns and returns the non-empty crops, in
     * input order and without duplicates. Every element must be a TPITable or the cast fails. A
     * table whose indices fall outside its size, or whose named header is not found, is skipped
     * through TableIndexesException without stopping the loop.
     */
    protected List<TPIGroup> selectNecessary(List<TPIGroup> filterTables) {
        List<TPIGroup> results = new ArrayList<>();
        for (TPIGroup t : filterTables) {
            TPITable table = (TPITable) t;
            try {
                int topRow = getAbsoluteRow(firstRow, table);
                int bottomRow;
                // lastRow 0 means through the last row, index getNumberOfRows() - 1; e.g. firstRow
                // 2 and lastRow 0 on four rows give indices 1 to 3.
                if (lastRow == 0) {
                    bottomRow = table.getNumberOfRows() - 1;
                } else {
                    bottomRow = getAbsoluteRow(lastRow, table);
                }
                int leftColumn;
                int rightColumn;
                if (!isNamed()) {
                    leftColumn = getAbsoluteColumn(firstColumn, table);
                    if (lastColumn == 0) {
                        rightColumn = table.getNumberOfColumns() - 1;
                    } else {
                        rightColumn = getAbsoluteColumn(lastColumn, table);
                    }
                } else {
                    // A named column always selects exactly one column, so the numeric column
                    // bounds are ignored.
                    leftColumn = rightColumn = getAbsoluteColumn(namedColumn, table);
                }
                // Inverted ranges yield no crop; e.g. firstRow -1 with lastRow 1 on three rows
                // gives top 2 and bottom 0.
                if (topRow <= bottomRow && leftColumn <= rightColumn) {
                    TPITable cropTable = table.crop(topRow, bottomRow, leftColumn, rightColumn);
                    if (!cropTable.isEmpty()) {
                        results.add(cropTable);
                    }
                }
            } catch (TableIndexesException ignored) {
            }
        }
        // remove duplicated selections, keeping the order
        List<TPIGroup> list = new ArrayList<>();
        // Membership relies on TPIGroup's equals and hashCode.
        Set<TPIGroup> uniqueValues = new HashSet<>();
        for (TPIGroup result : results) {
            if (!uniqueValues.contains(result)) {
                uniqueValues.add(result);
                list.add(result);
            }
        }
        return list;
    }

    /**
     * Appends the bounds to params in the selection parameter syntax. A single cell becomes
     * selectCell=row;column, or selectCell=row;"name" with a named column; otherwise row and
     * column parts are written separately. The number,# pattern prints plain digits, so 1200 is
     * written without a grouping separator.
     */
    protected void rowsAndColumnsToParams(List<String> params) {
        // Example: firstRow 3, lastRow 3, firstColumn 2, lastColumn 2 and no name give
        // selectCell=3;2; a firstColumn of 0 never makes a numeric cell.
        boolean numericCell = firstRow != 0 && firstColumn != 0 && firstRow == lastRow && firstColumn == lastColumn && !isNamed();
        boolean stringCell = firstRow != 0 && firstRow == lastRow && isNamed();
        if (numericCell) {
            params.add(MessageFormat.format("selectCell={0,number,#};{1,number,#}", firstRow, firstColumn));
        } else if (stringCell) {
            params.add(MessageFormat.format("selectCell={0,number,#};\"{1}\"", firstRow, namedColumn));
        } else {
            if (firstRow != 0) {
                // A lastRow of 0 means "through the last row" and is written as -1.
                if (firstRow == lastRow) {
                    params.add(MessageFormat.format("selectRow={0,number,#}", firstRow));
                } else {
                    params.add(MessageFormat.format("selectRow={0,number,#}:{1,number,#}", firstRow, lastRow == 0 ? -1 : lastRow));
                }
            }
            if (isNamed()) {
                params.add(MessageFormat.format("selectColumn=\"{0}\"", namedColumn));
            } else if (firstColumn != 0) {
                if (firstColumn == lastColumn) {
                    params.add(MessageFormat.format("selectColumn={0,number,#}", firstColumn));
                } else {
                    params.add(MessageFormat.format("selectColumn={0,number,#}:{1,number,#}", firstColumn, lastColumn == 0 ? -1 : lastColumn));
                }
            }
        }
    }

    private void trimRow(TPITable table, int firstIdx, int lastIdx) {
        for (TPIRow row : table.getRows()) {
            List<TPITableCell> cells = row.getCells();
            for (int j = 0; j < cells.size(); j++) {
                if (firstIdx <= j && j < lastIdx) {
                    cells.get(j).limitColspan(lastIdx - j);
                }
            }
        }
        for (TPIRow row : table.getRows()) {
            while (lastIdx < row.getCells().size()) {
                row.getCells().remove(lastIdx);
            }
            for (int i = 0; i < firstIdx; i++) {
                row.getCells().remove(0);
            }
            row.updateBbox();
        }
        table.updateBbox();
    }

    /*
     * Returns true if the cell contains the header, not depending on whether the cell has multiple rows or
     * spans multiple cells. Return false otherwise
     */

    private boolean checkHeader(String header, String cell) {
        if ((header == null && cell == null) || (header == null && cell.isEmpty())) {
            return true;
        }
        if (header == null || cell == null) {
            return false;
        }
        cell = cell.replace("\n", " ");
        switch (format) {
            case SIMPLE_COLUMNS:
                if (!cell.equals(header) && !header.equals("")) {
                    return false;
                }
                break;
            case REGEXP_COLUMNS:
                if (!cell.matches(header) && !header.equals("")) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Finds the index of the column whose header in the first row matches the given name
     *
     * @param namedColumn header text or pattern of the column
     */
    private int getAbsoluteColumn(String namedColumn, TPITable table) throws TableIndexesException {
        // The matcher is consulted only in the REGEXP_COLUMNS case; for SIMPLE_COLUMNS the header
        // is compared with equals instead.
        REMatcher reMatcher = new REMatcher();
        if (format.equals(SIMPLE_COLUMNS)) {
            reMatcher.setPattern(StringUtil.screen(namedColumn));
        } else {
            reMatcher.setPattern(namedColumn);
        }

        // Only the first row is searched, and when several headers match, the leftmost wins,
        // giving a zero-based index.
        List<TPITableCell> cells = table.getRows().get(0).getCells();  // the column headers are written in the first row

        for (int i = 0; i < cells.size(); i++) {
            TPITableCell cell = cells.get(i);

            // Non-breaking spaces and newlines become plain spaces, so a header wrapped as Unit,
            // newline, price matches the name Unit price.
            String cellHeader = cell.toString().replaceAll("[\\u00a0\\n]", " ");

            // Any format other than the two options matches nothing, and the loop ends in
            // TableIndexesException.
            switch (getFormat()) {
                case AbstractTableSelector.SIMPLE_COLUMNS:
                    if (cellHeader.equals(namedColumn)) {
                        return i;
                    }
                    break;
                case AbstractTableSelector.REGEXP_COLUMNS:
                    reMatcher.setStringForMatch(cellHeader);
                    // The first match found must cover the whole header, so the pattern Total
                    // matches the header Total but not Total due.
                    if (reMatcher.find() && reMatcher.group().equals(cellHeader)) {
                        return i;
                    }
                    break;
            }
        }
        throw new TableIndexesException();
    }

    /**
     * Counts the absolute row number from the relative one
     *
     * @param relativeRow position of the row, starting from 1
     */
    private int getAbsoluteRow(int relativeRow, TPITable table) throws TableIndexesException {
        // 0 maps to index 0, 1 to n map to 0 to n-1, and -1 to -n map to n-1 to 0; on five rows 2
        // gives 1, -1 gives 4, and 6 or -6 throw.
        int absoluteRow;
        if (relativeRow == 0) {
            absoluteRow = 0;
        } else {
            if (relativeRow > 0 && relativeRow <= table.getNumberOfRows()) {
                absoluteRow = relativeRow - 1;
            } else {
                if (relativeRow < 0 && -relativeRow <= table.getNumberOfRows()) {
                    absoluteRow = table.getNumberOfRows() + relativeRow;
                } else {
                    throw new TableIndexesException();
                }
            }
        }
        return absoluteRow;
    }

    /**
     * Counts the absolute column number from the relative one
     *
     * @param relativeColumn position of the column, starting from 1
     */
    private int getAbsoluteColumn(int relativeColumn, TPITable table) throws TableIndexesException {
        // Same mapping as for rows, bounded by the column count; e.g. -2 on four columns gives
        // index 2.
        int absoluteColumn;
        if (relativeColumn == 0) {
            absoluteColumn = 0;
        } else {
            if (relativeColumn > 0 && relativeColumn <= table.getNumberOfColumns()) {
                absoluteColumn = relativeColumn - 1;
            } else {
                if (relativeColumn < 0 && -relativeColumn <= table.getNumberOfColumns()) {
                    absoluteColumn = table.getNumberOfColumns() + relativeColumn;
                } else {
                    throw new TableIndexesException();
                }
            }
        }
        return absoluteColumn;
    }

    /**
     * Private and checked, it carries out-of-range or unmatched indices from the lookup methods to
     * selectNecessary, which drops that table.
     */
    private class TableIndexesException extends Exception {
    }

    /**
     * Fluent builder whose defaults select the whole table with literal header matching; format is
     * a public field, while the bounds are package-private and set through the methods.
     */
    public static class Builder {
        public String format = SIMPLE_COLUMNS;
        int firstRow = 0;
        int lastRow = 0;
        int firstColumn = 0;
        int lastColumn = 0;
        String namedColumn = "";

        public Builder() {
        }

        public Builder firstRow(int fr) {
            this.firstRow = fr;
            return this;
        }

        public Builder lastRow(int lr) {
            this.lastRow = lr;
            return this;
        }

        public Builder firstColumn(int fc) {
            this.firstColumn = fc;
            return this;
        }

        public Builder lastColumn(int lc) {
            this.lastColumn = lc;
            return this;
        }

        public Builder namedColumn(String nc) {
            // Null becomes the empty string, so isNamed is false for it.
            this.namedColumn = nc == null ? "" : nc;
            return this;
        }

        public Builder format(String f) {
            this.format = f;
            return this;
        }
    }
}
