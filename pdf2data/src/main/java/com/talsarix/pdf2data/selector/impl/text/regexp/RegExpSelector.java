/*
 * Selects text found by a sequence of regular expressions, with each pattern matched on a separate
 * line and each next line coming later in the preprocessed order. filter resets a result set
 * ordered by bounding box. recursiveFilter then tries every order-preserving combination of
 * matching lines and, for each complete chain, adds the matches of the key pattern chosen by
 * idxAnswer. check turns each match into a new group, optionally narrowed to a named keyword group
 * and a horizontal band. fit rewrites only the first pattern, and the Builder supplies a default
 * key pattern.
 */
package com.talsarix.pdf2data.selector.impl.text.regexp;

import com.talsarix.pdf2data.detector.PatternSearching;
import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.base.LineSelector;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.KeywordSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.SpecialRegExpFactory;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.REMatcher;
import com.talsarix.pdf2data.util.RectComparator;
import com.talsarix.pdf2data.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@JsonTypeName(value="regExp")
@JsonIgnoreProperties(ignoreUnknown=true)
public class RegExpSelector
  extends LineSelector {
    @JacksonXmlProperty
    protected String keyword = "";
    @JacksonXmlProperty(localName="pattern")
    @JacksonXmlElementWrapper(useWrapping=false)
    ArrayList<String> patternList;
    /**
     * This field is set only by the full constructor. getNumberOfPatterns and all matching use
     * patternList.size() instead.
     */
    @JacksonXmlProperty(isAttribute=true, localName="numberOfPatterns")
    private int numberOfPatterns;
    /**
     * The set is rebuilt on every filter call and filled during recursion. Its comparator orders
     * groups by bounding box and drops any group whose box compares equal to one already held.
     */
    @JsonIgnore
    private Set<TPIGroup> recognizedGroups;
    /**
     * This is the zero-based index of the pattern whose matches are returned; it is shown to users
     * as one more.
     */
    @JacksonXmlProperty(localName="selectLine", isAttribute=true)
    private int idxAnswer;
    @JacksonXmlProperty
    private boolean checkLocation;
    /**
     * Together with rightThres, this forms an inclusive horizontal band that check uses only when
     * checkLocation is on.
     */
    @JacksonXmlProperty(localName="left")
    private double leftThres;
    @JacksonXmlProperty(localName="right")
    private double rightThres;
    @JsonIgnore
    private boolean isFitted = false;
    /**
     * When this is set, the human-readable value and the annotation are taken from this selector
     * instead.
     */
    @JsonIgnore
    private Selector originalSelector;

    public RegExpSelector() {
        this.patternList = new ArrayList<String>();
        this.checkLocation = false;
    }

    RegExpSelector(List<String> patternList, int selectLine, double leftThres, double rightThres, boolean checkLocation, String keyword) {
        this.patternList = new ArrayList<String>(patternList);
        this.numberOfPatterns = patternList.size();
        this.idxAnswer = selectLine;
        this.leftThres = leftThres;
        this.rightThres = rightThres;
        this.checkLocation = checkLocation;
        this.keyword = keyword;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public void setKeyword(String k) {
        // Null becomes empty, which the display code treats as having no keyword.
        this.keyword = k == null ? "" : k;
    }

    public List<String> getPatternList() {
        return this.patternList;
    }

    public Selector getOriginalSelector() {
        return this.originalSelector;
    }

    @JsonIgnore
    public void setOriginalSelector(Selector selector) {
        this.originalSelector = selector;
    }

    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList) {
        this.recognizedGroups = new TreeSet<TPIGroup>(new Comparator<TPIGroup>(){
            RectComparator rectComparator = new RectComparator();

            @Override
            public int compare(TPIGroup o1, TPIGroup o2) {
                return this.rectComparator.compare(o1.getBbox(), o2.getBbox());
            }
        });
        List<TPIGroup> linesForSelector = this.preprocess(groupList);
        // The chain starts with the first pattern at the first line, with no partial matches
        // collected yet.
        this.recursiveFilter(linesForSelector, 0, 0, new ArrayList<>());
        ArrayList<TPIGroup> list = new ArrayList<TPIGroup>();
        list.addAll(this.recognizedGroups);
        return list;
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {
        // Only the first pattern is refitted here; any further patterns are left as they are.
        Pair<String, List<KeywordSelector>> params = SpecialRegExpFactory.getParamsForFitting(this.patternList.get(0));
        String regex = SpecialRegExpFactory.fit(groupList, rectangle, params.getKey(), params.getValue(), false, null);
        this.patternList.set(0, regex);
    }

    @Override
    public String getHumanReadableName() {
        return "Regular expression";
    }

    @Override
    public String getHumanReadableValue() {
        if (this.originalSelector != null) {
            return this.originalSelector.getHumanReadableValue();
        }
        List<String> params = new ArrayList<String>();
        if (this.isCheckLocation()) {
            params.add(MessageFormat.format("check location: {0}", this.isCheckLocation()));
        }
        if (!this.keyword.isEmpty()) {
            params.add(MessageFormat.format("keyword: {0}", this.keyword));
        }
        // With several patterns, the key one is reported one-based; for example, idxAnswer 1 reads
        // "key expression: 2".
        if (this.patternList.size() != 1) {
            params.add(MessageFormat.format("number of expressions: {0}", this.patternList.size()));
            params.add(MessageFormat.format("key expression: {0}", this.getIdxAnswer() + 1));
        }
        if (this.isFitted) {
            params.add("fit mode");
        }
        String paramString = StringUtil.join(", ", params);
        if (!paramString.isEmpty()) {
            paramString = paramString + "\n";
        }
        paramString = paramString + "Regular expressions:\n";
        paramString = paramString + StringUtil.join("\n", this.patternList);
        return paramString;
    }

    @Override
    public String getAnnotationString() {
        if (this.originalSelector != null) {
            return this.originalSelector.getAnnotationString();
        }
        StringBuilder value = new StringBuilder("regExp");
        // The colon and parameter list appear only when something differs from a single plain
        // pattern. For example, two patterns with idxAnswer 1 and checkLocation on give "regExp:
        // numberOfLines=2, selectLine=2, checkLocation", followed by the patterns on their own
        // lines.
        if (this.getNumberOfPatterns() != 1 || this.isCheckLocation() || !this.keyword.isEmpty() || this.isFitted()) {
            value.append(": ");
            ArrayList<String> params = new ArrayList<String>();
            if (this.getNumberOfPatterns() != 1) {
                params.add(MessageFormat.format("numberOfLines={0}", this.getNumberOfPatterns()));
                params.add(MessageFormat.format("selectLine={0}", this.getIdxAnswer() + 1));
            }
            if (this.isCheckLocation()) {
                params.add("checkLocation");
            }
            if (!this.keyword.isEmpty()) {
                params.add(MessageFormat.format("keyword=\"{0}\"", this.keyword));
            }
            if (this.isFitted()) {
                params.add("fit");
            }
            value.append(StringUtil.join(", ", params));
        }
        value.append("\n").append(StringUtil.join("\n", this.patternList));
        return value.toString();
    }

    @Override
    public boolean needPageForFit() {
        return this.isFitted;
    }

    public int getIdxAnswer() {
        return this.idxAnswer;
    }

    public boolean isCheckLocation() {
        return this.checkLocation;
    }

    public int getNumberOfPatterns() {
        return this.patternList.size();
    }

    public boolean isFitted() {
        return this.isFitted;
    }

    public void setFitted(boolean fitted) {
        this.isFitted = fitted;
    }

    public String toString() {
        return "regExp";
    }

    private List<TPIGroup> check(TPIGroup line, REMatcher reMatcher, int idx) {
        // Matching runs on the line's string form, so the start and end offsets index into that
        // text.
        reMatcher.setStringForMatch(line.toString());
        ArrayList<TPIGroup> recGroups = new ArrayList<TPIGroup>();
        while (reMatcher.find()) {
            int start;
            int end;
            // This chooses which span becomes the answer. It is the whole match when the pattern
            // has no groups, the named keyword group for the key pattern when a keyword is set,
            // and group 1 otherwise.
            if (reMatcher.groupCount() == 0) {
                start = reMatcher.start();
                end = reMatcher.end();
            } else if (this.getIdxAnswer() == idx && this.keyword != null && !this.keyword.isEmpty()) {
                try {
                    start = reMatcher.start(this.keyword);
                    end = reMatcher.end(this.keyword);
                }
                catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    // If the keyword group cannot be read, the search stops and only the matches
                    // already found on this line are returned.
                    return recGroups;
                }
            } else {
                start = reMatcher.start(1);
                end = reMatcher.end(1);
            }
            TPIGroup answer = PatternSearching.addPattern(line, start, end);
            // This skips a null span. With checkLocation on, it also skips a span whose box does
            // not lie within leftThres to rightThres, both ends inclusive.
            if (answer == null || this.checkLocation && (!this.checkLocation || !(this.leftThres <= answer.getBbox().leftX) || !(answer.getBbox().rightX <= this.rightThres))) continue;
            ((TPILine)answer).canGroupped(false);
            recGroups.add(answer);
        }
        return recGroups;
    }

    // Matches the patterns one after another on consecutive-order lines; when all matched, keeps the key pattern's groups.
    private void recursiveFilter(List<TPIGroup> groupList, int startGroup, int patternIndex, List<List<TPIGroup>> recGroups) {
        if (patternIndex == this.patternList.size()) {
            this.recognizedGroups.addAll(recGroups.get(this.getIdxAnswer()));
            return;
        }
        REMatcher reMatcher = new REMatcher();
        // For a SimpleRESelector, the expression is temporarily swapped for its space-replaced
        // form and the pattern is rebuilt before the matcher reads patternList; the expression is
        // then restored. Other selectors apply replaceSpaces to the pattern directly.
        if (this instanceof SimpleRESelector) {
            SimpleRESelector simpleRESelector = (SimpleRESelector)this;
            String oldExpression = simpleRESelector.expression;
            simpleRESelector.expression = PortUtil.replaceSpaces(simpleRESelector.expression);
            simpleRESelector.rebuildPattern();
            reMatcher.setPattern(this.patternList.get(patternIndex));
            simpleRESelector.expression = oldExpression;
        } else {
            reMatcher.setPattern(PortUtil.replaceSpaces(this.patternList.get(patternIndex)));
        }
        // Each later line that matches the current pattern starts a branch. Its matches are
        // pushed, the next pattern is tried from the following line, and the list is then popped
        // so that sibling branches see the same prefix.
        for (int i = startGroup; i < groupList.size(); ++i) {
            List<TPIGroup> matchedGroups = this.check(groupList.get(i), reMatcher, patternIndex);
            if (matchedGroups.isEmpty()) continue;
            recGroups.add(matchedGroups);
            this.recursiveFilter(groupList, i + 1, patternIndex + 1, recGroups);
            recGroups.remove(matchedGroups);
        }
    }

    public static class Builder {
        /**
         * A value of -1 means unset, in which case build picks the last pattern as the key; for
         * example, three patterns give selectLine 2.
         */
        int selectLine = -1;
        boolean checkLocation = false;
        String key = "";
        /**
         * left and right stay 0 unless bounds is called.
         */
        double left;
        double right;

        public Builder selectLine(int s) {
            this.selectLine = s;
            return this;
        }

        public Builder checkLocation(boolean c) {
            this.checkLocation = c;
            return this;
        }

        public Builder keyword(String s) {
            this.key = s != null ? s : "";
            return this;
        }

        public Builder bounds(Rectangle rect) {
            this.left = rect.leftX;
            this.right = rect.rightX;
            return this;
        }

        /**
         * The constructor copies patternList, so later changes to the caller's list do not affect
         * the selector.
         */
        public RegExpSelector build(List<String> patternList) {
            if (this.selectLine == -1) {
                this.selectLine = patternList.size() - 1;
            }
            return new RegExpSelector(patternList, this.selectLine, this.left, this.right, this.checkLocation, this.key);
        }
    }
}
