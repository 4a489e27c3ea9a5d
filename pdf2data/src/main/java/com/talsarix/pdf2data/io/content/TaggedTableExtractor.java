/*
 * Turns tagged-table structure (rows of cells that list marked-content ids per page) into text
 * tables by matching each id with the page text groups that carry it. extractTaggedTables is the
 * entry point. It checks row widths, normalises the pages into bunches, indexes the bunches by
 * mcid, builds one TPITable per MCID table and files the non-empty tables by page into
 * recognizedTables. Subclasses supply extractMCIDTables and may prune rows with removeEmptyRows.
 * Calling useBadTables skips the width check and reorders row cells by horizontal position.
 */
package com.talsarix.pdf2data.io.content;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.tagging.MCIDTable;
import com.talsarix.pdf2data.structure.tagging.MCIDTableCell;
import com.talsarix.pdf2data.structure.tagging.MCIDTableRow;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.talsarix.pdf2data.util.StructTransformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TaggedTableExtractor {
    /**
     * When set, tables with uneven row widths are kept and the cells of each qualifying row are
     * sorted by position.
     */
    private boolean useBadTables = false;
    /**
     * Holds one list of tables per page at index page - 1; each extractTaggedTables call replaces
     * or clears it.
     */
    private List<List<TPIGroup>> recognizedTables = new ArrayList<>();

    public List<TPIGroup> getTables(int pageIdx) {
        // An out-of-range 0-based index yields a fresh empty list instead of an exception; for
        // example, index 5 with three pages.
        return ArithmeticUtil.isBetween(0, pageIdx, recognizedTables.size() - 1) ?
                recognizedTables.get(pageIdx) : new ArrayList<>();
    }

    public List<List<TPIGroup>> getTables() {
        return recognizedTables;
    }
    
    public void useBadTables(){
        useBadTables = true;
    }
    
    public void extractTaggedTables(List<MCIDTable> mcidTables, List<List<TPIGroup>> structs) {
        // && binds tighter than ||, so the result is empty when there are no tables, or when
        // strict mode is on and some rows differ in width.
        if (mcidTables.isEmpty() || !useBadTables && !areTableCorrect(mcidTables)) {
            // tables are absent or contain rows with different amount of cells
            recognizedTables = new ArrayList<>();
            return;
        }
        List<List<TPIGroup>> bunchList = new ArrayList<>();
        // If any page list starts with a PIBunch, the whole input is used as is and pages
        // converted so far are dropped; otherwise each page, even an empty one, is converted to
        // bunches.
        for (List<TPIGroup> structList : structs) {
            if (!structList.isEmpty() && structList.get(0) instanceof PIBunch) {
                bunchList = structs;
                break;
            }
            bunchList.add(StructTransformer.toBunches(structList));
        }
        List<Map<Integer, List<TPIGroup>>> mcidLists = createMcidMap(bunchList);
        List<TPIGroup> tagTables = mapMcidToText(mcidTables, mcidLists);
        recognizedTables.clear();
        // One slot is created per page before filling, so getPage() - 1 indexes it; a table on
        // page 2 goes to slot 1.
        for (int i = 0; i < bunchList.size(); i++) {
            recognizedTables.add(new ArrayList<>());
        }
        for (TPIGroup table : tagTables) {
            TPITable t = (TPITable) table;
            // Empty tables are dropped; empty rows are removed only after the table has been
            // filed.
            if (!t.isEmpty()) {
                recognizedTables.get(table.getPage() - 1).add(t);
                t.removeEmptyRows();
            }
        }
    }

    public abstract List<MCIDTable> extractMCIDTables(DocumentSource source) throws IOException, InterruptedException;
    
    protected void removeEmptyRows(List<MCIDTable> mcidTables) {
        for (MCIDTable table : mcidTables) {
            List<MCIDTableRow> mcidRows = table.getRows();
            // Iterating backwards means a removal never shifts the indices still to be visited.
            for (int i = (mcidRows.size() - 1); i >= 0; i--) {
                MCIDTableRow row = mcidRows.get(i);
                if (row.isEmpty()) {
                    mcidRows.remove(i);
                }
            }
        }
    }
    
    /**
     * A table passes when all its rows have the same cell count as its first row, and an empty
     * table passes. One mismatch in any table rejects the whole set; for example, rows of 3, 3 and
     * 2 cells.
     */
    private boolean areTableCorrect(List<MCIDTable> mcidTables) {
        for (MCIDTable mcidTable : mcidTables) {
            // -1 marks that no row has been seen yet in this table.
            int columns = -1;
            for (MCIDTableRow mcidRow : mcidTable.getRows()) {
                if (columns == -1) {
                    columns = mcidRow.getCells().size();
                } else if (columns != mcidRow.getCells().size()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For each MCID cell, collects the bunches stored under that mcid in each referenced page's
     * map and joins them into sentences. A row is kept only if at least one cell has text, and row
     * indices keep their MCID position, so dropped rows leave gaps.
     */
    private List<TPIGroup> mapMcidToText(List<MCIDTable> mcidTables, List<Map<Integer, List<TPIGroup>>> bunchMaps) {
        List<TPIGroup> tables = new ArrayList<>();
        for (MCIDTable mcidTable : mcidTables) {
            TPITable lineBunchTable = new TPITable();
            List<MCIDTableRow> rows = mcidTable.getRows();
            for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
                MCIDTableRow mcidRow = rows.get(rowIdx);
                TPIRow lineBunchRow = new TPIRow(rowIdx);
                List<MCIDTableCell> cells = mcidRow.getCells();
                for (int cellIdx = 0; cellIdx < cells.size(); cellIdx++) {
                    MCIDTableCell mcidCell = cells.get(cellIdx);
                    TPITableCell lineBunchCell = new TPITableCell(rowIdx, cellIdx);
                    for (MCIDTableCell.ID id : mcidCell.getMcids()) {
                        // Page indices in ids are 1-based, so pageIdx 1 reads map 0; ids past the
                        // last page are skipped.
                        if (id.pageIdx <= bunchMaps.size() && bunchMaps.get(id.pageIdx - 1) != null) {
                            List<TPIGroup> bunches = bunchMaps.get(id.pageIdx - 1).get(id.mcid);
                            if (bunches != null) {
                                lineBunchCell.addAll(bunches);
                            }
                        }
                    }
                    lineBunchCell.setContent(StructTransformer.toSentences(lineBunchCell.getContent()));
                    lineBunchRow.addCell(lineBunchCell);
                }
                if (useBadTables) {
                    sort(lineBunchRow);
                }
                for (TPITableCell cell : lineBunchRow.getCells()) {
                    if (!cell.toString().isEmpty()) {
                        lineBunchTable.addRow(lineBunchRow);
                        break;
                    }
                }
            }
            tables.add(lineBunchTable);
        }
        return tables;
    }

    /**
     * Sorts only rows whose cells all have text and lie on one page; any other row keeps its
     * order.
     */
    private void sort(TPIRow row){
        List<TPITableCell> cells = row.getCells();
        // Integer.MIN_VALUE marks that no cell's page has been recorded yet.
        int page = Integer.MIN_VALUE;
        for (TPITableCell cell : cells) {
            if (cell.toString().isEmpty()){
                return;
            }
            if (page == Integer.MIN_VALUE){
                page = cell.getPage();
            } else if (page != cell.getPage()){
                return;
            }
        }
        // Page is compared only when both cells are non-empty; ties and other cases fall back to
        // the left x of the bounding box, so cells run left to right.
        Collections.sort(cells, new Comparator<TPITableCell>() {
            @Override
            public int compare(TPITableCell cell1, TPITableCell cell2) {
                if (!cell1.isEmpty() && !cell2.isEmpty()){
                    int result = Integer.compare(cell1.getPage(), cell2.getPage());
                    if (result != 0){
                        return result;
                    }
                }
                return Double.compare(cell1.getBbox().leftX, cell2.getBbox().leftX);
            }
        });
    }
    
    /**
     * Builds one map per page from mcid to the bunches whose first piece carries that mcid, kept
     * in input order. A bunch is keyed only by its first piece, so a bunch with mixed ids is found
     * under that one id.
     */
    private List<Map<Integer, List<TPIGroup>>> createMcidMap(List<List<TPIGroup>> lists) {
        List<Map<Integer, List<TPIGroup>>> maps = new ArrayList<>();
        for (List<TPIGroup> list : lists) {
            Map<Integer, List<TPIGroup>> pageMap = new HashMap<>();
            for (TPIGroup bunch : list) {
                int mcid = bunch.getPieceInfoList().get(0).getMcid();
                if (pageMap.containsKey(mcid)) {
                    pageMap.get(mcid).add(bunch);
                } else {
                    List<TPIGroup> bunches = new ArrayList<>();
                    bunches.add(bunch);
                    pageMap.put(mcid, bunches);
                }
            }
            maps.add(pageMap);
        }
        return maps;
    }
}
