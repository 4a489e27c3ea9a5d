/*
 * Declares how recognition results are written into a PDF and supplies shared helpers for that.
 * Four abstract overloads take a DocumentSource, a target given as a file path or an OutputStream,
 * and results given either as a map from names to lists of TPIGroup lists or as a ParsingResult.
 * The concrete overloads only wrap a path or InputStream into a DocumentSource and delegate to the
 * matching abstract one. The two getAnswersRectangles helpers flatten either result form into one
 * rectangle list per page, using each element's own page number, with tables contributing one box
 * per page they cover.
 */
package com.talsarix.pdf2data.io.pdf;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.result.ParsingResult;
import com.talsarix.pdf2data.result.ResultElement;
import com.talsarix.pdf2data.result.ResultTable;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPITable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Annotates PDF document.
 */
public abstract class PdfWriter {

    /**
     * Subclasses implement these four forms; every concrete overload in this class ends in one of
     * them, chosen by target type and result type.
     */
    public abstract void writeResultsToPDF(DocumentSource source, String outputFile, Map<String, List<List<TPIGroup>>> recognizedElements) throws IOException;

    public abstract void writeResultsToPDF(DocumentSource source, OutputStream outputStream, Map<String, List<List<TPIGroup>>> recognizedElements) throws IOException;

    public abstract void writeResultsToPDF(DocumentSource source, String outputFile, ParsingResult results) throws IOException;

    public abstract void writeResultsToPDF(DocumentSource source, OutputStream outputStream, ParsingResult results) throws IOException;

    public void writeResultsToPDF(String src, String dest, Map<String, List<List<TPIGroup>>> results) throws IOException {
        // Both src and dest are paths; only the input is wrapped, so the path-target abstract form
        // does the writing.
        writeResultsToPDF(new DocumentSource(src), dest, results);
    }

    public void writeResultsToPDF(InputStream inputStream, OutputStream outputStream, Map<String, List<List<TPIGroup>>> results) throws IOException {
        // Only the input stream is wrapped; the output stream is handed on as given.
        writeResultsToPDF(new DocumentSource(inputStream), outputStream, results);
    }

    public void writeResultsToPDF(String src, String dest, ParsingResult result) throws IOException {
        writeResultsToPDF(new DocumentSource(src), dest, result);
    }

    public void writeResultsToPDF(InputStream inputStream, OutputStream outputStream, ParsingResult result) throws IOException {
        writeResultsToPDF(new DocumentSource(inputStream), outputStream, result);
    }

    /**
     * Returns one rectangle list per page, where index 0 is page 1. The page count comes from the
     * first entry with a non-null, non-empty outer list. Every page number used must fit that
     * count, or get throws IndexOutOfBoundsException.
     */
    protected List<List<Rectangle>> getAnswersRectangles(Map<String, List<List<TPIGroup>>> recognizedElements) {
        List<List<Rectangle>> areas = new ArrayList<List<Rectangle>>();

        // An empty map yields an empty list.
        if (recognizedElements.isEmpty()) return areas;

        // If every value is null or empty, size stays 0 and no page lists are made; the loop below
        // then meets no groups, so the result is empty.
        int size = 0;
        for(Map.Entry<String, List<List<TPIGroup>>> entry : recognizedElements.entrySet()){
            if(entry.getValue() == null || entry.getValue().isEmpty()) continue;
            // The first usable entry in map iteration order sets the count; for example, a first
            // value with 3 inner lists creates areas[0] to areas[2].
            size = entry.getValue().size();
            break;
        }

        for (int i = 0; i < size; i++) {
            areas.add(new ArrayList<Rectangle>());
        }

        for(Map.Entry<String, List<List<TPIGroup>>> entry : recognizedElements.entrySet()){
            List<List<TPIGroup>> lists = entry.getValue();
            if (lists == null) continue;
            for (List<TPIGroup> list : lists) {
                // The position of an inner list is not used here; each group's own page number
                // decides where its box goes.
                for (TPIGroup group : list) {
                    // A table can span pages, so each bbox is filed under its own 1-based page
                    // key. For example, {2: r1, 3: r2} adds r1 to areas[1] and r2 to areas[2].
                    if (group instanceof TPITable) {
                        for(Map.Entry<Integer, Rectangle> entry1 : ((TPITable)group).getBboxes().entrySet()){
                            areas.get(entry1.getKey() - 1).add(entry1.getValue());
                        }
                        continue;
                    }
                    // Page p goes to areas[p - 1], so a group on page 1 fills areas[0].
                    areas.get(group.getPage() - 1).add(group.getBbox());
                }
            }
        }
        return areas;
    }

    /**
     * Uses the same page-count rule as the map overload, with ResultTable bboxes keyed by 1-based
     * page.
     */
    protected List<List<Rectangle>> getAnswersRectangles(ParsingResult result) {
        List<List<Rectangle>> areas = new ArrayList<List<Rectangle>>();
        Map<String, List<List<ResultElement>>> results = result.getAllResults();
        // No empty-map check is needed: an empty map leaves size at 0 and both loops do nothing,
        // giving an empty list.
        int size = 0;

        for(Map.Entry<String, List<List<ResultElement>>> entry : results.entrySet()){
            if(entry.getValue() == null || entry.getValue().isEmpty()) continue;
            size = entry.getValue().size();
            break;
        }

        for (int i = 0; i < size; i++) {
            areas.add(new ArrayList<Rectangle>());
        }

        for(Map.Entry<String, List<List<ResultElement>>> entry : results.entrySet()){
            List<List<ResultElement>> lists = entry.getValue();
            if (lists == null) continue;
            for (List<ResultElement> list : lists) {
                for (ResultElement group : list) {
                    if (group instanceof ResultTable) {
                        for(Map.Entry<Integer, Rectangle> entry1 : ((ResultTable)group).getBboxes().entrySet()){
                            areas.get(entry1.getKey() - 1).add(entry1.getValue());
                        }
                        continue;
                    }
                    areas.get(group.getPage() - 1).add(group.getBbox());
                }
            }
        }
        return areas;
    }

}
