/*
 * Keeps a paragraph as a flat list of sentences rather than lines. Lines are rebuilt on demand, by
 * LinesFinder for toString and by StructTransformer.toLines when a line is removed. The bounding
 * box grows with each add and is rebuilt from the remaining sentences after a removal. Font size
 * and page come from the first stored sentence.
 */
package com.talsarix.pdf2data.structure.text;

import com.talsarix.pdf2data.detector.LinesFinder;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class TPIParagraph implements TPIGroup {

  private List<TPIGroup> sentencesList;

  private Rectangle bbox;

  /**
   * Default constructor to create empty Paragraph.
   */
  public TPIParagraph() {
    sentencesList = new ArrayList<>();
    bbox = new Rectangle();
  }

  /**
   * Constructor to create a paragraph from list of lines.
   *
   * @param lines lines
   */
  public TPIParagraph(final List<TPIGroup> lines) {
    sentencesList = new ArrayList<>();
    bbox = new Rectangle();
    for (TPIGroup line : lines) {
      // Every element must be a TPILine, as any other TPIGroup makes this cast throw
      // ClassCastException.
      for (TPISentence sent : ((TPILine) line).getSet()) {
        sentencesList.add(sent);
        bbox = Rectangle.union(bbox, sent.getBbox());
      }
    }
  }

  public void removeLine(final int index) {
    // The index is into lines regrouped from the current sentences, not the order lines were
    // added, so the same index can name a different line after sentences change.
    List<TPIGroup> lines = StructTransformer.toLines(sentencesList);
    for (TPISentence tpiSentence : ((TPILine) lines.get(index)).getSet()) {
      sentencesList.remove(tpiSentence);
    }
    updateBbox();
  }

  /**
   * Adds line to the paragraph. Recalculates bounding box.
   *
   * @param line line to add
   */
  public void add(final TPISentence line) {
    sentencesList.add(line);
    bbox = Rectangle.union(bbox, line.getBbox());
  }

  /**
   * Adds the sentences of a {@link TPILine} to the paragraph.
   *
   * @param line line to add
   */
  public void add(final TPIGroup line) {
    for (TPISentence sent : ((TPILine) line).getSet()) {
      add(sent);
    }
  }

  @Override
  public Rectangle getBbox() {
    return bbox;
  }

  @Override
  public double getFontSize() {
    // An empty paragraph makes this throw IndexOutOfBoundsException.
    return sentencesList.get(0).getFontSize();
  }

  @Override
  public List<PieceInfo> getPieceInfoList() {
    List<PieceInfo> tpiList = new ArrayList<>();
    for (TPIGroup line : sentencesList) {
      tpiList.addAll(line.getPieceInfoList());
    }
    return tpiList;
  }

  @Override
  public Line getBaseline() {
    return null;
  }

  @Override
  public double getBaselineY() {
    return 0;
  }

  @Override
  public float getSimpleSpaceWidth() {
    return 0;
  }

  @Override
  public int getPage() {
    return sentencesList.isEmpty() ? -1 : sentencesList.get(0).getPage();
  }

  @Override
  public String toString() {
    StringJoiner joiner = new StringJoiner("\n");
    // Lines are re-detected on each call, and each detected line becomes one newline-separated
    // line of the output.
    for (TPIGroup group : getLineList()) {
      String s = group.toString();
      joiner.add(s);
    }
    return joiner.toString()
            .trim();
  }

  public List<TPIGroup> getLineList() {
    return new LinesFinder().getLineList(sentencesList);
  }

  private void updateBbox() {
    bbox = new Rectangle();
    for (TPIGroup group : sentencesList) {
      bbox = Rectangle.union(bbox, group.getBbox());
    }
  }
}
