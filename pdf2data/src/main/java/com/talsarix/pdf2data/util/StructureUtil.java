/*
 * Decides whether a table group is the first or last non-blank group on a page by scanning the
 * page's other groups for any that lie between the table and the header or footer boundary.
 */
package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.structure.TPIGroup;

import java.util.List;

public class StructureUtil {

    //true if no non-empty group lies between the bottom of the table and the footer line
    public static boolean isTableLastObjectOnThePage(TPIGroup table, List<TPIGroup> objList, double footerLineY) {
        // A null table yields false rather than true.
        if (table == null) {
            return false;
        }
        for (TPIGroup group : objList) {
            // Groups whose text trims to nothing are skipped, so blank groups never block the
            // result.
            if (group.toString().trim().length() <= 0) {
                continue;
            }
            // A group whose top is below the table's bottom and whose bottom is at or above the
            // footer line lies between the table and the footer.
            if (group.getBbox().topY < table.getBbox().bottomY && group.getBbox().bottomY >= footerLineY) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTableFirstObjectOnThePage(TPIGroup table, List<TPIGroup> objList, double headerTopLine) {
        if (table == null) {
            return false;
        }
        for (TPIGroup group : objList) {
            if (group.toString().trim().length() <= 0) {
                continue;
            }
            // A group whose top is below the header line and whose bottom is at or above the
            // table's top lies between the header and the table.
            if (group.getBbox().topY < headerTopLine && group.getBbox().bottomY >= table.getBbox().topY) {
                return false;
            }
        }
        // An empty object list also yields true.
        return true;
    }
}
