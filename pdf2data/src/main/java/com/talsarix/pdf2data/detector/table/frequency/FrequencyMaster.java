/*
 * Builds coverage profiles along one page axis from text groups whose text is not whitespace. Each
 * method keeps only the groups whose bounding box lies wholly inside a band on the other axis,
 * then adds box area into fixed-width bins. Bins at a box's edges get only the fraction of the
 * unit the box covers.
 */
package com.talsarix.pdf2data.detector.table.frequency;

import com.talsarix.pdf2data.detector.BunchFinder;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class FrequencyMaster {
    public static double[] getXFrequency(List<TPIGroup> collection, double lowY, double topY, double pageSizeX) {
        // There is one bin per unit of x, and bin j covers [j, j+1); each covered unit adds the
        // box height.
        double[] freqArr = new double[(int) Math.ceil(pageSizeX)];
        List<TPIGroup> list = new ArrayList<TPIGroup>();
        for (TPIGroup x : collection) {
            if (!BunchFinder.isWhitespace(x.toString())) {
                list.add(x);
            }
        }
        for (TPIGroup group : list) {
            Rectangle rect = group.getBbox();
            if (rect.getY() >= lowY && rect.getY() + rect.getHeight() <= topY) {
                for (int j = (int) Math.ceil(rect.getX()); j < Math.floor(rect.getX() + rect.getWidth()); j++) {
                    freqArr[j] += rect.getHeight();
                }
                // For example, with x=2.3 and width 1.5 the loop covers no whole bin, so bin 2
                // gets 0.7 of the height and bin 3 gets 0.8.
                if (Math.floor(rect.getX()) != Math.ceil(rect.getX()))
                    freqArr[(int) Math.floor(rect.getX())] += (1 - rect.getX() + (int) rect.getX()) * rect.getHeight();
                if (Math.floor(rect.getX() + rect.getWidth()) != Math.ceil(rect.getX() + rect.getWidth()))
                    freqArr[(int) Math.floor(rect.getX() + rect.getWidth())] += (rect.getX() + rect.getWidth() - (int) (rect.getX() + rect.getWidth())) * rect.getHeight();
            }
        }
        return freqArr;
    }

    static double[] getYFrequency(List<TPIGroup> collection, double leftX, double rightX, double pageSizeY) {

        // There are two bins per unit of y: bin 2j covers [j, j+0.5) and bin 2j+1 covers [j+0.5,
        // j+1), each weighted by the box width.
        double[] freqArr = new double[(int) Math.ceil(pageSizeY) * 2];
        List<TPIGroup> list = new ArrayList<TPIGroup>();
        for (TPIGroup x : collection) {
            if (!BunchFinder.isWhitespace(x.toString())) {
                list.add(x);
            }
        }
        for (TPIGroup group : list) {
            Rectangle rect = group.getBbox();
            if (rect.getX() >= leftX && rect.getX() + rect.getWidth() <= rightX) {
                for (int j = (int) Math.ceil(rect.getY()); j < Math.floor(rect.getY() + rect.getHeight()); j++) {
                    freqArr[2 * j] += 0.5 * rect.getWidth();
                    freqArr[2 * j + 1] += 0.5 * rect.getWidth();
                }
                // If the box starts in the upper half of a unit, only that half gets credit.
                // Otherwise the lower half gets its remainder and the upper half is full. For
                // example, y=4.2 adds 0.3 of the width to bin 8 and 0.5 to bin 9.
                if (Math.floor(rect.getY()) != Math.ceil(rect.getY())) {
                    int k = (int) Math.floor(rect.getY());
                    double v = rect.getY() - (int) rect.getY();
                    if (rect.getY() - (int) rect.getY() > 0.5) {
                        freqArr[2 * k + 1] += (1 - v) * rect.getWidth();
                    } else {
                        freqArr[2 * k] += (0.5 - v) * rect.getWidth();
                        freqArr[2 * k + 1] += 0.5 * rect.getWidth();
                    }
                }
                // The end unit mirrors the start: a fraction v below 0.5 credits only the lower
                // half, otherwise the lower half is full and the upper half gets v-0.5.
                if (Math.floor(rect.getY() + rect.getHeight()) != Math.ceil(rect.getY() + rect.getHeight()))
                {
                    int k = (int) Math.floor(rect.getY() + rect.getHeight());
                    double v = rect.getY() + rect.getHeight() - (int) (rect.getY() + rect.getHeight());
                    if (v < 0.5) {
                        freqArr[2 * k] += (v) * rect.getWidth();
                    } else {
                        freqArr[2 * k] += 0.5 * rect.getWidth();
                        freqArr[2 * k + 1] += (v - 0.5) * rect.getWidth();
                    }
                }

            }
        }
        return freqArr;
    }
}
