package com.talsarix.pdf2data.structure.text;

import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.ArithmeticUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Class TPIRow is used to store all data for one "row" in TPITable.
 * Each row is represented as list of {@link TPITableCell} cells.
 */
public class TPIRow {

  private List<TPITableCell> cells;

  private Rectangle bbox;

  private int rowIdx;

  public Rectangle getBbox() {
    return bbox;
  }

  public void setBbox(final Rectangle bbox) {
    this.bbox = bbox;
  }

  public TPIRow() {
    cells = new ArrayList<>();
    bbox = new Rectangle();
  }

  /**
   * Creates an empty row with the given index in its table.
   *
   * @param rowIdx index of the row
   */
  public TPIRow(final int rowIdx) {
    this();
    this.rowIdx = rowIdx;
  }

  public void addCell(final TPITableCell cell) {
    cells.add(cell);
    bbox = Rectangle.union(bbox, cell.getBbox());
  }

  public List<TPITableCell> getCells() {
    return cells;
  }

  public List<PieceInfo> getPieceInfoList() {
    List<PieceInfo> tpiList = new ArrayList<>();
    for (TPITableCell x : cells) {
      tpiList.addAll(x.getPieceInfoList());
    }
    return tpiList;
  }

  /**
   * Checks if row is empty.
   *
   * @return TRUE if row is empty and FALSE otherwise
   */
  public boolean isEmpty() {
    // A row with no cells, or with only empty cells, counts as empty.
    for (TPITableCell cell : cells) {
      if (!cell.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Method to recalculate bounding box for the row.
   */
  public void updateBbox() {
    List<Rectangle> list = new ArrayList<>();
    for (TPITableCell cell : cells) {
      Rectangle tpiTableCellBbox = cell.getBbox();
      list.add(tpiTableCellBbox);
    }
    // Rebuilt from the remaining cells because union can only grow the box.
    bbox = Rectangle.union(list);
  }

  /**
   * Returns page number of the row.
   *
   * @return page number of the row
   */
  public int getPage() {
    // Page comes from the first non-empty cell, or -1 if no cell is non-empty.
    for (TPITableCell cell : cells) {
      if (!cell.isEmpty()) {
        return cell.getPage();
      }
    }
    return -1;
  }

  TPITableCell getCell(final int index) {
    // Returns null instead of a cell when ArithmeticUtil.isBetween rejects the index.
    if (ArithmeticUtil.isBetween(0, index, cells.size())) {
      return cells.get(index);
    }
    return null;
  }

  /**
   * All sentences of all given lines go into one new cell, which is appended as the last cell.
   */
  void add(final List<TPILine> sentences) {
    TPITableCell cell = new TPITableCell();
    for (TPILine currentLine : sentences) {
      for (TPISentence tpiSentence : currentLine.getSet()) {
        cell.add(tpiSentence);
      }
    }
    addCell(cell);
  }

  void removeCell(final int index) {
    cells.remove(index);
    updateBbox();
  }


  public Line getBaseline() {

    if (cells == null || cells.isEmpty()) {
      return null;
    }
    // Finds the first cell with a non-null baseline; returns null if there is none.
    int i;
    for (i = 0; i < cells.size(); i++) {
      if (cells.get(i).getBaseline() != null) {
        break;
      }
    }
    if (i == cells.size()) {
      return null;
    }
    return cells.get(i).getBaseline();
  }

}
