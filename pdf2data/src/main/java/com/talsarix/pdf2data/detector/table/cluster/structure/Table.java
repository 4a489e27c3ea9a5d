/*
 * Gathers vertex groups as the columns of one table, widening the table's bounding box by each
 * column's box as it is added. Each table takes the next id from a counter shared by all tables.
 * Tables sort by the first column's first baseline, then by left edge.
 */
package com.talsarix.pdf2data.detector.table.cluster.structure;

import com.talsarix.pdf2data.structure.geom.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class Table implements Comparable<Table>{

    public double top, bottom, right, left;
    public int id;

    private static int nextTableId = 0;

    private List<VertexGroup> columns;

    public Table() {
        columns = new ArrayList<VertexGroup>();
        top = 0; right = 0;
        // Left and bottom start at MAX_VALUE and right at 0, so the first column sets them
        // outright.
        left = Double.MAX_VALUE; bottom = Double.MAX_VALUE;
        id = nextTableId++;
    }

    public Table(List<VertexGroup> vertexGroups) {
        columns = new ArrayList<VertexGroup>();
        top = 0; right = 0;
        left = Double.MAX_VALUE; bottom = Double.MAX_VALUE;
        id = nextTableId++;

        for (VertexGroup vertexGroup : vertexGroups) {
            add(vertexGroup);
        }
    }

    public void add(VertexGroup vg) {
        columns.add(vg);
        updateBbox(vg);
    }

    public Rectangle getBbox() {
        // With no columns, left and bottom are still MAX_VALUE and right and top are 0.
        return new Rectangle(left, bottom, right, top);
    }

    public List<VertexGroup> getColumns() {
        return columns;
    }

    @Override
    public int compareTo(Table o) {
        // Negating puts higher baselines first: Y 700 against 500 compares as 1, negated to -1, so
        // the 700 table sorts earlier. Both tables need a column holding a vertex, or get(0)
        // throws.
        int compareBaselines = -Double.compare(columns.get(0).getVertexList().get(0)
                .key.getBaseline().getStartPoint().getY(),
            o.columns.get(0).getVertexList().get(0).key
                .getBaseline().getStartPoint().getY());

        if (compareBaselines == 0)
            return Double.compare(left, o.left);
        return compareBaselines;
    }

    private void updateBbox(VertexGroup vg){
        Rectangle bbox = vg.getBbox();
        // Top is the maximum of the column tops. Tops 100 then 80 give 100, then 100.
        top = Math.max(top, bbox.getY() + bbox.getHeight());
        right = Math.max(right, bbox.getX()+bbox.getWidth());
        left = Math.min(left, bbox.getX());
        bottom = Math.min(bottom, bbox.getY());
    }


}
