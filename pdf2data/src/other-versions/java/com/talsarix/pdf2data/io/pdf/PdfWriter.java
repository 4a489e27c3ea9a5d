/*
 * Base for writers that mark recognized results on a PDF, with two inputs: grouped TPIGroup maps
 * and ParsingResult objects. Each input can go from file path to file path or from stream to
 * stream. The shared helpers flatten either kind of result into one list of bounding rectangles
 * per page, which subclasses can draw onto the document.
 */
package com.talsarix.pdf2data.io.pdf;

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
 * Writes parsing result to the PDF.
 *
 */
public abstract class PdfWriter {

    public abstract void writeResultsToPDF(String src, String dest, Map<String, List<List<TPIGroup>>> results) throws IOException;

    public abstract void writeResultsToPDF(InputStream inputStream, OutputStream outputStream, Map<String, List<List<TPIGroup>>> results) throws IOException;

    public abstract void writeResultsToPDF(String src, String dest, ParsingResult result) throws IOException;

    public abstract void writeResultsToPDF(InputStream inputStream, OutputStream outputStream, ParsingResult result) throws IOException;

    /**
     * Every group's bounding box goes into the list for its page, whatever map key it came from.
     * The outer list's index i holds the boxes for page i + 1.
     */
    protected List<List<Rectangle>> getAnswersRectangles(Map<String, List<List<TPIGroup>>> recognizedElements){
        List<List<Rectangle>> areas = new ArrayList<>();
        if (recognizedElements.isEmpty()) return areas;
        // The page count is the outer size of whichever map entry iteration yields first. Every
        // entry is therefore expected to have the same outer size, and every page number used
        // below must be between 1 and that size.
        int size = 0;
        for (Map.Entry<String, List<List<TPIGroup>>> entry : recognizedElements.entrySet()) {
            size = entry.getValue().size();
            break;
        }
        for (int i = 0; i < size; i++) {
            areas.add(new ArrayList<>());
        }
        for (Map.Entry<String, List<List<TPIGroup>>> entry : recognizedElements.entrySet()) {
            List<List<TPIGroup>> lists = entry.getValue();
            for (List<TPIGroup> list : lists) {
                for (TPIGroup group : list) {
                    // A table can span pages, so each of its per-page boxes is filed under its
                    // one-based page key; a table box keyed 2 lands in areas.get(1).
                    if(group instanceof TPITable){
                        for (Map.Entry<Integer, Rectangle> entry2 : ((TPITable)group).getBboxes().entrySet()) {
                            areas.get(entry2.getKey()-1).add(entry2.getValue());
                        }
                    }
                    else {
                        areas.get(group.getPage()-1).add(group.getBbox());
                    }
                }
            }
        }
        return areas;
    }

    /**
     * Works the same way as the TPIGroup overload. An empty result map needs no early return here,
     * since the size stays 0 and an empty list comes back.
     */
    protected List<List<Rectangle>> getAnswersRectangles(ParsingResult result){
        List<List<Rectangle>> areas = new ArrayList<>();
        Map<String, List<List<ResultElement>>> results = result.getAllResults();
        int size = 0;
        for (Map.Entry<String, List<List<ResultElement>>> entry : results.entrySet()) {
            size = entry.getValue().size();
            break;
        }
        for (int i = 0; i < size; i++) {
            areas.add(new ArrayList<>());
        }
        for (Map.Entry<String, List<List<ResultElement>>> entry : results.entrySet()) {
            List<List<ResultElement>> lists = entry.getValue();
            for (List<ResultElement> list : lists) {
                for (ResultElement group : list) {
                    if(group instanceof ResultTable){
                        for (Map.Entry<Integer, Rectangle> entry2 : ((ResultTable)group).getBboxes().entrySet()) {
                            areas.get(entry2.getKey()-1).add(entry2.getValue());
                        }
                    }
                    else {
                        areas.get(group.getPage()-1).add(group.getBbox());
                    }
                }
            }
        }
        return areas;
    }
}
