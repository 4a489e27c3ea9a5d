/*
 * Splits sentence groups into paragraphs by one of two routes: clustering the sentences with
 * ClusterBuilder, or cutting the page into rectangles. The geometric route first stores a page
 * bound taken from the sentence boxes. getDivisionByY then keeps cutting full-width bands at
 * unusually large vertical gaps until the count of bands stops changing, and getDivisionByX cuts
 * each band into columns at wide empty stretches of an X frequency array. Every bunch whose box
 * lies inside a rectangle goes into that rectangle's paragraph, and the paragraphs are sorted by
 * box with RectComparator. The page bound lives in fields, so it must be set before the division
 * helpers run.
 */
package com.talsarix.pdf2data.detector;

import com.talsarix.pdf2data.detector.table.cluster.ClusterBuilder;
import com.talsarix.pdf2data.detector.table.cluster.structure.Vertex;
import com.talsarix.pdf2data.detector.table.cluster.structure.VertexGroup;
import com.talsarix.pdf2data.detector.table.frequency.FrequencyMaster;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPIParagraph;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.RectComparator;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParagraphFinder {
    /**
     * Thresholds for the list overload of getSmartAverageSpace. When only one gap is known, it
     * counts as a break if it is larger than the mean line height or the lines are over 20 times
     * taller than it. The gap returned is then divided by 1.11, which lowers the split limit in
     * getDivisionByY.
     */
    private static final double MAGIC_CONSTANT_FOR_MEAN = 1.11;
    private static final double PARAGRAPH_DISTANCE_B = 1;
    private static final double CRITICAL_TEXT_TO_SPACE_DIFFERENCE_Y = 20;
    private static final double CRITICAL_SPACE_TO_TEXT_DIFFERENCE_Y = 1;
    /**
     * Zero. It marks an empty entry when a band's edges are trimmed in the frequency array, and it
     * is subtracted from the last text run in getSmartAverageSpace.
     */
    private static final double NOT_DEFINED_YET = 0.0;

    /**
     * The default coefficient for determining paragraphs in a given sentence using baseline distance analysis.
     * This coefficient can be adjusted using the setParagraphCoeff function.
     */
    private double paragraphRowCoeff = 1.3;
    /**
     * Used only by getParagraph(Collection), to build sentences from bunches first.
     */
    private LinesFinder linesFinder = new LinesFinder();
    /**
     * Set at the start of each getParagraphsFromSentences call. Read by getDivisionByY,
     * divideParagraphsByX and isTwoSentsDivided for full-width bands, and passed to
     * FrequencyMaster.getXFrequency.
     */
    private double pageSizeX;
    private double pageSizeY;

    /**
     * Finds paragraphs by clustering the sentences; "paragraphRowCoeff" is passed to the cluster builder.
     */
    public List<TPIGroup> getParagraphsByClusters(List<TPIGroup> groupList) {
        // Groups are flattened to sentences before clustering.
        groupList = StructTransformer.toSentences(groupList);
        ClusterBuilder clusterBuilder = new ClusterBuilder(paragraphRowCoeff);
        List<VertexGroup> clusters = clusterBuilder.getClustersForColumns(groupList, new ArrayList<String>());
        List<TPIGroup> paragraphs = new ArrayList<TPIGroup>();
        for(VertexGroup cluster : clusters){
            List<TPIGroup> keysFromCluster = new ArrayList<TPIGroup>();
            // The keys of one cluster are regrouped into lines and become one paragraph.
            for (Vertex x : cluster.getVertexList()) {
                keysFromCluster.add(x.key);
            }
            List<TPIGroup> linesForParagraph = StructTransformer.toLines(keysFromCluster);
            paragraphs.add(new TPIParagraph(linesForParagraph));
        }
        // Clusters come out in builder order, so the paragraphs are sorted by bounding box and the
        // result order depends only on box position.
        Collections.sort(paragraphs, new Comparator<TPIGroup>() {
            RectComparator rectComp = new RectComparator();
            @Override
            public int compare(TPIGroup o1, TPIGroup o2) {
                return rectComp.compare(o1.getBbox(), o2.getBbox());
            }
        });
        return paragraphs;
    }

    /**
     * Changes the limit used by all three paragraph tests: the cluster builder, the gap limit in
     * getDivisionByY and the baseline limit in isTwoSentsDivided. It affects only later calls.
     */
    public void setParagraphCoeff(double coeff) {
        this.paragraphRowCoeff = coeff;
    }


    /**
     * Builds sentences from the bunches with LinesFinder, then runs the geometric paragraph search
     * on them.
     */
    public List<TPIGroup> getParagraph(Collection<PIBunch> bunchCollection) {
        List<TPIGroup> sentenceList = linesFinder.getSentences(bunchCollection);
        return getParagraphsFromSentences(sentenceList);
    }

    public List<TPIGroup> getParagraphsFromSentences(List<TPIGroup> listLine) {
        // The page bound is the largest right and top edge over all sentence boxes; starting from
        // -Double.MAX_VALUE lets any real coordinate replace it. An empty list finds nothing in
        // any area, and an empty list is returned.
        pageSizeX = -Double.MAX_VALUE;
        pageSizeY = -Double.MAX_VALUE;
        for (TPIGroup tpiGroup : listLine) {
            Rectangle bbox = tpiGroup.getBbox();
            pageSizeX = Math.max(pageSizeX, bbox.rightX);
            pageSizeY = Math.max(pageSizeY, bbox.topY);
        }
        // Rounding up and adding one puts the bound past every edge; for example, a largest right
        // edge of 611.4 gives 613.
        pageSizeX = Math.ceil(pageSizeX) + 1;
        pageSizeY = Math.ceil(pageSizeY) + 1;

        // Bands must be found before columns, because getDivisionByX looks for column gaps only
        // inside each band.
        List<Rectangle> parRectsList = getDivisionByY(listLine);
        List<Rectangle> rectanglesParagraphs = getDivisionByX(listLine, parRectsList);
        List<TPISentence> list = new ArrayList<TPISentence>();
        for (TPIGroup x : listLine) {
            // Every element must be a TPISentence, or this cast throws ClassCastException.
            list.add((TPISentence) x);
        }
        List<TPIGroup> paragraphs = rectsToParagraphs(list, rectanglesParagraphs);
        Collections.sort(paragraphs, new Comparator<TPIGroup>() {
            RectComparator rectComp = new RectComparator();
            @Override
            public int compare(TPIGroup o1, TPIGroup o2) {
                return rectComp.compare(o1.getBbox(), o2.getBbox());
            }
        });
        return paragraphs;
    }

    public List<TPIGroup> getParagraph(List<TPIGroup> sentenceList) {
        return getParagraphsFromSentences(sentenceList);
    }

    /**
     * Builds one paragraph per rectangle by copying, from every sentence, only the bunches whose
     * box lies wholly inside the rectangle. Sentences with no such bunch are left out, and the
     * kept pieces are regrouped into lines. A bunch not fully inside any rectangle appears in no
     * paragraph.
     */
    private static List<TPIGroup> rectsToParagraphs(List<TPISentence> listLine, List<Rectangle> paragraphsList) {
        List<TPIGroup> parList = new ArrayList<TPIGroup>();

        for (Rectangle rect : paragraphsList) {
            List<TPIGroup> sentences = new ArrayList<TPIGroup>();
            for (TPISentence line : listLine) {
                TPISentence sentence = new TPISentence();
                for (PIBunch block : line.getBunchList()) {
                    if (rect.contains(block.getBbox())) {
                        sentence.add(block);
                    }
                }
                if (sentence.getBunchList().size() != 0) {
                    sentences.add(sentence);
                }
            }
            parList.add(new TPIParagraph(StructTransformer.toLines(sentences)));
        }
        return parList;
    }


    /**
     * Scans from top down to low, measuring runs of zero entries (gaps) and non-zero entries
     * (text), and returns the mean gap length, or -1 when there is no gap. Example: entries
     * 1,1,0,0,0,1,1,0,1,1 at indexes 0 to 9 hold gaps of 1 and 3, so the result is 2.
     */
    private static double getSmartAverageSpace(double[] freqArr, int low, int top, boolean isYArray) {
        List<Double> spaceBetweenParagraphs = new ArrayList<Double>();
        List<Double> sizeOfParagraphs = new ArrayList<Double>();
        boolean isSpaceNow = false;
        int topText = top;
        int topSpace = top;
        boolean isSpaceUnique = true;
        for (int j = top; j >= low; j--) {
            if (isSpaceNow && 0 != freqArr[j]) {//Append space
                isSpaceNow = false;
                topText = j;
                if (isSpaceUnique && spaceBetweenParagraphs.size() != 0 && topSpace - j != spaceBetweenParagraphs.get(0)) {
                    isSpaceUnique = false;//Not unique space
                }
                spaceBetweenParagraphs.add((double) (topSpace - j));
            } else if (!isSpaceNow && 0 == freqArr[j]) {//Append text
                isSpaceNow = true;
                sizeOfParagraphs.add((double) (topText - j));
                topSpace = j;
            }
        }
        // The last text run ends at low and is counted inclusively; a gap that reaches low is
        // never added to the gap list.
        sizeOfParagraphs.add(topText - low + 1 - NOT_DEFINED_YET);

        double spacesSum = getSum(spaceBetweenParagraphs);
        double textsSum = getSum(sizeOfParagraphs);
        if (spaceBetweenParagraphs.size() == 0) {
            return -1;
        }
        double averageSpace = spacesSum / spaceBetweenParagraphs.size();
        if (!isYArray) {
            return averageSpace;
        }
        if (isSpaceUnique) {
            double averageText = textsSum / sizeOfParagraphs.size();
            if (averageSpace / averageText > PARAGRAPH_DISTANCE_B || averageText / averageSpace > CRITICAL_TEXT_TO_SPACE_DIFFERENCE_Y) {
                return spacesSum / spaceBetweenParagraphs.size() / MAGIC_CONSTANT_FOR_MEAN;
            } else {//No space into the Y
                return Double.MAX_VALUE;
            }
        } else {
            return averageSpace;
        }
    }


    /**
     * Returns, in matching order, the boxes and the groups whose box lies wholly inside the area.
     * The box list is a separate list, so sorting it leaves the group list unchanged.
     */
    private static Pair<List<Rectangle>, List<TPIGroup>> filterInArea(List<TPIGroup> listLine, Rectangle preArea) {
        List<Rectangle> rectangles = new ArrayList<Rectangle>();
        List<TPIGroup> lines = new ArrayList<TPIGroup>();
        for (TPIGroup line : listLine) {
            if (preArea.contains(line.getBbox())) {
                rectangles.add(line.getBbox());
                lines.add(line);
            }
        }
        return new Pair<List<Rectangle>, List<TPIGroup>>(rectangles, lines);
    }
    /**
     * Expects boxes sorted by bottom edge. The gap between neighbours is the next bottom minus
     * this top; neighbours whose bottoms agree within 0.001 share a row and add no gap. No gap
     * returns -1, and several gaps return their mean. One gap of 20 against a mean height of 10
     * has ratio 2, so 20/1.11≈18.02 is returned. A gap of 5 passes neither ratio test and returns
     * Double.MAX_VALUE, so getDivisionByY makes no split.
     */
    private static double getSmartAverageSpace(List<Rectangle> rects) {
        List<Double> spaceBetweenParagraphs = new ArrayList<Double>();
        List<Double> sizeOfParagraphs = new ArrayList<Double>();
        for (Rectangle rect : rects) {
            double height = rect.getHeight();
            sizeOfParagraphs.add(height);
        }
        for (int i = 0; i < rects.size() - 1; i++) {
            if (Math.abs(rects.get(i + 1).bottomY - rects.get(i).bottomY) > 0.001) {
                spaceBetweenParagraphs.add(rects.get(i + 1).bottomY - rects.get(i).topY);
            }
        }

        double spacesSum = getSum(spaceBetweenParagraphs);
        double textsSum = getSum(sizeOfParagraphs);
        if (spaceBetweenParagraphs.size() == 0) {
            return -1;
        }
        double averageSpace = spacesSum / spaceBetweenParagraphs.size();
        if (spaceBetweenParagraphs.size() == 1) {
            double averageText = textsSum / sizeOfParagraphs.size();
            if (averageSpace / averageText > PARAGRAPH_DISTANCE_B || averageText / averageSpace > CRITICAL_TEXT_TO_SPACE_DIFFERENCE_Y) {
                return spacesSum / spaceBetweenParagraphs.size() / MAGIC_CONSTANT_FOR_MEAN;
            } else {//No space into the Y
                return Double.MAX_VALUE;
            }
        } else {
            return averageSpace;
        }
    }



    private static double getSum(List<Double> array) {
        double sum = 0;
        for (double el : array) {
            sum += el;
        }
        return sum;
    }

    /**
     * Runs the column split on each band that holds at least one whole sentence box and collects
     * all resulting rectangles; empty bands add nothing.
     */
    private List<Rectangle> getDivisionByX(List<TPIGroup> listLine, List<Rectangle> parRectsList) {
        List<Rectangle> rectanglesParagraphs = new ArrayList<Rectangle>();
        for (Rectangle rect : parRectsList) {
            Pair<List<Rectangle>, List<TPIGroup>> preArea = filterInArea(listLine, rect);
            List<Rectangle> sentencesInPreArea = preArea.getKey();
            if (sentencesInPreArea.isEmpty()) {
                continue;
            }
            divideParagraphsByX(preArea.getValue(), rectanglesParagraphs, rect);
        }
        return rectanglesParagraphs;
    }


    /**
     * Cuts one band into column rectangles that span the band's full height and appends them to
     * parRectsList.
     */
    private void divideParagraphsByX(List<TPIGroup> lineRectSet, List<Rectangle> parRectsList, Rectangle rect) {
        double topSpaceY = rect.topY;
        double paragraphBottomY = rect.bottomY;
        //Frequencies for all the columns
        double[] freqXArr = FrequencyMaster.getXFrequency(lineRectSet, paragraphBottomY, topSpaceY, pageSizeX);
        //Right:
        int rightX = (int) Math.min(Math.ceil(rect.getX() + rect.getWidth()), freqXArr.length - 1);
        // Both bounds are trimmed inward past empty entries, so the scan starts and ends on text;
        // the right bound is also capped at the array's last index.
        while (rightX >= 0 && NOT_DEFINED_YET == freqXArr[rightX]) {//To prevent right NOT_DEFINED_YET columns
            rightX--;
        }
        //Left:
        int leftX = (int) Math.floor(rect.getX());
        while (leftX <= rightX && NOT_DEFINED_YET == freqXArr[leftX]) {//To prevent left NOT_DEFINED_YET columns
            leftX++;
        }
        // The mean gap width becomes the smallest gap that separates columns.
        double averageXSpace = getSmartAverageSpace(freqXArr, leftX, rightX, false);
        double lowSpaceX = NOT_DEFINED_YET;
        double lowParagraphX = leftX;
        boolean isSpaceX = false;
        // A result of -1 (no gap) leaves the whole trimmed band as one rectangle. Example: entries
        // 1,1,0,0,0,1,1,0,1,1 with mean 2. The gap from 2 ends at 5 with width 3, closing a column
        // from 0 to 3. The gap at 7 has width 1, so the last rectangle runs from 5 to 10.
        if (-1 != averageXSpace) {
            for (int kk = leftX; kk <= rightX; kk++) {
                if (isSpaceX && 0 != freqXArr[kk] && kk - lowSpaceX >= averageXSpace) {
                    isSpaceX = false;
                    // A column ends one past the first empty entry of the gap that closes it.
                    parRectsList.add(new Rectangle(lowParagraphX, paragraphBottomY, lowSpaceX + 1, topSpaceY));
                    lowParagraphX = kk;
                } else if (0 != freqXArr[kk]) {
                    isSpaceX = false;
                } else if (!isSpaceX && 0 == freqXArr[kk]) {
                    isSpaceX = true;
                    lowSpaceX = kk;
                }
            }
        }
        // The last column always runs to one past the right bound.
        parRectsList.add(new Rectangle(lowParagraphX, paragraphBottomY, rightX + 1, topSpaceY));
    }

    /**
     * Starts from the whole page and re-splits every area into full-width bands on each pass.
     * Areas with no whole sentence box are dropped, one box keeps its area, and two boxes go to
     * isTwoSentsDivided. The loop stops once a pass yields as many rectangles as it started with.
     */
    private List<Rectangle> getDivisionByY(List<TPIGroup> listLine) {
        List<Rectangle> parRectsList = new ArrayList<Rectangle>();
        parRectsList.add(new Rectangle(0, 0, pageSizeX, pageSizeY));
        List<Rectangle> preAreas;
        do {
            preAreas = new ArrayList<Rectangle>(parRectsList);
            parRectsList.clear();
            //We have find the paragraph areas, but we need to divide it by Y:
            for (Rectangle rect : preAreas) {
                Pair<List<Rectangle>, List<TPIGroup>> pair = filterInArea(listLine, rect);
                List<Rectangle> sentencesInPreArea = pair.getKey();
                if (sentencesInPreArea.isEmpty()) {
                    continue;
                }
                if (sentencesInPreArea.size() == 1) {
                    parRectsList.add(rect);
                } else if (sentencesInPreArea.size() == 2) {
                    TPIGroup firstGroup = pair.getValue().get(0);
                    TPIGroup secondGroup = pair.getValue().get(1);
                    if (!isTwoSentsDivided(parRectsList, firstGroup, secondGroup)) {
                        parRectsList.add(rect);
                    }
                } else {
                    // Three or more boxes are sorted by bottom edge, so neighbouring entries are
                    // consecutive lines.
                    Collections.sort(sentencesInPreArea, new Comparator<Rectangle>() {
                        @Override
                        public int compare(Rectangle o1, Rectangle o2) {
                            return Double.compare(o1.bottomY, o2.bottomY);
                        }
                    });
                    double averageYSpace = getSmartAverageSpace(sentencesInPreArea);
                    double topSpaceY = sentencesInPreArea.get(0).topY;
                    double paragraphBottomY = sentencesInPreArea.get(0).bottomY;
                    for (int i = 0; i < sentencesInPreArea.size() - 1; i++) {
                        Rectangle prevRect = sentencesInPreArea.get(i);
                        Rectangle nextRect = sentencesInPreArea.get(i + 1);
                        double space = nextRect.bottomY - prevRect.topY;
                        // A band closes when the gap exceeds paragraphRowCoeff times the mean gap
                        // plus one and is at least 2. With 1.3 and a mean of 4 the limit is 6.2,
                        // so a gap of 7 splits and 5 does not. A mean of -1 leaves only the 2-unit
                        // test.
                        if (space > paragraphRowCoeff * averageYSpace + 1 && space >= 2) {
                            parRectsList.add(new Rectangle(0, paragraphBottomY, pageSizeX, topSpaceY));
                            paragraphBottomY = nextRect.bottomY;
                        }
                        // The band top is the highest top edge seen so far, because sorting by
                        // bottom does not order the tops.
                        topSpaceY = Math.max(nextRect.topY, topSpaceY);
                    }
                    // The last band always closes at the last box.
                    parRectsList.add(new Rectangle(0, paragraphBottomY, pageSizeX, topSpaceY));
                }
            }
        } while (parRectsList.size() != preAreas.size());
        return parRectsList;
    }

    /**
     * Divides two sentences on baseline analysis
     */
    private boolean isTwoSentsDivided(List<Rectangle> rects, TPIGroup firstGroup, TPIGroup secondGroup) {
        Rectangle topRect;
        Rectangle bottomRect;
        // The box with the higher baseline is taken as the upper one.
        if (firstGroup.getBbox().getBaseline() > secondGroup.getBbox().getBaseline()) {
            topRect = firstGroup.getBbox();
            bottomRect = secondGroup.getBbox();
        } else {
            topRect = secondGroup.getBbox();
            bottomRect = firstGroup.getBbox();
        }
        // If one box's vertical extent contains the other's, the two count as one row and are
        // never split.
        if (topRect.getY() <= bottomRect.getY() && bottomRect.getY() + bottomRect.getHeight() <= topRect.getY() + topRect.getHeight()) {
            return false;
        }
        if (bottomRect.getY() <= topRect.getY() && topRect.getY() + topRect.getHeight() <= bottomRect.getY() + bottomRect.getHeight()) {
            return false;
        }
        boolean needDivide = false;
        // Otherwise a font size difference above 0.001 splits them, as does a baseline gap larger
        // than the first group's font size times paragraphRowCoeff. With size 10 and 1.3, a gap of
        // 14 splits and 12 does not.
        if (Math.abs(firstGroup.getFontSize() - secondGroup.getFontSize()) > 0.001) {
            needDivide = true;
        } else if (topRect.getBaseline() - bottomRect.getBaseline() > firstGroup.getFontSize() * paragraphRowCoeff) {
            needDivide = true;
        }
        if (needDivide) {
            // On a split, the caller's list gets two full-width bands, each exactly as tall as one
            // box. With no split nothing is added, and the caller keeps the original area.
            rects.add(new Rectangle(0, bottomRect.getY(), pageSizeX, bottomRect.getY() + bottomRect.getHeight()));
            rects.add(new Rectangle(0, topRect.getY(), pageSizeX, topRect.getY() + topRect.getHeight()));
        }
        return needDivide;
    }


}
