/*
 * Groups text clusters from a page into columns and then into tables. getColumns runs three
 * passes: getColumnsFromClusters greedily merges clusters that pass the inColumn score,
 * getAreasOfColumns reduces the columns' vertical spans to spans not nested in another, and
 * calibrateColumns merges columns again when they are aligned or stacked and their joint span fits
 * inside one such area. getTables then joins non-empty columns whose first cells start on the same
 * baseline y. Edge alignment is a bitmask (1 left, 2 center, 4 right) produced by getAlign and
 * compared by isAligned.
 */
package com.talsarix.pdf2data.detector.table.cluster;

import com.talsarix.pdf2data.detector.table.cluster.structure.Table;
import com.talsarix.pdf2data.detector.table.cluster.structure.Vertex;
import com.talsarix.pdf2data.detector.table.cluster.structure.VertexGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to split detected clusters into columns and tables
 */
class TableRecognizer {

    /**
     * Upper bound on the inColumn score; with every factor equal to 1, two clusters must be less
     * than about 35 units apart vertically (7 * ln(150 - e^0.5) is about 35).
     */
    private final static double COLUMN_THRESHOLD = 150.0;
    /**
     * Largest difference in baseline start y for two columns to count as having the same top row.
     */
    private final static double MAGIC_EPSILON = 0.3;

    /**
     * The order matters: areas are computed from the first-pass columns and then limit which of
     * those columns calibrateColumns may merge.
     */
    List<VertexGroup> getColumns(List<VertexGroup> clusters) {
        List<VertexGroup> columns = getColumnsFromClusters(clusters);
        List<Pair<Double, Double>> areas = getAreasOfColumns(columns);
        columns = calibrateColumns(columns, areas);
        return columns;
    }

    /**
     * Empty groups are dropped first so that get(0) on a column's vertex list below cannot fail.
     */
    List<Table> getTables(List<VertexGroup> columns) {
        List<VertexGroup> list = new ArrayList<>();
        for (VertexGroup vertexGroup : columns) {
            if (!vertexGroup.getVertexList().isEmpty())
                list.add(vertexGroup);
        }
        columns = list;
        List<Table> tables = new ArrayList<>();
        // Each column joins the first table whose first column's top cell matches its own top
        // cell; a column whose table id is still negative after the scan starts a new table.
        for (VertexGroup column : columns) {
            for (Table table : tables) {
                Vertex topLeftTableCell = table.getColumns().get(0).getVertexList().get(0);
                Vertex topColumnCell = column.getVertexList().get(0);
      /* check top (assume that all columns have only one top edge) */

                if (Math.abs(topLeftTableCell.key.getBaseline().getStartPoint().getY() - topColumnCell.key.getBaseline().getStartPoint().getY()) < MAGIC_EPSILON) {
                    table.add(column);
                    column.setTableId(table.id);
                    break;
                }
            }
            if (column.getTableId() < 0) {
                Table table = new Table();
                table.add(column);
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * Try to recover superclusters to original.
     *
     * @param clusters Column candidates
     * @param areas    List of Pair(y1, y2), in this areas should be no other chunks of column
     * @return calibrated columns
     */
    private List<VertexGroup> calibrateColumns(List<VertexGroup> clusters, List<Pair<Double, Double>> areas) {
/* area - area of vertical interception of different clusters */
        List<Boolean> isMarked = new ArrayList<>();
        // Ids are set to list positions so that isMarked can be indexed by getId().
        for (int i = 0; i < clusters.size(); i++) {
            isMarked.add(false);
      /* setId - unique identifier of a cluster, for quick search to check it in list 'isMarked' */
            clusters.get(i).setId(i);
        }

        List<VertexGroup> newColumns = new ArrayList<>();
        for (int i = 0; i < clusters.size(); i++) {
            VertexGroup column = clusters.get(i);
            if (isMarked.get(column.getId()))
                continue;
            isMarked.set(column.getId(), true);
            VertexGroup newColumn = new VertexGroup();
            newColumn.add(column);
/* get boundaries of cluster */
            Rectangle bbox = column.getBbox();
            double leftA = bbox.leftX;
            double rightA = bbox.rightX;
            double bottomA = bbox.bottomY;
            double topA = bbox.topY;
            // Only later clusters are tried, and every comparison uses the seed column's own box
            // and alignment, not the growing merged group.
            for (int j = i + 1; j < clusters.size(); j++) {
                VertexGroup anotherColumn = clusters.get(j);
                if (isMarked.get(anotherColumn.getId()))
                    continue;
/* get boundaries of anotherCluster */
                bbox = anotherColumn.getBbox();
                double leftB = bbox.leftX;
                double rightB = bbox.rightX;
                double bottomB = bbox.bottomY;
                double topB = bbox.topY;
/* get align */
                int alignA = getAlign(column);
                int alignB = getAlign(anotherColumn);
      /* they are aligned if they are similarly aligned and begin in similar (rounded) points */
                boolean aligned = isAligned(leftA, rightA, leftB, rightB, alignA, alignB);
                // Stacked means the boxes do not overlap vertically (one bottom lies above the
                // other top) but do overlap horizontally.
                boolean stacked = ((bottomA > topB) || (bottomB > topA)) && !((rightA < leftB) || (rightB < leftA));
                if (aligned || stacked) {
                    // A merge also needs the union of both vertical spans to lie inside a single
                    // area; for example, with an area [0, 100], spans [10, 40] and [50, 90] may
                    // merge, but [10, 40] and [50, 120] may not.
                    for (Pair<Double, Double> area : areas) {
                        if (Math.min(bottomA, bottomB) >= area.getKey() && area.getValue() >= Math.max(topA, topB)) {
                            isMarked.set(anotherColumn.getId(), true);
                            newColumn.add(anotherColumn);
                            break;
                        }
                    }
                }
            }
            newColumns.add(newColumn);
        }
        return newColumns;
    }

    /**
     * Keeps spans that no later span contains and that contain no earlier-kept span. Example:
     * after [0, 10], the span [5, 20] is added beside it because neither holds the other, and a
     * later [0, 30] removes both and takes their place.
     */
    private List<Pair<Double, Double>> getAreasOfColumns(List<VertexGroup> columns) {
        List<Pair<Double, Double>> areas = new ArrayList<>();
        for (VertexGroup column : columns) {
            double bottom = column.getBbox().getY();
            double top = bottom + column.getBbox().getHeight();
            // Iterating over a copy lets entries be removed from areas inside the loop.
            List<Pair<Double, Double>> copyAreas = new ArrayList<>(areas);
            boolean flag = true;
            for (Pair<Double, Double> area : copyAreas) {
                // A kept span lying inside the new span is removed; an equal span is removed here
                // too and then re-added as the new one.
                if (bottom <= area.getKey() && area.getValue() <= top)
                    areas.remove(area);
                else if (area.getKey() <= bottom && top <= area.getValue()) {
                    flag = false;
                    break;
                }
            }
            if (flag)
                areas.add(new Pair<>(bottom, top));
        }
        return areas;
    }

    /**
     * A cluster with no map entry yet seeds a new candidate; every other unassigned cluster that
     * passes inColumn against that candidate, not against the seed, is then added to it.
     */
    private List<VertexGroup> getColumnsFromClusters(List<VertexGroup> clusters) {
    /* this hashmap store pairs: vg and id of column-candidate */
        Map<VertexGroup, Integer> columnsMap = new HashMap<>();
        List<VertexGroup> columns = new ArrayList<>();
        for (VertexGroup cluster : clusters) {
            // Resets the isMarked flag on every vertex before grouping.
            for (Vertex v : cluster.getVertexList())
                v.isMarked = false;
        }
        for (VertexGroup column : clusters) {
            if (columnsMap.get(column) == null) {
                VertexGroup newColumnCandidate = new VertexGroup();
                columns.add(newColumnCandidate);
                columnsMap.put(column, newColumnCandidate.getId());
                newColumnCandidate.setWithHeader(column.isWithHeader());
                newColumnCandidate.add(column);
                for (VertexGroup cluster : clusters) {
                    if (columnsMap.get(cluster) == null && inColumn(newColumnCandidate, cluster)) {
                        columnsMap.put(cluster, newColumnCandidate.getId());
                        newColumnCandidate.add(cluster);
                    }
                }
            }
        }
        return columns;
    }

    /**
     * True only when a exceeds b by more than 1.2, so edges within that margin count as equal.
     */
    private boolean isBigger(double a, double b) {
        double MAGIC_CONSTANT_FOR_BBOXES = 1.2;
        return (a - b > MAGIC_CONSTANT_FOR_BBOXES);
    }

    /**
     * Scores how likely b continues column a; a lower score is better.
     */
    private boolean inColumn(VertexGroup a, VertexGroup b) {
        Rectangle bbox = a.getBbox();

        double leftA = bbox.getX();
        double rightA = leftA + bbox.getWidth();
        double bottomA = bbox.getY();
        double topA = bottomA + bbox.getHeight();

    /* get boundaries of anotherCluster */
        bbox = b.getBbox();
        double leftB = bbox.getX();
        double rightB = leftB + bbox.getWidth();
        double bottomB = bbox.getY();
        double topB = bottomB + bbox.getHeight();

    /* get align of clusters */
        int alignA = getAlign(a);
        int alignB = getAlign(b);

    /* they are aligned if they are similarly aligned and begin in similar points */


        if ((isBigger(leftA, leftB) || isBigger(rightB, rightA)) && (isBigger(leftB, leftA) || isBigger(rightA, rightB)))
            return false;

        // A style or size mismatch doubles the score; both together need a sum under 37.5, which
        // allows a gap of only about 25 units.
        double fstyle = !checkFontStyle(a, b) ? 2.0 : 1.0;
        double fsize = !checkFontSize(a, b) ? 2.0 : 1.0;

        double align;
        boolean someClusterWithOnlyHeader = (a.isWithHeader() && a.getVertexList().size() == 1) || (b.isWithHeader() && b.getVertexList().size() == 1);
        // Because exp(diffWidth/2) is at least e^0.5, a factor of 1000 always pushes the score
        // above 150, so that case is a rejection. For a header-only cluster, this happens when the
        // two clusters share a top or bottom edge.
        if (!someClusterWithOnlyHeader)
            align = !isAligned(leftA, rightA, leftB, rightB, alignA, alignB) ? 1000 : 1;
        else
            align = (topA == topB || bottomA == bottomB) ? 1000 : 1;

        double averageWidthA = getAverageWidth(a);
        double averageWidthB = getAverageWidth(b);
        // The ratio is at least 1; widths of 10 and 20 give 2.
        double diffWidth = Math.max(averageWidthA, averageWidthB) / Math.min(averageWidthA, averageWidthB);
        // The gap between the facing edges; it is negative when the boxes overlap vertically,
        // which lowers the score.
        double verticalDistance = topA < bottomB ? (bottomB - topA) : (bottomA - topB);
        return (Math.exp(verticalDistance / 7) + Math.exp(diffWidth / 2)) * (align * fstyle * fsize) < COLUMN_THRESHOLD;
    }

    /**
     * Mean vertex width, or 0 for an empty group.
     */
    private double getAverageWidth(VertexGroup vg) {
        double sum = 0;
        int cnt = 0;
        for (Vertex v : vg.getVertexList()) {
            sum += v.key.getBbox().getWidth();
            cnt++;
        }
        if (cnt > 0)
            sum /= cnt;
        return sum;
    }


    /**
     * The group with the larger y supplies its bottom style and the other group its header style;
     * a null header style passes.
     */
    private boolean checkFontStyle(VertexGroup a, VertexGroup b) {
        if (a.getBbox().getY() > b.getBbox().getY()) {
            FontStyle headerStyleB = b.getHeaderStyle();
            return headerStyleB == null || a.getBottomStyle().equals(headerStyleB);
        } else {
            FontStyle headerStyleA = a.getHeaderStyle();
            return headerStyleA == null || b.getBottomStyle().equals(headerStyleA);
        }
    }

    private boolean checkFontSize(VertexGroup a, VertexGroup b) {
        if (a.getBbox().getY() > b.getBbox().getY()) {
            double headerSizeB = b.getHeaderSize();
            // FONTSIZE_WITH_ONLY_HEADER marks a missing header size, which always passes. Otherwise sizes
            // must agree within 1e-3.
            return headerSizeB == VertexGroup.FONTSIZE_WITH_ONLY_HEADER || Math.abs(a.getBottomSize() - headerSizeB) < 1e-3;
        } else {
            double headerSizeA = a.getHeaderSize();
            return headerSizeA == VertexGroup.FONTSIZE_WITH_ONLY_HEADER || Math.abs(b.getBottomSize() - headerSizeA) < 1e-3;
        }
    }

    /**
     * Returns a mask of the edges on which every non-header vertex lies within 4 of the group
     * mean. Example: lefts 100 and 102 with rights 150 and 170 give mean left 101 (both within 4)
     * and mean right 160 (off by 10), and centers 125 and 136 are off by 5.5 from 130.5, so the
     * result is 1.
     */
    private int getAlign(VertexGroup cluster) {
        List<Vertex> vertexList = null;
        List<Vertex> clusterVertexList = cluster.getVertexList();
/* exclude header from consideration */
        if (cluster.isWithHeader()) {
            vertexList = new ArrayList<>();
            for (int i = 1; i < clusterVertexList.size(); i++)
                vertexList.add(clusterVertexList.get(i));
        } else {
            vertexList = new ArrayList<>(clusterVertexList);
        }
        // A group that is empty or holds only a header gets 7, so it matches every edge test in
        // isAligned.
        if (vertexList.isEmpty())
            return 7;
        boolean left = true, right = true, center = true;
        double l = getLeftCoordinate(vertexList);
        double r = getRightCoordinate(vertexList);
        double m = getCenterCoordinate(vertexList);
        // The loop stops early once no edge can still qualify.
        for (int i = 0; i < vertexList.size() && (left || right || center); i++) {
            Vertex v = vertexList.get(i);
            double ll = v.key.getBbox().leftX;
            double rr = v.key.getBbox().rightX;
            double mm = (ll + rr) / 2.0;
            int ALIGN_THRESHOLD = 4;
            if (Math.abs(l - ll) > ALIGN_THRESHOLD)
                left = false;
            if (Math.abs(r - rr) > ALIGN_THRESHOLD)
                right = false;
            if (Math.abs(m - mm) > ALIGN_THRESHOLD)
                center = false;

        }


        return ((left ? 1 : 0) + (center ? 2 : 0) + (right ? 4 : 0));
    }


    private double getCenterCoordinate(List<Vertex> vertexList) {
        double sum = 0;
        int cnt = 0;
        for (Vertex v : vertexList) {
            sum += v.key.getBbox().leftX + v.key.getBbox().getWidth() / 2.0;
            cnt++;
        }
        if (cnt > 0)
            sum /= cnt;
        return sum;
    }

    private double getRightCoordinate(List<Vertex> vertexList) {
        double sum = 0;
        int cnt = 0;
        for (Vertex v : vertexList) {
            sum += v.key.getBbox().rightX;
            cnt++;
        }
        if (cnt > 0)
            sum /= cnt;
        return sum;
    }

    private double getLeftCoordinate(List<Vertex> vertexList) {
        double sum = 0;
        int cnt = 0;
        for (Vertex v : vertexList) {
            sum += v.key.getBbox().leftX;
            cnt++;
        }
        if (cnt > 0)
            sum /= cnt;
        return sum;
    }

    /**
     * Only edges both clusters share in their masks are tested, each with a tolerance of 5.
     * Example: masks 1 and 3 give 1, so only the left edges are compared.
     */
    private boolean isAligned(double leftA, double rightA, double leftB, double rightB, int alignA, int alignB) {
        double centerA = (leftA + rightA) / 2;
        double centerB = (leftB + rightB) / 2;
        int logicalAndAlign = alignA & alignB;
        return (logicalAndAlign % 2 == 1 && Math.abs(leftA - leftB) < 5) || ((logicalAndAlign >> 1) % 2 == 1 && Math.abs(centerA - centerB) < 5) || ((logicalAndAlign >> 2) % 2 == 1 && Math.abs(rightA - rightB) < 5);
    }

}
