/*
 * Base class for extracting table-border lines. Each constructor builds a PdfRenderer at scale 1
 * from a path, a source, or a source with a template. Subclasses must fill listOfBorderLists and
 * numberOfPages, which the getters return unchanged. checkAndAdd is the shared step that sorts
 * each found line into the horizontal or vertical list.
 */
package com.talsarix.pdf2data.io.content;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.template.Template;

import java.io.IOException;
import java.util.List;

/**
 * Holds physical coordinates of lines which create tables.
 * Numeration of pages starts with 0.
 */
public abstract class BorderExtractor {

    /**
     * Threshold in page units below which a rectangle side counts as thin; subclasses compare
     * rectangle sides against it.
     */
    protected static final double MIN_RECT_SIZE = 5;

    protected PdfRenderer pdfRenderer;

    // holds pairs of lines, which make tables
    protected List<PageTableBorders> listOfBorderLists;
    /**
     * Set by subclasses and reported as is by getPageCount.
     */
    protected int numberOfPages;

    public BorderExtractor(String src) throws IOException {
        pdfRenderer = new PdfRenderer.Builder().setScale(1).build(src);
    }

    public BorderExtractor(DocumentSource source) throws IOException {
        pdfRenderer = new PdfRenderer.Builder().setScale(1).build(source, null);
    }

    public BorderExtractor(DocumentSource source, Template template) throws IOException {
        pdfRenderer = new PdfRenderer.Builder().setScale(1).build(source, template);
    }

    public int getPageCount() {
        return numberOfPages;
    }

    public PdfRenderer getPdfRenderer() {
        return pdfRenderer;
    }

    /**
     * page is 0-based, so it indexes listOfBorderLists directly with no offset.
     */
    public PageTableBorders getAllBorders(int page) throws IOException {
        return listOfBorderLists.get(page);
    }

    public List<PageTableBorders> getAllBorders() throws IOException {
        return listOfBorderLists;
    }

    /**
     * Vertical is tested first; a line that passes neither test is added to neither list.
     */
    protected void checkAndAdd(Line line, List<Line> horizontalLines, List<Line> verticalLines) {
        if (line.isVertical()) {
            verticalLines.add(line);
        } else if (line.isHorizontal()) {
            horizontalLines.add(line);
        }
    }
}
