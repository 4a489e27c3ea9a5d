/*
 * Holds a run of text bunches on one line in the order they were added, with a bounding box and a
 * baseline equal to the mean of the bunch baselines. toString rebuilds the text, putting either a
 * library-chosen bunch or one space between adjacent non-whitespace bunches. trim builds new
 * sentences through add, so the trimmed result gets a freshly computed box and baseline.
 */
package com.talsarix.pdf2data.structure.text;

import com.talsarix.pdf2data.detector.BunchFinder;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.ChunkSpaceUtil;

import java.util.ArrayList;
import java.util.List;

public class TPISentence implements TPIGroup {

  /**
   * Obtained once, when the class loads, from the factory's PDF library.
   */
  private static final ChunkSpaceUtil CHUNK_SPACE_UTIL =
          PdfLibFactory.getInstance().getChunkSpaceUtil();

  private List<PIBunch> bunchList;

  private Rectangle bbox;

  public TPISentence() {
    bunchList = new ArrayList<>();
    bbox = new Rectangle();
  }

  public TPISentence(final TPISentence otherLine) {
    bunchList = new ArrayList<>();
    bbox = new Rectangle();
    merge(otherLine);
  }

  public List<PIBunch> getBunchList() {
    return bunchList;
  }

  public TPISentence trim() {
    return ltrim().rtrim();
  }

  public void add(final PIBunch block) {
    bunchList.add(block);
    bbox = Rectangle.union(bbox, block.getBbox(), false);
    // Updating baseline of line
    double sum = 0.0;
    long count = 0;
    for (PIBunch x : bunchList) {
      double baseline = x.getBbox().getBaseline();
      sum += baseline;
      count += 1;
    }
    // Bunches were just appended, so count is at least 1; e.g. baselines 200 and 201.5 give
    // 200.75.
    bbox.setBaseline(sum / count);
  }

  @Override
  public Rectangle getBbox() {
    return bbox;
  }

  @Override
  public double getFontSize() {
    return bunchList.get(0).getFontSize();
  }

  @Override
  public List<PieceInfo> getPieceInfoList() {
    List<PieceInfo> tpiList = new ArrayList<>();
    for (PIBunch block : bunchList) {
      tpiList.addAll(block.getPieceInfoList());
    }
    return tpiList;
  }

  @Override
  public Line getBaseline() {
    // A horizontal segment spanning the full box width at the averaged baseline Y.
    return new Line(bbox.leftX, bbox.getBaseline(), bbox.rightX, bbox.getBaseline());
  }

  @Override
  public double getBaselineY() {
    return bbox.getBaseline();
  }

  @Override
  public int getPage() {
    return bunchList.isEmpty() ? -1 : bunchList.get(0).getPage();
  }

  @Override
  public float getSimpleSpaceWidth() {
    // Uses the last bunch and throws IndexOutOfBoundsException on an empty sentence.
    return bunchList.get(bunchList.size() - 1).getSimpleSpaceWidth();
  }

  @Override
  public int hashCode() {
    int result = bunchList.hashCode();
    result = 31 * result + bbox.hashCode();

    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    TPISentence sentence = (TPISentence) o;

    // Bunch lists are compared through their string forms, so sentences with the same bunch text
    // and equal boxes are equal even when they hold different bunch objects.
    return bunchList.toString().equals(sentence.bunchList.toString())
            && bbox.equals(sentence.bbox);

  }

  @Override
  public String toString() {
    StringBuilder stringBuffer = new StringBuilder();
    if (bunchList.isEmpty()) {
      return "";
    }
    stringBuffer.append(bunchList.get(0));

    for (int i = 1; i < bunchList.size(); i++) {
      PIBunch prevBlock = bunchList.get(i - 1);
      PIBunch currBlock = bunchList.get(i);
      // Nothing is inserted next to a whitespace bunch, because that bunch already separates the
      // words.
      if (!BunchFinder.isWhitespace(currBlock.toString()) && !BunchFinder.isWhitespace(prevBlock.toString())) {
        if (CHUNK_SPACE_UTIL.isExistSpaceBetweenBunches(prevBlock, currBlock)) {
          // When the library reports space between the two bunches, the container's getNextBunch
          // result for prevBlock is appended as the separator.
          stringBuffer.append(prevBlock.getContainer().getNextBunch(prevBlock));
        } else if (CHUNK_SPACE_UTIL.isChunkAtWordBoundary(currBlock, prevBlock)) {
          stringBuffer.append(' ');
        }
      }
      stringBuffer.append(currBlock.toString());
    }

    return stringBuffer.toString();
  }

  TPISentence ltrim() {
    TPISentence newSentence = new TPISentence();
    int startIdx = 0;
    // Leading whitespace bunches are skipped, and if every bunch is whitespace, startIdx reaches
    // the size and the result is empty.
    for (startIdx = 0; startIdx < bunchList.size(); startIdx++) {
      String blockString = bunchList.get(startIdx).toString();
      if (blockString.equals("\\u00a0") || BunchFinder.isWhitespace(blockString)) {
        continue;
      }
      break;
    }
    int endIdx = bunchList.size() - 1;
    for (int i = startIdx; i <= endIdx; i++) {
      newSentence.add(bunchList.get(i));
    }
    return newSentence;
  }

  private void merge(final TPISentence tpiSentence) {
    for (PIBunch bunch : tpiSentence.getBunchList()) {
      this.add(bunch);
    }
  }

  private TPISentence rtrim() {
    TPISentence newSentence = new TPISentence();
    int startIdx = 0;
    int endIdx;
    // Scans backwards for the last non-whitespace bunch, and endIdx ends at -1 when all are
    // whitespace, which gives an empty sentence.
    for (endIdx = bunchList.size() - 1; endIdx >= 0; endIdx--) {
      String blockString = bunchList.get(endIdx).toString();
      if (blockString.equals("\\u00a0") || BunchFinder.isWhitespace(blockString)) {
        continue;
      }
      break;
    }

    for (int i = startIdx; i <= endIdx; i++) {
      newSentence.add(bunchList.get(i));
    }
    return newSentence;
  }


}
