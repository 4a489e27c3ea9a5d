/*
 * Groups the sentences that share one line into a TreeSet ordered by the left X of each sentence's
 * bounding box. Each add widens the line's bounding box by the new sentence and resets the line's
 * baseline to the mean baseline of all member sentences. Font size, baseline segment and page all
 * come from the leftmost sentence. The canGroupped flag is only stored here for callers to set and
 * read.
 */
package com.talsarix.pdf2data.structure.text;

import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A set of {@link TPISentence} on one line, ordered by left X coordinate.
 * The bounding box of TPILine needs to be updated every time the set of TPISentence changes.
 */
public class TPILine implements TPIGroup {

  private Comparator<TPISentence> comparator = new LeftXComparator();

  /**
   * The set compares nothing but left X, so a second sentence starting at the same X counts as a
   * duplicate and is not stored.
   */
  private Set<TPISentence> sentenceSet = new TreeSet<>(comparator);

  private Rectangle bbox;

  private boolean canGroupped;

  public TPILine() {
    bbox = new Rectangle();
    canGroupped = true;
  }

  public TPILine(final TPISentence sentence) {
    bbox = new Rectangle();
    add(sentence);
    canGroupped = true;
  }

  public TPILine(final TPILine line) {
    // The new line gets its own TreeSet with its own comparator, but the sentence objects are
    // shared with the source line.
    sentenceSet.addAll(line.sentenceSet);
    bbox = new Rectangle(line.getBbox());
    canGroupped = true;
  }

  /**
   * Adds TPISentence to a set of sentences on the same line and updates the bounding box and baseline of the line.
   *
   * @param sentence TPISentence on the same line
   */
  public void add(final TPISentence sentence) {
    sentenceSet.add(sentence);

    bbox = Rectangle.union(bbox, sentence.getBbox(), false);
    // Updating baseline of line
    double sum = 0.0;
    long count = 0;
    for (TPISentence x : sentenceSet) {
      double baseline = x.getBbox().getBaseline();
      sum += baseline;
      count += 1;
    }
    bbox.setBaseline(sum / count);
  }

  @Override
  public Rectangle getBbox() {
    return bbox;
  }

  @Override
  public double getFontSize() {
    // The loop returns on its first pass, so this is the leftmost sentence's value, or 0 for an
    // empty line.
    for (TPISentence sentence : sentenceSet) {
      return sentence.getFontSize();
    }
    return 0;
  }

  @Override
  public List<PieceInfo> getPieceInfoList() {
    List<PieceInfo> tpiList = new ArrayList<>();
    for (TPISentence sentence : sentenceSet) {
      tpiList.addAll(sentence.getPieceInfoList());
    }
    return tpiList;
  }

  @Override
  public Line getBaseline() {
    for (TPISentence sentence : sentenceSet) {
      return sentence.getBaseline();
    }
    return new Line();
  }

  @Override
  public double getBaselineY() {
    return bbox.getBaseline();
  }

  @Override
  public float getSimpleSpaceWidth() {
    return 0;
  }

  @Override
  public int getPage() {
    for (TPISentence sentence : sentenceSet) {
      return sentence.getPage();
    }
    // -1 marks a line with no sentences.
    return -1;
  }


  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    for (TPISentence sentence : sentenceSet) {
      stringBuilder.append(sentence.toString()).append(' ');
    }
    // Sentences are joined by spaces, then trimmed, and every run of Unicode separator characters
    // collapses to one plain space.
    return StringUtil.trim(stringBuilder.toString()).replaceAll("\\p{Z}+", " ");
  }

  public Set<TPISentence> getSet() {
    return sentenceSet;
  }

  private static class LeftXComparator implements Comparator<TPISentence> {

    @Override
    public int compare(final TPISentence o1, final TPISentence o2) {
      return Double.compare(o1.getBbox().leftX, o2.getBbox().leftX);
    }

  }

  public void canGroupped(final boolean flag) {
    canGroupped = flag;
  }

  public boolean canGroupped() {
    return canGroupped;
  }
}
