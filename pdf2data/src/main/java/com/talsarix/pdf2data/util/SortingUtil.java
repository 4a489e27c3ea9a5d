/*
 * Orders text bunches for reading. Bunches are sorted by page, then by baseline from the largest Y
 * down, then by left edge. Each bunch starts in its own MergedBunch, and neighbours in that order
 * whose baselines are close are merged into one line group. The groups are sorted the same way,
 * and each group's bunches are output left to right, so bunches on one line stay together even
 * when their baselines differ slightly. mergedMap links each bunch to its current group and is
 * updated on every merge.
 */
package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.structure.PIBunch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorting util that manages phrase items bunches.
 */
public class SortingUtil {

    /**
     * Resorts bunch list: bunches on close baselines are merged into lines,
     * lines go from top to bottom, bunches inside a line from left to right.
     */
    public static List<PIBunch> sort(List<PIBunch> bunchList) {
        // A copy is sorted, so the caller's list keeps its order.
        List<PIBunch> baselineSorted = new ArrayList<>(bunchList);
        Map<PIBunch, MergedBunch> mergedMap = new HashMap<>();
        Collections.sort(baselineSorted, new Comparator<PIBunch>() {
            @Override
            public int compare(PIBunch o1, PIBunch o2) {
                int pageComp = Integer.compare(o1.getPage(), o2.getPage());
                if (pageComp != 0) {
                    return pageComp;
                }
                // The minus sign puts the larger baseline Y first.
                int baselineComp = -Double.compare(o1.getBaselineY(), o2.getBaselineY());
                if (baselineComp == 0) {
                    return Double.compare(o1.getBbox().leftX, o2.getBbox().leftX);
                }
                return baselineComp;
            }
        });
        for (PIBunch bunch : bunchList) {
            mergedMap.put(bunch, new MergedBunch(bunch));
        }
        // Each bunch is checked against its previous and next neighbour in baseline order, so each
        // adjacent pair is checked twice; after a merge, the second check finds both sides in the
        // same group and does nothing.
        for (int baselineIndex = 0; baselineIndex < baselineSorted.size(); baselineIndex++) {
            if (baselineIndex > 0) {
                compareLowerBunch(mergedMap, baselineSorted, baselineIndex);
            }
            if (baselineIndex < baselineSorted.size() - 1) {
                compareUpperBunch(mergedMap, baselineSorted, baselineIndex);
            }
        }

        // One group object can be the value for several bunches, so repeats are removed before
        // sorting.
        List<MergedBunch> mergedBunchList = distinct(new ArrayList<MergedBunch>(mergedMap.values()));
        Collections.sort(mergedBunchList, new Comparator<MergedBunch>() {
            @Override
            public int compare(MergedBunch o1, MergedBunch o2) {
                // The page is taken from the group's first bunch.
                int pageComp = Integer.compare(o1.list.get(0).getPage(), o2.list.get(0).getPage());
                if (pageComp != 0) {
                    return pageComp;
                }
                int comp = -Double.compare(o1.baseline, o2.baseline);
                if (comp == 0) {
                    return Double.compare(o1.bbox.leftX, o2.bbox.leftX);
                }
                else
                    return comp;
            }
        });
        List<PIBunch> sortedBunchList = new ArrayList<>();
        for (MergedBunch bunch : mergedBunchList) {
            Collections.sort(bunch.list, new Comparator<PIBunch>() {
                @Override
                public int compare(PIBunch o1, PIBunch o2) {
                    return Double.compare(o1.getBbox().leftX, o2.getBbox().leftX);

                }
            });
            sortedBunchList.addAll(bunch.list);
        }
        return sortedBunchList;
    }


    private static void compareUpperBunch(Map<PIBunch, MergedBunch> mergedMap, List<PIBunch> baselineSorted, int baselineIndex) {
        int upperBaselineIndex = baselineIndex + 1;
        MergedBunch upperMB = mergedMap.get(baselineSorted.get(upperBaselineIndex));
        MergedBunch currentMB = mergedMap.get(baselineSorted.get(baselineIndex));
        compareMergedBunch(mergedMap, currentMB, upperMB);
    }

    private static void compareLowerBunch(Map<PIBunch, MergedBunch> mergedMap, List<PIBunch> baselineSorted, int baselineIndex) {
        int lowerBaselineIndex = baselineIndex - 1;
        MergedBunch lowerMB = mergedMap.get(baselineSorted.get(lowerBaselineIndex));
        MergedBunch currentMB = mergedMap.get(baselineSorted.get(baselineIndex));
        compareMergedBunch(mergedMap, currentMB, lowerMB);
    }

    private static void compareMergedBunch(Map<PIBunch, MergedBunch> mergedMap, MergedBunch currentMB, MergedBunch otherMB) {
        // Baselines count as close when they differ by less than a quarter of the smaller group
        // height. With heights 10 and 12 the limit is 2.5, so baselines 700 and 698.5 merge while
        // 700 and 696 do not.
        if (otherMB != currentMB && Math.abs(otherMB.baseline - currentMB.baseline) < 0.25 * Math.min(otherMB.bbox.getHeight(), currentMB.bbox.getHeight())) {
            // The group further left absorbs the other, and every bunch of the absorbed group is
            // remapped to the group that remains.
            if (otherMB.bbox.leftX < currentMB.bbox.leftX) {
                otherMB.merge(currentMB);
                for (PIBunch x:currentMB.list) {
                    mergedMap.put(x, otherMB);
                }
            } else {
                currentMB.merge(otherMB);
                for (PIBunch x:otherMB.list) {
                    mergedMap.put(x, currentMB);
                }
            }
        }
    }


    /**
     * Keeps only the last of any elements that are equal, in list order; the cost is quadratic in
     * the list size.
     */
    private static List<MergedBunch> distinct(List<MergedBunch> list) {
        List<MergedBunch> distinct = new ArrayList<>();
        boolean isFound;
        for (int i = 0; i < list.size(); i++) {
            isFound = false;
            for (int j = i + 1; j < list.size() && !isFound; j++) {
                if (list.get(i).equals(list.get(j))) {
                    isFound = true;
                }
            }
            if (!isFound) {
                distinct.add(list.get(i));
            }
        }
        return distinct;
    }

}
