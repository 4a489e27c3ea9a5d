package com.talsarix.pdf2data.detector.table.cluster;

import com.talsarix.pdf2data.detector.table.cluster.structure.SplitSon;
import com.talsarix.pdf2data.detector.table.cluster.structure.Vertex;
import com.talsarix.pdf2data.detector.table.cluster.structure.VertexGroup;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.geom.Rectangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to postprocess already formed clusters
 */
class PostProcessor {

    /**
     * SplitSons for which we need to know, if they have headers.
     */
    private Map<SplitSon, Boolean> splitSonHasHeaders = new HashMap<>();

    /**
     * Isolates merged columns and then eliminates rivers.
     */
    List<VertexGroup> make(List<Vertex> vertexList, List<VertexGroup> initialClusters) {
        // Split-off columns are created first so that river elimination below also sees them and
        // can merge them with their neighbours.
        List<VertexGroup> firstStep = isolationOfMergedColumns(vertexList, initialClusters);
        return riversElimination(firstStep);
    }

    /**
     * Find merged columns and isolate them.
     */
    private List<VertexGroup> isolationOfMergedColumns(List<Vertex> vertexList,
                                                       List<VertexGroup> initialClusters) {
        List<SplitSon> splitSons = getSplitSons(vertexList);
        return mergeSplitSons(splitSons, initialClusters);
    }

    /**
     * Find SplitSons (splittable subcolumns).
     */
    private List<SplitSon> getSplitSons(List<Vertex> vertexList) {
        // isMarked lives on the shared Vertex objects and TableRecognizer also uses it, so it is
        // cleared before this pass.
        List<SplitSon> splitSons = new ArrayList<>();
        for (Vertex v : vertexList) {
            v.isMarked = false;
        }
        for (Vertex v : vertexList) {
            if (v.isMarked) {
                continue;
            }
            v.isMarked = true;
            List<Vertex> lowerNeighbours = getLowerNeighbours(v);
            // A vertex starts or extends a SplitSon only when it has exactly one neighbour below
            // and that neighbour has exactly one neighbour above.
            if(lowerNeighbours.size() == 1){
                Vertex n = lowerNeighbours.get(0);
                List<Vertex> upperNeighbours = getUpperNeighbours(n);
                if(upperNeighbours.size() == 1){
                    // single link in both directions: the pair can be split off
                    if(v.splitSonsId == -1){
                        SplitSon splitSon = new SplitSon(v);
                        splitSon.add(n);
                        splitSons.add(splitSon);
                    }else{
                        SplitSon splitSon = splitSons.get(v.splitSonsId);
                        splitSon.add(n);
                    }
                }
            }
        }
        return splitSons;
    }

    /**
     * Helpful function, used only in getSplitSons.
     */
    private List<Vertex> getLowerNeighbours(Vertex v){
        List<Vertex> list = new ArrayList<>();
        for(Vertex n : v.getClusterNeighbours()){
            // A larger lineNumber lies lower; neighbours on the same line count as neither lower
            // nor upper.
            if(v.lineNumber < n.lineNumber){
                list.add(n);
            }
        }
        return list;
    }

    /**
     * Helpful function, used only in getSplitSons.
     */
    private List<Vertex> getUpperNeighbours(Vertex v){
        List<Vertex> list = new ArrayList<>();
        for(Vertex n : v.getClusterNeighbours()){
            if(v.lineNumber > n.lineNumber){
                list.add(n);
            }
        }
        return list;
    }

    /**
     * SplitSons not intersected with their parent columns save as new columns.
     * And repair parent columns locally if SplitSons is embedded.
     */
    private List<VertexGroup> mergeSplitSons(List<SplitSon> splitSons,
                                      List<VertexGroup> initialClusters){
        List<SplitSon> newSplitSons = new ArrayList<>();
        for (SplitSon splitSon : splitSons) {
            // parentClusterId is an index into initialClusters.
            VertexGroup cluster = initialClusters.get(splitSon.parentClusterId);
            // When the SplitSon covers its whole parent cluster there is nothing to isolate, and
            // only the header flag is recorded.
            if (cluster.getVertexList().size() != splitSon.getColumn().size()) {
                // The first vertex of a cluster is its header; if the SplitSon takes it, the
                // parent loses the header flag.
                if(splitSon.getColumn().contains(cluster.getVertexList().get(0))){
                    splitSonHasHeaders.put(splitSon, true);
                    cluster.setWithHeader(false);
                }
                // Iterates over a copy because vertices are removed from the live list.
                for (Vertex v : new ArrayList<>(cluster.getVertexList())) {
                    if (splitSon.getColumn().contains(v)) {
                        cluster.getVertexList().remove(v);
                    }
                }
                // The bbox is recomputed after the removal, since the test below compares it with
                // the SplitSon bbox.
                cluster.recalculateBbox();
                Rectangle parentBbox = cluster.getBbox();
                Rectangle sonBbox = splitSon.getBbox();
                boolean parentSurroundSplitson =
                        (parentBbox.bottomY <= sonBbox.bottomY && sonBbox.topY <= parentBbox.topY) &&
                        (parentBbox.leftX <= sonBbox.leftX && sonBbox.rightX <= parentBbox.rightX);
                if(parentSurroundSplitson){
                    // bring it back if splitSon is embedded!
                    for(Vertex vertex : splitSon.getColumn()){
                        cluster.add(vertex);
                    }
                    // The header flag is restored only when the SplitSon had taken the header.
                    if(splitSonHasHeaders.containsKey(splitSon)){
                        cluster.setWithHeader(splitSonHasHeaders.get(splitSon));
                    }
                }else {
                    newSplitSons.add(splitSon);
                    splitSonHasHeaders.putIfAbsent(splitSon, cluster.isWithHeader());
                }
            }else{
                splitSonHasHeaders.put(splitSon, cluster.isWithHeader());
            }
        }

        // Initial clusters, possibly shrunk above, are kept, and isolated SplitSons are appended
        // as new clusters.
        List<VertexGroup> newClusters = new ArrayList<>(initialClusters);
        for(SplitSon splitSon : newSplitSons){
            VertexGroup vg = new VertexGroup();
            for(Vertex vertex : splitSon.getColumn()){
                vg.add(vertex);
            }
            vg.setWithHeader(splitSonHasHeaders.get(splitSon));
            newClusters.add(vg);
        }
        return newClusters;

    }

    /**
     * Eliminate rivers from clusters.
     * <p>
     * Neighbouring clusters with the same top, where the left one is right-aligned, the right one
     * is left-aligned and they are close enough, are merged into one cluster.
     */
    private List<VertexGroup> riversElimination(List<VertexGroup> clusters) {
        List<VertexGroup> secondStep = new ArrayList<>();
        // Empty input gives an empty result; clusters.get(0) below needs at least one cluster.
        if (clusters.size() == 0) return secondStep;
        // Sorts the caller's list in place.
        Collections.sort(clusters);   // left to right if in the same line

        // Every cluster gets a label, and a found river copies the label of cluster i to cluster
        // i+1, so a chain of rivers shares the label of its first cluster. Example: labels 0,1,2,3
        // with rivers between 1-2 and 2-3 become 0,1,1,1, giving groups {0} and {1,2,3}.
        List<Integer> newClusterIndexes = new ArrayList<>();
        for (int i = 0; i < clusters.size(); ++i) newClusterIndexes.add(i);
        for (int i = 0; i < clusters.size() - 1; ++i) {
            VertexGroup currentCluster = clusters.get(i);
            VertexGroup nextCluster    = clusters.get(i + 1);

            // TODO: add the same fontSize conditions, if riverIsFound

            if (currentCluster.isOneWordPerLine() || nextCluster.isOneWordPerLine()) continue;
            // Top edges must be exactly equal; there is no tolerance.
            if (nextCluster.getBbox().topY != currentCluster.getBbox().topY) continue;

            double MAGIC_SPACE_CONSTANT = 1.2;    // it maximum horizontal space between two elements

            // take any char and assume that there are the same charSpaces everywhere
            float charSpacing = nextCluster.getVertexList().get(0).key.getPieceInfoList().get(0).getCharSpacing();

            boolean riverIsFound = checkForRiver(currentCluster, nextCluster);
            // The gap from the right edge of the current cluster to the left edge of the next
            // must not exceed 1.2 character spacings. Example: a spacing of 5 allows at most 6
            // units.
            if (riverIsFound && nextCluster.getBbox().leftX - currentCluster.getBbox().rightX <= MAGIC_SPACE_CONSTANT * charSpacing) {
                // We have found the river, please move along ... :)
                newClusterIndexes.set(i + 1, newClusterIndexes.get(i));
            }
        }
        secondStep.add(clusters.get(0));
        for (int i = 1; i < clusters.size(); ++i) {
            if (newClusterIndexes.get(i).equals(newClusterIndexes.get(i - 1))) {
                // The run is merged into its first cluster object, which is modified.
                secondStep.get(secondStep.size() - 1).add(clusters.get(i));
            } else {
                secondStep.add(clusters.get(i));
            }
        }

        return secondStep;
    }

    /**
     * Check, if all vertices of clusterA share its right x-coordinate and all vertices of clusterB share its left x-coordinate.
     */
    private boolean checkForRiver(VertexGroup clusterA, VertexGroup clusterB) {
        // Edges are compared with exact equality; a cluster without vertices passes.
        for (Vertex v : clusterA.getVertexList()) {
            if (v.key.getBbox().rightX != clusterA.getBbox().rightX) return false;
        }
        for (Vertex v : clusterB.getVertexList()) {
            if (v.key.getBbox().leftX != clusterB.getBbox().leftX) return false;
        }
        return true;
    }

}
