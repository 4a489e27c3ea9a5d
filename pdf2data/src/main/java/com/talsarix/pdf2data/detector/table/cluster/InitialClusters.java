/*
 * Groups a page's words into column candidates in two passes. First, a breadth-first walk creates
 * one Vertex per word and links it to words on nearby lines, above and below, whose horizontal
 * extents overlap. These vertices go into the vertex map shared with the ClusterBuilder passed to
 * the constructor. Then each connected component of that neighbour graph becomes a VertexGroup. A
 * group is flagged as having a header when any member's text matches a header, either exactly
 * ("simple") or by pattern ("regexp"). Both passes use the isMarked flag, so the second pass
 * clears it first.
 */
package com.talsarix.pdf2data.detector.table.cluster;

import com.talsarix.pdf2data.detector.table.cluster.structure.Vertex;
import com.talsarix.pdf2data.detector.table.cluster.structure.VertexGroup;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPISentence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class InitialClusters {

    private Map<TPISentence, Vertex> vertexMap = new HashMap<>();
    private Map<TPISentence, Integer> lineNumberMap = new HashMap<>();
    private List<String> headers;
    private List<TPIGroup> lineList;
    private String format;
    /**
     * Scales the line-closeness limit: two lines are close when their baselines differ by less
     * than (coeff + 1) times the larger font size, so the default 1.0 allows two font heights.
     */
    private double coeff = 1.0;

    /**
     * Takes the ClusterBuilder's maps and line list instead of the empty maps from the field
     * initializers, so vertices put into vertexMap here are also seen through the builder;
     * lineNumberMap gives the line index of each starting word.
     */
    InitialClusters(ClusterBuilder cb, List<String> headers, String format) {
        vertexMap = cb.vertexMap;
        lineNumberMap = cb.lineNumberMap;
        lineList = cb.lineList;
        this.headers = headers;
        this.format = format;
    }

    /**
     * Forms the initial vertex clusters consequently calling initialBlockSegmentation() and
     * getInitialClusters() methods.
     *
     * @param wordList the main word structure of the page into which columns clusters should be
     *        extracted.
     * @return the list of found column vertex clusters
     */
    List<VertexGroup> make(List<List<TPISentence>> wordList) {
        List<Vertex> vertexList = initialBlockSegmentation(wordList);
        return getInitialClusters(vertexList);
    }

    void setCoeff(double c) {
        coeff = c;
    }

    /**
     * Method that makes initial section of words into fragments. Calls
     * getGraphFromSentences() method and returns its result.
     *
     * @return returns the vertex list of all words
     */
    private List<Vertex> initialBlockSegmentation(List<List<TPISentence>> wordList) {
        return getGraphFromSentences(wordList);
    }

    /**
     * Builds a graph of words: words on close lines whose horizontal extents overlap become
     * cluster neighbours. Is called from initialBlockSegmentation() method.
     *
     * @param lineList the lines of words
     * @return vertices of all words in line order
     */
    private List<Vertex> getGraphFromSentences(List<List<TPISentence>> lineList) {

        List<Vertex> vertexList = new ArrayList<>();
        // An empty page yields no vertices; otherwise the first line must hold at least one word,
        // since its first word seeds the walk.
        if (lineList.size() == 0) {
            return vertexList;
        }

        LinkedList<Vertex> queue = new LinkedList<>();

        Vertex v = new Vertex(lineList.get(0).get(0));
        vertexMap.put(lineList.get(0).get(0), v);
        v.lineNumber = lineNumberMap.get(lineList.get(0).get(0));
        queue.addLast(v);

        while (true) {
            Vertex head = null;
            if (queue.size() > 0) {
                head = queue.getFirst();
                queue.removeFirst();
            }
            if (head == null) {
                // Queue is empty: restart from the first unvisited word of each line
                for (List<TPISentence> list : lineList) {
                    for (TPISentence word : list) {
                        if (vertexMap.get(word) == null) {
                            v = new Vertex(word);
                            queue.addLast(v);
                            vertexMap.put(word, v);
                            v.lineNumber = lineNumberMap.get(word);
                            break;
                        }
                    }
                }
                // The break above leaves only the inner loop, so each line with an unvisited word
                // queues its first one; when no line adds a word, every word already has a vertex
                // and the walk ends.
                if (queue.size() == 0) {
                    break;
                }
                continue;
            }

            // isMarked here means a word's neighbours have been scanned; this pass leaves it true
            // on every vertex it dequeues.
            if (!head.isMarked) {
                head.isMarked = true;
                int lineNumber = head.lineNumber;

                double leftX = head.key.getBbox().leftX;
                double rightX = head.key.getBbox().rightX;
                if (lineNumber > 0) {
                    // Lines above are scanned outward from the nearest and the loop stops at the
                    // first line whose first word is not close to head, so farther lines are never
                    // examined; a word links when the closed intervals overlap, so touching edges
                    // count.
                    for (int j = lineNumber - 1; j >= 0
                            && areLinesClose(head.key, lineList.get(j).get(0)); j--) {
                        for (TPISentence word : lineList.get(j)) {
                            Rectangle bbox = word.getBbox();
                            if (!(leftX <= bbox.rightX && bbox.leftX <= rightX)) {
                                continue;
                            }

                            processNeighbour(queue, head, j, word);
                        }
                    }
                }
                if (lineNumber < this.lineList.size() - 1) {
                    for (int j = lineNumber + 1; j < this.lineList.size()
                            && areLinesClose(head.key, lineList.get(j).get(0)); j++) {
                        for (TPISentence word : lineList.get(j)) {
                            Rectangle bbox = word.getBbox();
                            // The same closed-interval overlap test written as three cases: the
                            // word's right edge inside head, its left edge inside head, or the
                            // word covering head. Example: a head spanning 10 to 20 links a word
                            // at 18 to 30 by its left edge, but not one at 21 to 30.
                            if (!((leftX <= bbox.rightX && bbox.rightX <= rightX)
                                    || (leftX <= bbox.leftX && bbox.leftX <= rightX)
                                    || (bbox.leftX <= leftX && rightX <= bbox.rightX))) {
                                continue;
                            }

                            processNeighbour(queue, head, j, word);
                        }
                    }
                }
            }
        }
        // Every word has a vertex by now, so the result holds no nulls and lists vertices in line
        // order, which sets the cluster numbering later.
        for (List<TPISentence> list : lineList) {
            List<Vertex> result = new ArrayList<>();
            for (TPISentence word : list) {
                Vertex vertex = vertexMap.get(word);
                result.add(vertex);
            }
            vertexList.addAll(result);
        }
        return vertexList;
    }


    /**
     * Creates and queues a vertex the first time a word is met, tagging it with the line index j
     * where it was found, then records the link in both directions so the component search can
     * walk it either way.
     */
    private void processNeighbour(LinkedList<Vertex> queue, Vertex head, int j, TPISentence word) {
        Vertex v;
        if (vertexMap.get(word) == null) {
            v = new Vertex(word);
            queue.addLast(v);
            v.lineNumber = j;
            vertexMap.put(word, v);
        } else {
            v = vertexMap.get(word);
        }

        head.getClusterNeighbours().add(v);
        v.getClusterNeighbours().add(head);
    }

    private boolean areLinesClose(TPIGroup first, TPISentence second) {
        Rectangle firstBbox;
        Rectangle secondBbox;
        // The box with the larger bottomY becomes firstBbox and its baseline minus the other's is
        // tested. Example with coeff 1.0 and font sizes 10 and 12: the limit is 24, so baselines
        // 20 apart are close and 30 apart are not.
        if (first.getBbox().bottomY > second.getBbox().bottomY) {
            firstBbox = first.getBbox();
            secondBbox = second.getBbox();
        } else {
            firstBbox = second.getBbox();
            secondBbox = first.getBbox();
        }
        double heightThreshold = Math.max(first.getFontSize(), second.getFontSize());

        return (firstBbox.getBaseline() - secondBbox.getBaseline()) < ((coeff + 1) * heightThreshold);
    }

    /**
     * Method for forming an initial group of columns.
     *
     * @param vertexList list of all vertexes from a text
     * @return list of found clusters from vertexes
     */
    private List<VertexGroup> getInitialClusters(List<Vertex> vertexList) {

        List<VertexGroup> initialClusters = new ArrayList<>();

        int idx = -1;
        // The graph pass marks each vertex it visits, so marks are cleared before the component
        // search reuses them.
        for(Vertex v : vertexList) {
            v.isMarked = false;
        }
        for (Vertex v : vertexList) {
            // Each unmarked vertex starts a breadth-first search over neighbour links; everything
            // reached gets clusterId idx and joins one new VertexGroup, so groups are connected
            // components ordered by their first vertex.
            if (!v.isMarked) {
                LinkedList<Vertex> queue = new LinkedList<>();
                queue.addLast(v);
                idx++;
                initialClusters.add(new VertexGroup());
                while (queue.size() > 0) {
                    Vertex head = queue.getFirst();
                    queue.removeFirst();
                    // A vertex can be queued several times through different neighbours, but only
                    // its first removal adds it to a group.
                    if (head.isMarked) {
                        continue;
                    }
                    head.isMarked = true;
                    head.clusterId = idx;

                    // In simple format a member must equal a header string exactly; in regexp
                    // format String.matches needs the whole text to match some pattern; any other
                    // format never flags the group.
                    if(headers != null){
                        boolean headersContansEntry = false;
                        if(format.equals("simple")) {
                            headersContansEntry = headers.contains(head.toString());
                            
                        }else if(format.equals("regexp")) {
                            for(String hStr : headers)
                                if(head.toString().matches(hStr))
                                    headersContansEntry = true;
                        }
                        if (headersContansEntry) {
                            initialClusters.get(idx).setWithHeader(true);
                        }
                    }
                    initialClusters.get(idx).add(head);
                    queue.addAll(head.getClusterNeighbours());
                }
            }
        }
        return initialClusters;
    }

}
