/*
 * Wraps a TPIGroup as a graph vertex that orders by its bounding box through RectComparator, so
 * vertices sort inside TreeSets such as its neighbour set. Cluster and split ids start at -1 until
 * assigned, and ids come from a static counter.
 */
package com.talsarix.pdf2data.detector.table.cluster.structure;

import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.util.RectComparator;

import java.util.Set;
import java.util.TreeSet;

public class Vertex implements Comparable<Vertex>{

    public TPIGroup key;

    public boolean isMarked;

    /**
     * id of cluster (set of neighbours)
     */
    public int clusterId;

    public int splitSonsId;

    private int id;
    private static int nextVertexId = 0;

    private Set<Vertex> clusterNeighbours;

    public int lineNumber;


    public Vertex(TPIGroup sent){
        this.id = nextVertexId++;
        this.clusterId = -1;
        this.splitSonsId = -1;

        this.clusterNeighbours = new TreeSet<Vertex>();
        this.key = sent;
        this.isMarked = false;
    }

    @Override
    public String toString() {
        return key.toString();
    }

    /**
     * Vertices whose boxes compare as equal count as duplicates in a TreeSet, so only one of them
     * is kept there.
     */
    @Override
    public int compareTo(Vertex o) {
        return new RectComparator().compare(key.getBbox(), o.key.getBbox());
    }

    public Set<Vertex> getClusterNeighbours() {
        return clusterNeighbours;
    }

}
