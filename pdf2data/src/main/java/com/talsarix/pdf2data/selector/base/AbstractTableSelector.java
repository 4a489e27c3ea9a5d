/*
 * Selects parts of tables by row and column positions or by a column header, and describes the
 * selection as text. Positions are 1-based, negative values count back from the end, and 0 means
 * unset. getAbsoluteRow and getAbsoluteColumn turn positions into 0-based indexes, and
 * selectNecessary uses those indexes to crop each table. A non-empty namedColumn replaces the
 * column positions and is compared to header text either literally or as a regular expression,
 * depending on format. checkForHeaders finds a run of header strings in a table's header row and,
 * through trimRow, cuts every row down to the matched columns in place.
 */
package com.talsarix.pdf2data.selector.base;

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

    /**
     * namedColumn and format start as empty strings rather than null, because isNamed calls
     * isEmpty on namedColumn and a switch on a null String throws.
     */
    public AbstractTableSelector() {
        namedColumn = "";

        this.format = "";
    }

    /**
     * Builder defaults are SIMPLE_COLUMNS, an empty namedColumn and all positions 0, so an
     * unconfigured builder selects the whole table.
     */
    protected AbstractTableSelector(Builder builder) {
        this.firstRow = builder.firstRow;
        this.firstColumn = builder.firstColumn;
        this.lastRow = builder.lastRow;
        this.lastColumn = builder.lastColumn;
        this.namedColumn = builder.namedColumn;
        this.format = builder.format;
    }

    public static final String SIMPLE_COLUMNS = "simple";
    public static final String REGEXP_COLUMNS = "regexp";

    /**
     * Row positions: 1 is the first row, -1 the last, and 0 means unset; a lastRow of 0 runs to
     * the last row. Columns follow the same rules and are ignored once namedColumn is non-empty.
     */
    @JacksonXmlProperty
    protected int firstRow;
    @JacksonXmlProperty
    protected int lastRow;
    @JacksonXmlProperty
    protected int firstColumn;
    @JacksonXmlProperty
    protected int lastColumn;
    @JacksonXmlProperty
    protected String namedColumn;
    @JacksonXmlProperty
    protected String format;

    public String getNamedColumn() {
        return namedColumn;
    }

    /**
     * Null is stored as an empty string so that isNamed can call isEmpty on it.
     */
    protected void setNamedColumn(String namedColumn) {
        this.namedColumn = namedColumn == null ? "" : namedColumn;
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

    @JsonIgnore
    public String[] getOptions() {
        return new String[]{ SIMPLE_COLUMNS, REGEXP_COLUMNS };
    }

    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList) {
        return null;
    }
    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) { return; }

    @Override
    public String getHumanReadableName() {
        return null;
    }

    /**
     * Builds a column line and a row line, leaving out a part whose first position is 0, with a
     * named column taking precedence over numeric ones. For example, firstColumn 2 with lastColumn
     * 4 gives "First column: 2, last column: 4", while lastColumn 0 gives only "First column: 2".
     */
    @Override
    public String getHumanReadableValue() {
        List<String> params = new ArrayList<>();

        if(firstColumn != 0 || isNamed()) {
            if(isNamed())
                params.add(MessageFormat.format("Named column: {0}", namedColumn));
            else {
                if (firstColumn == lastColumn) {
                    params.add(MessageFormat.format("Column: {0}", firstColumn));
                } else {
                    params.add(MessageFormat.format("First column: {0}", firstColumn));
                    if (lastColumn != 0)
                        params.set(
                                params.size() - 1,
                                params.get(params.size() - 1) +
                                        MessageFormat.format(", last column: {0}", lastColumn)
                        );
                }
            }
        }

        if(firstRow != 0) {
            if(firstRow == lastRow) {
                params.add(MessageFormat.format("Row: {0}", firstRow));
            } else {
                params.add(MessageFormat.format("First row: {0}", firstRow));
                if(lastRow != 0)
                    params.set(
                            params.size() - 1,
                            params.get(params.size() - 1) +
                                    MessageFormat.format(", last row: {0}", lastRow)
                    );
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
     * Empty strings in headers act as wildcards, and a null entry matches an empty cell. Empty
     * cells that are not independent are walked past without using up a header string. If the
     * match starts no later than the first independent cell and ends at the last column, the table
     * is left untouched.
     */
    protected boolean checkForHeaders(List<String> headers, TPITable table) {
        if (table == null || table.getRows().isEmpty() || headers.isEmpty() || headers.size() > table.getNumberOfColumns())
            return false;

        boolean flag = false;
                // Counts the cells that can take a header string: non-empty cells, plus empty
                // independent cells kept as null placeholders.
                List<TPITableCell> noEmptyTableHeaders = new ArrayList<>();
        for(TPITableCell cell : table.getHeaders().getCells())
        {
            if(!cell.isEmpty())
                noEmptyTableHeaders.add(cell);
            else if(cell.isIndependent()) {
                        noEmptyTableHeaders.add(null);
                    }
                }

        if (headers.size() > noEmptyTableHeaders.size())
            return false;

                int headerStart = 0;
                int tableHeaderStart = 0;

        // headerStart stops at the first header string that is not an empty wildcard, and
        // tableHeaderStart at the first independent header cell.
        for (; headerStart < headers.size() && headers.get(headerStart) != null && headers.get(headerStart).equals(""); headerStart++);
        List<TPITableCell> headerCells = table.getHeaders().getCells();
        for (; tableHeaderStart < headerCells.size() && !headerCells.get(tableHeaderStart).isIndependent() ; tableHeaderStart++);

        // Here every header string is a wildcard, so the code takes as many non-empty cells as
        // there are strings, starting at tableHeaderStart. For example, two wildcards over
        // independent cells A, B and C keep columns 0 and 1.
        if (headerStart == headers.size()) {
            int notEmptyCells = 0;
            int endIdx = tableHeaderStart;
            while (endIdx < headerCells.size() && notEmptyCells < headers.size()) {
                if (!headerCells.get(endIdx).isEmpty())
                    notEmptyCells++;
                endIdx++;
            }
            if (notEmptyCells == headers.size()) {
                trimRow(table, tableHeaderStart, endIdx);
                return true;
            }
            return false;
        }

        int tableIdx = tableHeaderStart - 1;

        while (tableIdx < headerCells.size()) {
                    tableIdx++;
            if (headerStart < headers.size()) {
                        String firstHeader = headers.get(headerStart);
                        // Scans for an independent cell matching the first non-wildcard string. A
                        // failed verification resets flag, so the next pass resumes the scan one
                        // column further on.
                        while (tableIdx < headerCells.size() && !flag) {
                    if (!headerCells.get(tableIdx).isIndependent()) {
                        tableIdx++;
                        continue;
                        }
                    String cell = headerCells.get(tableIdx) == null ? null : headerCells.get(tableIdx).toString().trim().replaceAll("\\u00a0", " ");
                    flag = checkHeader(firstHeader, cell);
                        if(!flag)
                            tableIdx++;
                    }
                    }

                    int j = 0;
                    int k = 0;
            // The leading wildcards take headerStart columns before the found cell, so there must
            // be room for them.
            if((tableIdx - headerStart) < 0)
            continue;
                    // j counts header strings used and k counts columns walked, so empty dependent
                    // cells advance only k; the loop stops at the first mismatch.
                    while (j < headers.size() && flag && (tableIdx - headerStart + k) < headerCells.size()) {
                        TPITableCell currentCell = headerCells.get(tableIdx - headerStart + k);
                        if (!currentCell.isEmpty() || currentCell.isIndependent()) {
                String cellString = currentCell.toString().trim().replaceAll("\\u00a0", " ");
                        flag = checkHeader(headers.get(j), cellString);
                            j++;
                        }
                        k++;
                    }
            // Before trimming, k is extended over the dependent cells that follow, so a spanned
            // last header keeps its width. For example, headers "" and "Price" over Name, Price
            // and Qty find Price at 1, start at column 0 with k = 2, and trimRow keeps columns 0
            // and 1.
            if (flag && j == headers.size()) {
                        if (((tableIdx - tableHeaderStart - headerStart) > 0) || (tableIdx - headerStart + k) < headerCells.size()) {
                while ((tableIdx - headerStart + k) < table.getNumberOfColumns() && !headerCells.get(tableIdx - headerStart + k).isIndependent())
                            k++;
                trimRow(table, tableIdx - headerStart, tableIdx - headerStart + k);
                        }
                        return true;
                    }
                }
                return false;
            }

    /**
     * Every element must be a TPITable or the cast throws ClassCastException. A table is skipped
     * when a position is outside it, the named column is missing, or the range is inverted; on a
     * table of five rows, firstRow -1 with lastRow 1 gives top 4 and bottom 0. Empty crops are
     * dropped.
     */
    protected List<TPIGroup> selectNecessary(List<TPIGroup> filterTables) {
        List<TPIGroup> results = new ArrayList<>();

        for (TPIGroup t : filterTables) {
            TPITable table = (TPITable)t;
            try {
                int topRow = getAbsoluteRow(firstRow, table);
                int bottomRow;
                if (lastRow == 0)
                    bottomRow = table.getNumberOfRows() - 1;
                else
                    bottomRow = getAbsoluteRow(lastRow, table);

                int leftColumn;
                int rightColumn;
                if (!isNamed()) {
                    leftColumn = getAbsoluteColumn(firstColumn, table);
                    if (lastColumn == 0)
                        rightColumn = table.getNumberOfColumns() - 1;
                    else
                        rightColumn = getAbsoluteColumn(lastColumn, table);
                } else
                        leftColumn = rightColumn = getAbsoluteColumn(namedColumn, table);

                if (topRow > bottomRow || leftColumn > rightColumn)
                    continue;
                TPITable cropTable = table.crop(topRow, bottomRow, leftColumn, rightColumn);
                if (!cropTable.isEmpty()) {
                    results.add(cropTable);
                }
            } catch (TableIndexesException e) {
                continue;
            }
        }

        // Removes duplicates by the groups' equals and hashCode, keeping first occurrences in
        // input order.
        List<TPIGroup> list = new ArrayList<>();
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
     * A single row meeting a single numeric or named column becomes one selectCell entry, such as
     * selectCell=3;"Total"; otherwise separate selectRow and selectColumn entries are written. An
     * unset last position is written as -1, as in selectRow=2:-1. The number,# pattern prints
     * plain digits with no grouping separator.
     */
    protected void rowsAndColumnsToParams(List<String> params) {
        boolean numericCell = firstRow != 0 && firstColumn != 0 && firstRow == lastRow && firstColumn == lastColumn && !isNamed();
        boolean stringCell =  firstRow != 0 && firstRow == lastRow && isNamed();

        if (numericCell) {
            params.add(MessageFormat.format("selectCell={0,number,#};{1,number,#}", firstRow, firstColumn));
        } else if(stringCell) {
            params.add(MessageFormat.format("selectCell={0,number,#};\"{1}\"", firstRow, namedColumn));
        } else {
            if(firstRow != 0) {
                if (firstRow == lastRow)
                    params.add(MessageFormat.format("selectRow={0,number,#}", firstRow));
                else
                    params.add(MessageFormat.format("selectRow={0,number,#}:{1,number,#}", firstRow, lastRow == 0 ? -1 : lastRow));
            }
            if(isNamed())
                params.add(MessageFormat.format("selectColumn=\"{0}\"", namedColumn));
            else if(firstColumn != 0) {
                if (firstColumn == lastColumn)
                    params.add(MessageFormat.format("selectColumn={0,number,#}", firstColumn));
                else
                    params.add(MessageFormat.format("selectColumn={0,number,#}:{1,number,#}", firstColumn, lastColumn == 0 ? -1 : lastColumn));
            }

        }
    }

    /**
     * Columns here are positions in each row's cell list, and the kept range is firstIdx inclusive
     * to lastIdx exclusive.
     */
    private void trimRow(TPITable table, int firstIdx, int lastIdx) {

        for(TPIRow row : table.getRows()) {
            List<TPITableCell> cells = row.getCells();
            // Colspans are cut so that no kept cell reaches past lastIdx; a cell at 3 with colspan
            // 4 and lastIdx 5 drops to colspan 2.
            for(int j = 0; j < cells.size(); j++) {
            if (firstIdx <= j && j < lastIdx) {
                        cells.get(j).setColspan(Math.min(cells.get(j).getColSpan(), lastIdx - j));
                    }
                }
        }
        // The tail is removed before the front, because removing front cells first would shift the
        // positions lastIdx refers to.
        for(TPIRow row : table.getRows()) {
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

    /**
     * selectNecessary catches this exception and skips that table.
     */
    private class TableIndexesException extends Exception{ }

    /**
     * A null header matches a null or empty cell, and otherwise both must be non-null. Line breaks
     * in the cell become spaces, and an empty header matches any cell. Simple format needs equal
     * text, while regexp format needs String.matches, which matches against the whole cell.
     */
    private boolean checkHeader(String header, String cell) {
        if (header == null && cell == null || header == null && cell.isEmpty())
            return true;
        else if (header != null && cell != null) {
            cell = cell.replace("\n", " ");
            switch (format) {
                case SIMPLE_COLUMNS:
                    if (!cell.equals(header) && !header.equals(""))
                        return false;
                    break;
                case REGEXP_COLUMNS:
                    if (!cell.matches(header) && !header.equals(""))
                        return false;
                    break;
            }
        }
        else return false;
        return true;
    }

    public static class Builder {
        public String format = SIMPLE_COLUMNS;

        int firstRow = 0;
        int lastRow = 0;
        int firstColumn = 0;
        int lastColumn = 0;
        String namedColumn = "";

        public Builder firstRow(int fr) {
            firstRow = fr;
            return this;
        }

        public Builder lastRow(int lr) {
            lastRow = lr;
            return this;
        }

        public Builder firstColumn(int fc) {
            firstColumn = fc;
            return this;
        }

        public Builder lastColumn(int lc) {
            lastColumn = lc;
            return this;
        }

        public Builder namedColumn(String nc) {
            namedColumn = nc == null ? "" : nc;
            return this;
        }

        public Builder format(String f) {
            format = f;
            return this;
        }
    }


    /**
     * Searches only the first row, replacing non-breaking spaces and line breaks with spaces but
     * not trimming, and returns the first matching index.
     */
    private int getAbsoluteColumn(String namedColumn, TPITable table) throws TableIndexesException {
        REMatcher reMatcher = new REMatcher();
        if (format.equals(SIMPLE_COLUMNS))
            reMatcher.setPattern(StringUtil.screen(namedColumn));
        else
            reMatcher.setPattern(namedColumn);

        List<TPITableCell> cells = table.getRows().get(0).getCells();

        for (int i = 0; i < cells.size(); i++) {
            TPITableCell cell = cells.get(i);
            String cellHeader = cell.toString().replaceAll("[\\u00a0\\n]", " ");
            switch (getFormat()) {
                case SIMPLE_COLUMNS:
                    if (cellHeader.equals(namedColumn))
                        return i;
                    break;
                case REGEXP_COLUMNS:
                    reMatcher.setStringForMatch(cellHeader);
                    // find alone could match part of the text, so the match must equal the whole
                    // cell text.
                    if (reMatcher.find() && reMatcher.group().equals(cellHeader))
                        return i;
                    break;
            }
        }

        throw new TableIndexesException();
    }

    /**
     * With 5 rows, 2 gives 1, -1 gives 4, -5 gives 0 and 0 gives 0, while 6 or -6 throw; columns
     * map the same way.
     */
    private int getAbsoluteRow(int relativeRow, TPITable table) throws TableIndexesException {
        int absoluteRow;
        if (relativeRow == 0)
            absoluteRow = 0;
        else if (relativeRow > 0 && relativeRow <= table.getNumberOfRows())
            absoluteRow = relativeRow - 1;
        else if (relativeRow < 0 && -relativeRow <= table.getNumberOfRows())
            absoluteRow = table.getNumberOfRows() + relativeRow;
        else
            throw new TableIndexesException();

        return absoluteRow;
    }

    private int getAbsoluteColumn(int relativeColumn, TPITable table) throws TableIndexesException {
        int absoluteColumn;
        if (relativeColumn == 0)
            absoluteColumn = 0;
        else if (relativeColumn > 0 && relativeColumn <= table.getNumberOfColumns())
            absoluteColumn = relativeColumn - 1;
        else if (relativeColumn < 0 && -relativeColumn <= table.getNumberOfColumns())
            absoluteColumn = table.getNumberOfColumns() + relativeColumn;
        else
            throw new TableIndexesException();

        return absoluteColumn;
    }
}
