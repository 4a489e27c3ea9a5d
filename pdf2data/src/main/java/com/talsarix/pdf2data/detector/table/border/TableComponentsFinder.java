/*
 * Groups page ruling lines into candidate table border sets. constructIntersectionGraph joins each
 * x-line to every y-line it crosses, findConnectedComponents splits that graph into index groups
 * by depth-first search, and makeLists turns each group back into lines and keeps only well-formed
 * grids. makeLists reads component indices as positions in its lines list, so that list must hold
 * xLines first and then yLines, in the order used to build the graph.
 */
package com.talsarix.pdf2data.detector.table.border;

import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.geom.Line;

import java.util.ArrayList;
import java.util.List;

public class TableComponentsFinder {

    /**
     * Builds the intersection graph of the lines: vertices 0..n-1 are xLines, n..n+m-1 are yLines
     */
    public static List<List<Integer>> constructIntersectionGraph(List<Line> xLines, List<Line> yLines) {
        int n = xLines.size();
        int m = yLines.size();

        List<List<Integer>> graph = new ArrayList<>();
        for (int i = 0; i < n + m; ++i) {
            graph.add(new ArrayList<Integer>());
        }

        // The tolerance is the average of both sets' allowed deviances, truncated here and
        // truncated again for each intersection test.
        double deviance = LineHelper.truncateDeviance(
                LineHelper.computeAllowedDeviance(xLines) + LineHelper.computeAllowedDeviance(yLines)) / 2;

        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < m; ++j) {
                if (LineHelper.isLinesIntersected(xLines.get(i), yLines.get(j), LineHelper.truncateDeviance(deviance))) {
                    // Edges go both ways, so the graph is undirected; two lines of the same
                    // orientation are linked only through a line crossing both.
                    graph.get(i).add(n + j);
                    graph.get(n + j).add(i);
                }
            }
        }

        return graph;
    }

    public static List<List<Integer>> findConnectedComponents(List<List<Integer>> graph) {
// finds connected components
        List<List<Integer>> components = new ArrayList<>();
        List<Integer> currentComponent = new ArrayList<>();
        boolean used[] = new boolean[graph.size()];
        for (int i = 0; i < graph.size(); ++i) {
            if (!used[i]) {
                currentComponent.clear();
                dfs(i, used, graph, currentComponent);
                components.add(new ArrayList<Integer>(currentComponent));
            }
        }

        return components;
    }

    public static List<PageTableBorders> makeLists(List<Line> lines, List<List<Integer>> connectedComponents) {
        List<PageTableBorders> result = new ArrayList<>();
        for (List<Integer> component : connectedComponents) {
            List<Line> linesInComponent = new ArrayList<>();
            for (int i : component) {
                {
                    Line line = lines.get(i);
                    linesInComponent.add(line);
                }
            }
            PageTableBorders temp = new PageTableBorders(linesInComponent);
            int hor = temp.getHorizontal().size();
            int vert = temp.getVertical().size();
            // The product test drops the bare 2x2 case of four lines forming one rectangle (2*2 =
            // 4), but keeps a 2x3 grid (6).
            if (hor >= 2 && vert >= 2 && (hor * vert > 4)) {
                result.add(temp);
            }
        }
        return result;
    }

    /**
     * Marks the vertex, records it, then recurses into every unvisited neighbour, so one call
     * collects a whole component.
     */
    private static void dfs(int index, boolean[] used, List<List<Integer>> graph, List<Integer> component) {
        used[index] = true;
        component.add(index);
        for (int next : graph.get(index)) {
            if (!used[next]) {
                dfs(next, used, graph, component);
            }
        }
    }


}
