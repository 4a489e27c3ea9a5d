package com.talsarix.pdf2data.result;

import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ResultTable} represents {@link ResultElement}
 * containing the {@link List} of {@link List} of {@link ResultCell}
 * provides the representation of the table
 */
public class ResultTable extends ResultElement {
    /**
     * Row-major list of cells. Because of spans, rows may hold different numbers of cells.
     */
    private List<List<ResultCell>> content = new ArrayList<>();

    private Map<Integer, Rectangle> bboxes;

    /**
     * Provides constructor without parameters
     */
    public ResultTable(){
        // An empty table has no bounding box and page 0.
        super(null, 0);
        bboxes = new HashMap<>();
    }

    ResultTable(TPITable table, int page){
        super(table.getBbox(), page);
        for (TPIRow row : table.getRows()){
            List<ResultCell> list = new ArrayList<>();
            for (TPITableCell x: row.getCells()){
                ResultCell resultCell = new ResultCell(x, page);
                list.add(resultCell);
            }
            content.add(list);
        }
        // The map is shared with the TPITable, not copied.
        this.bboxes = table.getBboxes();
    }

    /**
     * Gives the number of {@link List} of {@link ResultCell} in the {@link #content},
     * if example it will be represents the number of rows
     * @return the number of {@link List} of {@link ResultCell} in the {@link #content}
     */
    public int getNumberOfRows(){
        return content.size();
    }

    /**
     * Gives the number of {@link ResultCell} in the <code>columns</code> of {@link #content}
     * @return the number of {@link ResultCell} in the <code>columns</code> of {@link #content}
     */
    public int getNumberOfColumns(){
        // Counted from the first row only, so other rows may be shorter or longer because of
        // spans.
        return content.isEmpty() ? 0 : content.get(0).size();
    }

	/**
	 * Provides obtaining of the {@link ResultCell} by the row index and the column index
	 * The first argument is an index of rows
	 * The second argument is an index of columns
	 * @param row the index of row
	 * @param column the index of column
	 * @return {@link ResultCell} from table
	 */
	public ResultCell getCell(int row, int column){
		// Indices are one-based, so getCell(1, 1) is the top-left cell. Values past the end give
		// null. Values below 1 reach List.get with a negative index and throw
		// IndexOutOfBoundsException.
		if (content.size() < row) return null;
		if (content.get(row - 1).size() < column) return null;
	    return content.get(row - 1).get(column - 1);
    }

	/**
	 * Gives {@link #bboxes}
	 * @return {@link #bboxes}
	 */
	public Map<Integer, Rectangle> getBboxes() {
		return bboxes;
	}

	/**
     * Provides a representation of the element
     * @return a representation of the element in textual form
     */
    @Override
    public String toString(){
    	// MessageFormat groups digits, so 1234 rows prints as "1,234" in an English locale.
    	return MessageFormat.format("Table: {0} rows, {1} columns", getNumberOfRows(), getNumberOfColumns());
    }
}
