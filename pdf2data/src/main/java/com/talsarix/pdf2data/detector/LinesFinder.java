/*
 * Builds text structure in two passes. getSentences walks sorted bunches and starts a new sentence
 * whenever the baseline, font size or horizontal gap breaks continuity with the previous bunch.
 * getLineList then buckets those sentences by baseline Y, orders each bucket left to right and
 * joins sentences with close baselines into lines. Both passes compare only neighbours, so the
 * outcome depends on input order, and getLineList reorders the caller's list in place.
 */
package com.talsarix.pdf2data.detector;

import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.util.SortingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LinesFinder {
    
    public List<TPIGroup> getSentences(Collection<PIBunch> blockSet) {

        List<TPIGroup> sentenceList = new ArrayList<>();

        PIBunch lastBlock = null;

        double curLineHeight = -1;
        TPISentence currentLine = new TPISentence();

        List<PIBunch> bunchList =  SortingUtil.sort(new ArrayList<>(blockSet));
        for (PIBunch block : bunchList) {
            if (null == lastBlock) {
                lastBlock = block;
                currentLine = new TPISentence();
                currentLine.add(block);
                curLineHeight = lastBlock.getBbox().getHeight();
            } else { // check if last block and current blocks are in the sentence
                // Baseline and gap are checked against the previous bunch, font size against the
                // whole sentence; two bunches 10 high with baselines 0.5 apart stay together,
                // since the split threshold is (10+10)/24, about 0.83.
                if (isDifferentBaselines(lastBlock, block) ||
                        isDifferentFontSizes(currentLine, block) ||
                        isCloseButDifferentLines(lastBlock, block)) {
                    sentenceList.add(currentLine);
                    currentLine = new TPISentence();
                    currentLine.add(block);
                    curLineHeight = -1;

                } else {
                    currentLine.add(block);
                }

            }
            // надо бы лучше описать этот момент, но он нужен когда первый ТПИ чистых пробелов. А у него высота 0 всегда.
            if (block.getBbox().getHeight() > curLineHeight) {
                curLineHeight = block.getBbox().getHeight();
            }
            lastBlock = block;
        }

        // The open sentence is always appended, so empty input yields a list holding one empty
        // sentence.
        sentenceList.add(currentLine);
        return sentenceList;
    }

    private static final double X_MAX_SPACE_BETWEEN_WORDS = 1.8;
    private static final double MAGIC_EPSILON = 0.6; // todo: need to think about epsilon
    public List<TPIGroup> getLineList(List<TPIGroup> sentencesList) {
        if (sentencesList.isEmpty()) return new ArrayList<>();
        // Sorts the argument in place, highest baseline start Y first.
        Collections.sort(sentencesList, new Comparator<TPIGroup>() {
            @Override
            public int compare(TPIGroup o1, TPIGroup o2) {
                return -Double.compare(o1.getBaseline().getStartPoint().getY(),
                        o2.getBaseline().getStartPoint().getY());
            }
        });
        List<List<TPIGroup>> sentList = new ArrayList<>();
        sentList.add(new ArrayList<>());
        int idx = 0;
        TPIGroup lastSentence = sentencesList.get(0);
        sentList.get(idx).add(lastSentence);
        for (int i = 1; i < sentencesList.size(); i++) {
            // Each sentence is compared with the previous one, not with the first of its group, so
            // Y values 100, 99.5 and 99.0 form one group although the ends differ by 1.0.
            if (Math.abs(lastSentence.getBaseline().getStartPoint().getY() -
                         sentencesList.get(i).getBaseline().getStartPoint().getY()) > MAGIC_EPSILON) {
                // this is a new line
                ++idx;
                sentList.add(new ArrayList<>());
            }
            lastSentence = sentencesList.get(i);
            sentList.get(idx).add(lastSentence);
        }

        List<TPIGroup> lineList = new ArrayList<>();
        TPILine currLine = null;

        for (List<TPIGroup> sentences : sentList) {
            // todo: should be right order
            // в первом приближении отсортируем по lowerLeftX,
            // потом придумать, как найти таблицу, а внутри таблицы отсортировать "правильно"
            Collections.sort(sentences, new Comparator<TPIGroup>() {
                @Override
                public int compare(TPIGroup o1, TPIGroup o2) {
                    return Double.compare(o1.getBbox().leftX, o2.getBbox().leftX);
                }
            });

            // Every element must be a TPISentence, as the casts require; currLine carries over
            // between groups, so the first sentence of a group joins the previous line when its
            // baseline is close enough.
            for (TPIGroup sent : sentences) {
                if (currLine == null) {
                    currLine = new TPILine((TPISentence) sent);
                }
                else if (isDifferentBaselines(currLine, (TPISentence) sent)) {
                    // todo: it's also important how the start point is related to other coordinates

                    lineList.add(currLine);
                    currLine = new TPILine((TPISentence) sent);
                }
                else {
                    currLine.add((TPISentence) sent);
                }
            }
        }
        // Adds the line still open after the last group, unless it holds no sentences.
        if (currLine != null && currLine.getSet().size() != 0) {
            lineList.add(currLine);
        }
        return lineList;
    }

    private static boolean isDifferentFontSizes(TPISentence currSent, PIBunch currBunch) {
        // Font sizes must be exactly equal; no tolerance is applied.
        return currBunch.getFontSize() != currSent.getFontSize();
    }

    private static boolean isCloseButDifferentLines(PIBunch lastBlock, PIBunch currBlock) {
        Rectangle currRect = currBlock.getBbox();
        Rectangle lastRect = lastBlock.getBbox();

        // The gap runs from the right edge of the last box to the left edge of the current one;
        // with heights 10 and 12 the limit is 1.8 × 5 = 9, so a gap of 10 splits, while an
        // overlapping (negative) gap never does.
        return currRect.getX() - lastRect.getX() - lastRect.getWidth()
               > X_MAX_SPACE_BETWEEN_WORDS * getXMaxSpaceBetweenWordsCoef(currRect.getHeight(), lastRect.getHeight())
               || (
                                       currRect.getBaseline() != lastRect.getBaseline()
                                       && currRect.getX() - lastRect.getX() - lastRect.getWidth()
                                          > X_MAX_SPACE_BETWEEN_WORDS * 1.5 *
                                            getXMaxSpaceBetweenWordsCoef(currRect.getHeight(), lastRect.getHeight())
                               );
    }

    private static double getXMaxSpaceBetweenWordsCoef(double num1, double num2) {
        // Half of the smaller of the two heights.
        return Math.min(num1, num2) / 2;
    }

    private boolean isDifferentBaselines(TPIGroup lastBlock, TPIGroup currBlock) {
        // Baselines differ when they are further apart than the sum of the two box heights divided
        // by 24.
        return Math.abs(currBlock.getBbox().getBaseline() - lastBlock.getBbox().getBaseline()) >
               (lastBlock.getBbox().getHeight() + currBlock.getBbox().getHeight()) / 24;
    }

}
