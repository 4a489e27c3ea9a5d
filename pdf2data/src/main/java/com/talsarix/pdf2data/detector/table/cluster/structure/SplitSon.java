/*
 * Collects vertices of one cluster into a column kept in a TreeSet ordered by the vertices' own
 * comparison. Each added vertex is tagged with this group's id, and the group's box grows to cover
 * it. Ids come from a static counter shared by every instance.
 */
package com.talsarix.pdf2data.detector.table.cluster.structure;

import com.talsarix.pdf2data.structure.geom.Rectangle;

import java.util.Set;
import java.util.TreeSet;

public class SplitSon {
    public int parentClusterId;
    int id;
    Rectangle bbox;

    private static int nextSplitsonId = 0;

    private Set<Vertex> column;

    public SplitSon(Vertex v){
        id = nextSplitsonId++;
        parentClusterId = v.clusterId;
        column = new TreeSet<Vertex>();
        add(v);
        bbox = v.key.getBbox();
    }

    public void add(Vertex v){
        column.add(v);
        v.splitSonsId = id;
        bbox = Rectangle.union(bbox,v.key.getBbox());
    }

    public Rectangle getBbox() {
        return bbox;
    }

    public Set<Vertex> getColumn() {
        return column;
    }

    public void setColumn(Set<Vertex> column) {
        this.column = column;
    }
}
