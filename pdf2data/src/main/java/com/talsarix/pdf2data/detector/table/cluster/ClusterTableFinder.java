package com.talsarix.pdf2data.detector.table.cluster;

import com.talsarix.pdf2data.detector.table.cluster.structure.Table;
import com.talsarix.pdf2data.detector.table.cluster.structure.Vertex;
import com.talsarix.pdf2data.detector.table.cluster.structure.VertexGroup;
import com.talsarix.pdf2data.detector.table.frequency.FreqTableFinder;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.structure.text.TPITable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Public class serving as the facade for all business logic of finding tables
 *
 */
public class ClusterTableFinder {
    private List<Vertex> vertexList = new ArrayList<>();
    
    /** a list of clusters for columns that are built before processing the headers */
    private List<VertexGroup> initialClusters = new ArrayList<>();
    
    private List<String> headers;
    
    /** specifies the format of headers: "simple" or "regexp" */
    private String format;

    
    public ClusterTableFinder(List<String> headers, String format) {
        // Copied so that later changes to the caller's list do not affect matching.
        this.headers = new ArrayList<String>(headers);
        this.format = format;
    }

    
    /**
     * Finds all tables on a page
     *
     * @param sentenceList list of TPIGroup objects form which the tables are built from
     * @param mainColumn the number of column with word labels to base cells on
     * @return the list of Table objects with textual cells and properties
     */
    public List<TPITable> getTables(List<TPIGroup> sentenceList, int mainColumn) {
        // Get the columns, build of vertex clusters
        List<VertexGroup> postProcessingClusters = getClustersForColumns(sentenceList);
        List<VertexGroup> columns = new TableRecognizer().getColumns(postProcessingClusters);
        // Get tables from those columns
        List<Table> tables = new TableRecognizer().getTables(columns);
        // Tables are processed and returned in Table's natural order.
        Collections.sort(tables);
        List<TPITable> tpiTables = new ArrayList<>();
        for (Table table : tables) {
            TPITable tpiTable = new CellRecognizer().getCells(table, mainColumn);
            // No column suits row forming. Fall back to FreqTableFinder, limited to this table's
            // box and fed with every word of every column.
            if(tpiTable == null) {
                FreqTableFinder tableFinder = new FreqTableFinder();
                tableFinder.setBorders(table.getBbox());
                
                List<TPIGroup> tpiGroups = new ArrayList<>();
                for(VertexGroup vg : table.getColumns())
                    for(Vertex vertex : vg.getVertexList())
                        tpiGroups.add(vertex.key);
                tpiTable = tableFinder.getTable(tpiGroups);
            }
            tpiTables.add(tpiTable);
        }
        return tpiTables;
    }

    
    @SuppressWarnings("unused")
    /**
     * Finds the tables that satisfy the parameters given in a header list
     * 
     * @param table the table to filter
     * @return a list of relevant tables to analyze further 
     */
    private List<Table> filterByHeaders(Table table) {
        List<Table> tables = new ArrayList<>();
        List<String> tableHeaders = new ArrayList<>();
        for (VertexGroup x : table.getColumns()) {
            // Each column's first vertex is taken as its header, so every column must have at
            // least one vertex.
            String s = x.getVertexList().get(0).key.toString();
            tableHeaders.add(s);
        }
        // A table with fewer columns than headers cannot match.
        if (tableHeaders.size() < headers.size()) {
            return tables;
        }
        // Headers must match a contiguous run of columns in order. Each start column is tried, so
        // several matching runs yield several trimmed tables.
        for (int leftColumn = 0; leftColumn < tableHeaders.size(); leftColumn++) {
            boolean flag = true;
            int currentHeader = 0;

            while (flag && currentHeader < headers.size()
                    && currentHeader + leftColumn < tableHeaders.size()) {
                switch (format) {
                case "simple":
                    // An empty header acts as a wildcard for any column.
                    if (tableHeaders.get(leftColumn + currentHeader).equals(headers.get(currentHeader))
                            || headers.get(currentHeader).equals("")) {
                        currentHeader++;
                    } else {
                        flag = false;
                    }
                    break;
                case "regexp":
                    // String.matches needs the whole header text to match the pattern.
                    if (tableHeaders.get(leftColumn + currentHeader).matches(headers.get(currentHeader))) {
                        currentHeader++;
                    } else {
                        flag = false;
                    }
                    break;
                }
            }
            // A run cut off by the right edge leaves currentHeader short and is rejected. With 5
            // columns and 2 headers matching from column 3, columns 3 and 4 are kept.
            if (flag && currentHeader >= headers.size()) {
                tables.add(trim(table, leftColumn, leftColumn + headers.size()));
            }
        }
        return tables;
    }

    /**
     * Removes extra columns from the table.
     * 
     * @param table that needs to be trimmed
     * @param leftColumn number of a left relevant column
     * @param rightColumn number of a right relevant column
     * @return new table with columns from leftColumn to rightColumn  
     */
    private Table trim(Table table, int leftColumn, int rightColumn) {
        Table newTable = new Table();

        // rightColumn is exclusive.
        for (int i = leftColumn; i < rightColumn; i++) {
            newTable.add(table.getColumns().get(i));
        }
        return newTable;
    }

    /**
     * Method that creates clusters for columns of table by manipulating 
     * the following algorithms:
     * <ul> <li>{@link com.talsarix.pdf2data.detector.table.cluster.ClusterBuilder#preprocess(List) Word grouping}
     *  <li>{@link com.talsarix.pdf2data.detector.table.cluster.InitialClusters#make(List) Initial clustering}
     *  <li>{@link com.talsarix.pdf2data.detector.table.cluster.PostProcessor#make(List, List) Post processing}
     * </ul>
     */
    private List<VertexGroup> getClustersForColumns(List<TPIGroup> sentenceList) {
        ClusterBuilder clusterBuilder = new ClusterBuilder();
        List<List<TPISentence>> wordList = clusterBuilder.preprocess(sentenceList);

        // InitialClusters reads the builder's maps and line list in its constructor, so it is
        // created only after preprocess has run.
        initialClusters = new InitialClusters(clusterBuilder, headers, format).make(wordList);
        // initialClusters is replaced on each call.
        return new PostProcessor().make(vertexList, initialClusters);

    }
}
