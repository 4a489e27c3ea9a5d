/*
 * Holds vertices kept sorted by their bounding boxes, together with the union box of them all, and
 * reports bold, italic and font size from the first text piece of the first and last vertex. When
 * the group is marked as having a header, vertex 0 is taken as that header and the header style
 * and size come from vertex 1 instead. Group ids come from a static counter unless replaced
 * through setId, and tableId stays -1 until set.
 */
package com.talsarix.pdf2data.detector.table.cluster.structure;

import com.talsarix.pdf2data.detector.table.cluster.FontStyle;
import com.talsarix.pdf2data.structure.TextPieceInfo;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.RectComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VertexGroup implements Comparable<VertexGroup> {

    /**
     * Returned by getHeaderSize when the group holds only its header; Double.MIN_VALUE is the
     * smallest positive double, not a negative number.
     */
    public final static double FONTSIZE_WITH_ONLY_HEADER = Double.MIN_VALUE;

    private static int nextColumnId = 0;

    private List<Vertex> vertexList;
    private Rectangle bbox;
    private int id;
    private int tableId = -1;

    private boolean withHeader = false;

    public VertexGroup() {
        this.id = nextColumnId++;
        vertexList = new ArrayList<Vertex>();
        bbox = new Rectangle();
    }

    //recalculate this bbox
    public void recalculateBbox() {
        // The box is rebuilt from an empty Rectangle, so it also shrinks after vertices are
        // removed through the live list that getVertexList returns.
        bbox = new Rectangle();
        for (Vertex v : vertexList) {
            bbox = Rectangle.union(bbox, v.key.getBbox());
        }
    }

    public void add(Vertex v) {
        vertexList.add(v);
        // Re-sorting on every insert keeps index 0 and the last index valid for the header and
        // bottom lookups, at the cost of a full sort per add.
        Collections.sort(vertexList);
        bbox = Rectangle.union(bbox, v.key.getBbox());
    }

    public FontStyle getHeaderStyle() {
        FontStyle fs = new FontStyle();

        // a group holding only its header has no body style
        if (withHeader && vertexList.size() == 1)
            return null;

        // On an empty group get(0) throws IndexOutOfBoundsException; only the first piece of the
        // chosen vertex decides the style.
        TextPieceInfo firstGlyph;
        if (!withHeader)
            firstGlyph = (TextPieceInfo) vertexList.get(0).key.getPieceInfoList().get(0);
        else
            firstGlyph = (TextPieceInfo) vertexList.get(1).key.getPieceInfoList().get(0);

        fs.isBold = firstGlyph.isBold();
        fs.isItalic = firstGlyph.isItalic();

        return fs;
    }

    public FontStyle getBottomStyle() {
        FontStyle fs = new FontStyle();

        // The last vertex is used even when it is the only vertex and is the header.
        TextPieceInfo firstGlyph = (TextPieceInfo) vertexList.get(vertexList.size() - 1).key.getPieceInfoList().get(0);
        fs.isBold = firstGlyph.isBold();
        fs.isItalic = firstGlyph.isItalic();

        return fs;
    }

    public double getHeaderSize() {
        // a group holding only its header has no body size
        if (withHeader && vertexList.size() == 1)
            return FONTSIZE_WITH_ONLY_HEADER;

        TextPieceInfo firstGlyph;
        if (!withHeader)
            firstGlyph = (TextPieceInfo) vertexList.get(0).key.getPieceInfoList().get(0);
        else
            firstGlyph = (TextPieceInfo) vertexList.get(1).key.getPieceInfoList().get(0);

        return firstGlyph.getFontSize();
    }

    public double getBottomSize() {
        TextPieceInfo firstGlyph = (TextPieceInfo) vertexList.get(vertexList.size() - 1).key.getPieceInfoList().get(0);
        return firstGlyph.getFontSize();
    }

    @Override
    public int compareTo(VertexGroup o) {
        // Groups order by their union boxes, the same way their vertices order.
        return new RectComparator().compare(bbox, o.bbox);
    }

    public void add(VertexGroup other) {
        // Adds one vertex at a time, so the list is re-sorted per vertex, and both groups
        // afterwards hold the same Vertex objects.
        for (Vertex vertex : other.vertexList)
            add(vertex);
    }

    public List<Vertex> getVertexList() {
        return vertexList;
    }

    public Rectangle getBbox() {
        return bbox;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public boolean isWithHeader() {
        return withHeader;
    }

    public void setWithHeader(boolean withHeader) {
        this.withHeader = withHeader;
    }

    public boolean isOneWordPerLine(){
        for (Vertex v : vertexList)
            if (v.key.toString().split(" ").length > 1)
                return false;
        return true;
    }

}
