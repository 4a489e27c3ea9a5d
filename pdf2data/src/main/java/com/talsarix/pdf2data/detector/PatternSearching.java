/*
 * Maps a character range in a paragraph's text back onto its content. crop walks the lines, keeps
 * lines that lie inside the range whole, and passes lines cut by a range end to addPattern, which
 * keeps only the bunches whose text falls inside. Offsets count one separator character between
 * lines.
 */
package com.talsarix.pdf2data.detector;

import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.structure.text.TPIParagraph;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PatternSearching {


    /**
     * Example: lines abc and defg with start 5 and end 7. The first line is skipped and the offset
     * becomes 4. addPattern is then called on the second line with 1 and 3, giving ef, which sits
     * at 5 and 6 of the joined text.
     */
    public static TPIParagraph crop(TPIParagraph paragraph, int start, int end) {
        TPIParagraph cropped = new TPIParagraph();
        int index = 0;
        for (TPIGroup line : paragraph.getLineList()) {
            String linetxt = line.toString();
            int length = linetxt.length();
            if (index >= end) {
                return cropped;
            }
            // A line ending at or before start is skipped, and its length plus the separator is added
            // to the offset.
            if (start >= ((index) + (length)) && start > index) {
                index += length + 1;
                continue;
            }
            if (index + length <= end) {
                if (start <= index) {
                    cropped.add(line);
                }
                else {
                    // A line that begins before start but ends within the range is trimmed from
                    // its own offset start - index to its end.
                    cropped.add(addPattern(line, start - index, length));
                }
            } else {//index+length>end
                // The line that holds end is trimmed and ends the walk.
                cropped.add(addPattern(line, start-index, end - index));
                return cropped;
            }
            index += length + 1;
        }
        return cropped;
    }

    /**
     * Works at bunch granularity. A bunch is kept once the text up to and including it is longer
     * than start, and collection stops when that text reaches end; a bunch that overshoots end is
     * dropped. If the sentences' text never reaches start, sentences.get throws
     * IndexOutOfBoundsException.
     */
    public static TPIGroup addPattern(TPIGroup matchedGroup, int start, int end) {
        List<TPISentence> sentences = new ArrayList<TPISentence>();
        for (TPIGroup x : StructTransformer.toSentences(Collections.singletonList(matchedGroup))) {
            sentences.add((TPISentence) x);
        }
        TPILine line = new TPILine();
        TPILine oldLine = new TPILine();
        List<TPIGroup> bunches = new ArrayList<TPIGroup>();
        // Whole sentences are added until the text reaches start; oldLine keeps the prefix before
        // the sentence that reaches it.
        for (int leftS = -1; ; ) {
            leftS++;
            line.add(sentences.get(leftS));
            if (line.toString().length() < start) {
                oldLine = new TPILine(line);
                continue;
            }
            for (int i = leftS; i < sentences.size(); i++) {
                List<PIBunch> bunchList = sentences.get(i).getBunchList();
                TPISentence sent = new TPISentence();
                sent.add(bunchList.get(0));
                oldLine.add(sent);
                for (int j = 0; ; j++) {
                    String s = oldLine.toString();
                    List<TPIGroup> groups;
                    if (s.length() > start) {
                        bunches.add(bunchList.get(j));
                    }
                    if (s.length() == end) {
                        groups = StructTransformer.toLines(bunches);
                        // Returns the first line built from the kept bunches, or null if none were
                        // kept.
                        return groups.isEmpty() ? null : groups.get(0);
                    }

                    if (s.length() > end) {
                        bunches.remove(bunches.size() - 1);
                        groups = StructTransformer.toLines(bunches);
                        return groups.isEmpty() ? null : groups.get(0);
                    }
                    if (j + 1 >= bunchList.size()) {
                        break;
                    }
                    sent.add(bunchList.get(j+1));
                }
            }
        }
    }

}
