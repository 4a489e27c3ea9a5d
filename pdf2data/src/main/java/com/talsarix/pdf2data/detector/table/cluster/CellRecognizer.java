package com.talsarix.pdf2data.detector.table.cluster;

import com.talsarix.pdf2data.detector.table.cluster.structure.Table;
import com.talsarix.pdf2data.detector.table.cluster.structure.Vertex;
import com.talsarix.pdf2data.detector.table.cluster.structure.VertexGroup;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class forms the table cells by the columns list built by TableRecognizer class 
 */
class CellRecognizer {
    /**
     * Tolerance added to each row's bounds when testing whether a line fits the row, so a line
     * sticking out by less than this still lands in it.
     */
    private static final Double MAGIC_CONSTANT = 0.7;
    /**
     * Public method to form the cells of the table.
     *
     * @param table    initial table object formed from TableRecognizer class
     * @param mainColumn the number of column with word labels to base cells on
     * @return the table object with textual cells
     */
    public TPITable getCells(Table table, int mainColumn) {
        table = preprocess(table);
        VertexGroup goodColumn;
        // Zero, or an index beyond the column count in either direction, falls back to automatic
        // choice. Positive values count from the left starting at 1, negative ones from the right:
        // with 4 columns, 2 picks index 1 and -1 picks index 3.
        if (mainColumn == 0 || table.getColumns().size() < Math.abs(mainColumn)) {
            goodColumn = findGoodColumn(table);
        } else {
            if (mainColumn > 0) {
                goodColumn = table.getColumns().get(mainColumn - 1);
            } else {
                goodColumn = table.getColumns().get(table.getColumns().size() + mainColumn);
            }
        }
        // No column qualified; ClusterTableFinder then builds this table another way.
        if (goodColumn == null) {
            return null;
        }

        // Calculate the borders of rows
        List<Pair<Double, Double>> rows = new ArrayList<>();
        // One row per line of the main column. The first row reaches up to the table top and the
        // last down to its bottom; inner rows span the gap between neighbouring main-column lines.
        for (int i = 0; i < goodColumn.getVertexList().size(); i++) {
            double top;
            if (i == 0) {
                top = table.top;
            } else {
                top = Math.max(goodColumn.getVertexList().get(i - 1).key.getBbox().bottomY,
                        goodColumn.getVertexList().get(i).key.getBbox().topY);
            }
            double bottom;
            if (i != goodColumn.getVertexList().size() - 1) {
                bottom = Math.min(goodColumn.getVertexList().get(i + 1).key.getBbox().topY,
                        goodColumn.getVertexList().get(i).key.getBbox().bottomY);
            } else {
                bottom = table.bottom;
            }
            // Key is the bottom bound and value the top bound, as read in the placement test
            // below.
            rows.add(new Pair<>(bottom, top));
        }
        List<List<List<TPILine>>> cells = new ArrayList<>();

        // Create an empty 2d list representing the cells of the table
        for (int i = 0; i < rows.size(); i++) {
            cells.add(new ArrayList<>());
            for (int j = 0; j < table.getColumns().size(); j++) {
                cells.get(i).add(new ArrayList<>());
            }
        }
        List<VertexGroup> columns = table.getColumns();
        for (int j = 0; j < columns.size(); j++) {
            VertexGroup column = columns.get(j);
            int k = 0;
            // Two-pointer walk: rows and the column's lines are both taken in top-to-bottom order.
            // A line that fits no remaining row pushes i past the end, and the rest of that column
            // is dropped. Several lines may share one cell.
            for (int i = 0; i < rows.size() && k < column.getVertexList().size(); ) {
                Vertex cell = column.getVertexList().get(k);
                Rectangle bbox = cell.key.getBbox();
                Pair<Double, Double> bounds = rows.get(i);
                if (!(bounds.getKey() - MAGIC_CONSTANT <= bbox.bottomY && bbox.topY <= bounds.getValue() + MAGIC_CONSTANT)) {
                    i++;
                } else {
                    // The cast relies on preprocess having replaced every key with a result of
                    // StructTransformer.toLines.
                    cells.get(i).get(j).add((TPILine) cell.key);
                    k++;
                }
            }
        }
        return new TPITable(cells);
    }

    /**
     * Preprocess the given Table, making its columns line-based rather than word-based 
     * 
     * @param table    initial Table object formed from TableRecognizer class
     * @return the table object with line-based columns
     */
    private Table preprocess(Table table) {
        List<VertexGroup> newColumns = new ArrayList<>();

        // Word vertices of each column are merged into lines, so a multi-word line counts as one
        // entry when rows are formed.
        for (VertexGroup oldColumn : table.getColumns()) {
            List<TPIGroup> list = new ArrayList<>();
            for (Vertex vertex : oldColumn.getVertexList()) {
                TPIGroup tpiGroup = vertex.key;
                list.add(tpiGroup);
            }
            List<TPIGroup> lineList = StructTransformer.toLines(list);
            VertexGroup newColumn = new VertexGroup();
            for (TPIGroup line : lineList) {
                newColumn.add(new Vertex(line));
            }
            newColumns.add(newColumn);
        }

        return new Table(newColumns);
    }

    /**
     * Finds the column of the table which best fits the requirements to form cells on its base
     * The column should contain only one-word elements (the first element is not checked)
     * 
     * @param table    initial Table object formed from TableRecognizer class
     * @return the highest column that fits, or null if there is none
     */
    private VertexGroup findGoodColumn(Table table) {
        VertexGroup goodColumn = null;
        for (VertexGroup column : table.getColumns()) {
            boolean flag = true;
            List<Vertex> vertexList = column.getVertexList();
            // Starts at 1 so the header entry may contain several words.
            for (int i = 1; i < vertexList.size(); i++) {
                Vertex cell = vertexList.get(i);
                if (cell.toString().split("\\s|\\u00a0").length > 1) {
                    flag = false;
                    break;
                }
            }
            // Ties keep the earlier column, since the height must be strictly greater.
            if (flag && (goodColumn == null || goodColumn.getBbox().getHeight() < column.getBbox().getHeight())) {
                goodColumn = column;
            }
        }
        return goodColumn;
    }
}
