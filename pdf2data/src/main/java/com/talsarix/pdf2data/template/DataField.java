/*
 * Represents one named field of a template: a name with multiplicity flags, a page, a bounding box
 * and an ordered list of selectors. parseSelectors turns selector strings into Selector objects
 * through SelectorFactory, using the bounding box. fitSelectors then adjusts each selector against
 * an Annotation. getPages merges page selectors into one page range, and rearrange gives a copy
 * with page selectors moved to the front. Jackson maps the flags, name and page to XML attributes
 * and the selectors to repeated "selector" elements; bbox and the derived getters are excluded.
 */
package com.talsarix.pdf2data.template;

import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.SelectorFactory;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.ImageSelector;
import com.talsarix.pdf2data.selector.impl.PageSelector;
import com.talsarix.pdf2data.selector.impl.RelativeBoundarySelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataField {
    private static final Logger logger = LoggerFactory.getLogger(DataField.class);

    @JacksonXmlProperty(isAttribute = true, localName = "oneOrMore")
    private boolean oneOrMore = false;

    @JacksonXmlProperty(isAttribute = true, localName = "zeroOrOne")
    private boolean zeroOrOne = false;

    /**
     * The name can be followed by one of 3 modifiers ('*', '+', '?'), if present, have this meaning:
     * '*' means $.oneOrMore = true and $.zeroOrOne = true
     * '+' means $.oneOrMore = true
     * '?' means $.zeroOrOne = true
     * . It doesn't occur in JSON representation, and presented only in a template for manual filling
     */

    @JacksonXmlProperty(isAttribute = true, localName = "name")
    private String name = "";

    /**
     * Counts from 1; Template.getDataFieldList(page) matches it against page + 1.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "page")
    private int page;

    /**
     * the list of selectors associated with the current field. The list is generated while reading a template
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "selector")
    private ArrayList<Selector> selectorList;

    /**
     * The bounding box associated with the field. Selectors that require a bounding box must be placed within
     * it. If the object contains some sort of logical structure (e.g. table, image, etc.) - its contents must
     * fall into it. In the case of a free object that is not enclosed within any structure - this bounding
     * box acts as just an additional restriction which applied to the resulting text value.
     */

    @JsonIgnore
    private Rectangle bbox;

    /**
     * Leaves bbox null and name empty, so parseSelectors would pass a null box to SelectorFactory
     * until setBbox is called.
     */
    public DataField() {
        selectorList = new ArrayList<>();
    }

    /**
     * Creates a data field by name, bounding box and number of page (starting from 1). The name can be
     * followed by one of 3 modifiers ('*', '+', '?'), if present, have this meaning:
     * '*' means $.oneOrMore = true and $.zeroOrOne = true
     * '+' means $.oneOrMore = true
     * '?' means $.zeroOrOne = true
     *
     * @throws IllegalArgumentException if the data field has no name
     */

    public DataField(String name, Rectangle rect, int page) throws IllegalArgumentException {
        this(rect);
        // A name that is only a modifier counts as no name. Checking emptiness first also keeps
        // the substring below from being called with index -1.
        if (name.isEmpty() || (name.length() == 1 && "*+?".contains(name)))
            throw new IllegalArgumentException("Datafield must have a name.");

        // For "Total*" the modifier is "*", both flags are set and the name becomes "Total". For
        // "Items+" only oneOrMore is set and the name becomes "Items".
        if ("*+?".contains(name.substring(name.length() - 1))) {
            String multiplier = name.substring(name.length() - 1);
            switch (multiplier) {
                case "*":
                    this.oneOrMore(true);
                // The "*" case has no break, so it falls into this case and also sets zeroOrOne.
                case "?":
                    this.zeroOrOne(true);
                    break;
                case "+":
                    this.oneOrMore(true);
                    break;
            }
            this.setName(name.substring(0, name.length() - 1));
        } else
            this.setName(name);

        this.setPage(page);
    }

    /**
     * Builds a new Rectangle from the given one rather than storing the argument itself.
     */
    public DataField(Rectangle bbox) {
        selectorList = new ArrayList<>();
        this.bbox = new Rectangle(bbox);
    }

    /**
     * Used by rearrange: the selector list is a new ArrayList holding the same Selector objects,
     * while bbox is the same object as in df.
     */
    private DataField(DataField df) {
        oneOrMore = df.oneOrMore;
        zeroOrOne = df.zeroOrOne;
        name = df.name;
        page = df.page;
        selectorList = new ArrayList<>(df.selectorList);
        bbox = df.bbox;
    }

    public List<Selector> getSelectorList() {
        return selectorList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean oneOrMore() {
        return oneOrMore;
    }

    public boolean zeroOrOne() {
        return zeroOrOne;
    }

    @JsonIgnore
    public boolean isImageDataField() {
        for (Selector selector : selectorList)
            if (selector instanceof ImageSelector) {
                return true;
            }
        return false;
    }

    @JsonIgnore
    public boolean isTableDataField() {
        for (Selector selector : selectorList)
            if (selector instanceof TableSelector)
                return true;
        return false;
    }

    /**
     * Returns {firstPos, lastPos, firstNeg, lastNeg}, {1, 0, 0, -1} when there are no page
     * selectors, and an empty array when two selectors conflict.
     */
    @JsonIgnore
    public int[] getPages() {
        List<PageSelector> pageSelectors = new ArrayList<>();

        for (Selector x : selectorList) {
            if (x instanceof PageSelector) {
                PageSelector selector = (PageSelector) x;
                pageSelectors.add(selector);
            }
        }

        if (pageSelectors.isEmpty())
            return new int[]{1, 0, 0, -1};

        // The MIN/MAX values mark a bound that no selector has set yet; non-positive page numbers
        // go to the Neg bounds.
        int firstPosPage = Integer.MIN_VALUE;
        int lastPosPage = Integer.MAX_VALUE;

        int firstNegPage = Integer.MIN_VALUE;
        int lastNegPage = Integer.MAX_VALUE;

        int firstPage;
        int lastPage;
        // Intersects ranges: each first bound keeps the largest value seen and each last bound the
        // smallest. Selectors (2,5) and (3,8) give firstPos 3 and lastPos 5, so the result is {3,
        // 5, 0, 0}.
        for (PageSelector pageSelector : pageSelectors) {
            firstPage = pageSelector.getFirstPage();
            lastPage = pageSelector.getLastPage();

            // conflicting positive and negative selectors
            if ((lastPage > 0 && lastPage < firstPosPage) || (firstPage > 0 && lastPosPage < firstPage))
                return new int[]{};
            else if ((lastPage < 0 && lastPage < firstNegPage) || (firstPage < 0 && lastNegPage < firstPage))
                return new int[]{};

            if (firstPage > 0)
                firstPosPage = Math.max(firstPage, firstPosPage);
            else
                firstNegPage = Math.max(firstPage, firstNegPage);

            if (lastPage > 0)
                lastPosPage = Math.min(lastPage, lastPosPage);
            else
                lastNegPage = Math.min(lastPage, lastNegPage);
        }

        // Any bound still at its MIN or MAX value was never set by a selector and is reported as
        // 0.
        firstPosPage = (firstPosPage == Integer.MIN_VALUE ? 0 : firstPosPage);
        firstNegPage = (firstNegPage == Integer.MIN_VALUE ? 0 : firstNegPage);
        lastPosPage = (lastPosPage == Integer.MAX_VALUE ? 0 : lastPosPage);
        lastNegPage = (lastNegPage == Integer.MAX_VALUE ? 0 : lastNegPage);

        return new int[]{firstPosPage, lastPosPage, firstNegPage, lastNegPage};
    }

    @JsonIgnore
    public Rectangle getBbox() {
        return bbox;
    }

    public void setBbox(Rectangle bbox) {
        this.bbox = bbox;
    }

    /**
     * Two fields are equal when their names match, whatever their selectors, page or box.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof DataField && name.equals(((DataField) obj).name);
    }

    /**
     * Each selector's text is followed by one space, so a non-empty result ends in a space.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Selector selector : selectorList)
            stringBuilder.append(selector.toString()).append(' ');
        return stringBuilder.toString();
    }

    /**
     * Returns a copy in which all PageSelectors come first, then the rest, each group keeping its
     * original order. This field's own list is left as it was.
     */
    @JsonIgnore
    public DataField rearrange() {
        DataField newDF = new DataField(this);
        ArrayList<Selector> pageSelectors = new ArrayList<>();

        for (Selector x : newDF.selectorList)
            if (x instanceof PageSelector)
                pageSelectors.add(x);

        newDF.selectorList.removeAll(pageSelectors);

        pageSelectors.addAll(newDF.selectorList);
        newDF.selectorList = pageSelectors;

        return newDF;
    }

    /**
     * Fits the selectors in list order. The first recognition failure is logged and rethrown with
     * this field's name added, and the selectors after it are not fitted. IOException and
     * InterruptedException pass through unchanged.
     */
    public void fitSelectors(Annotation anno) throws TemplateRecognitionException, IOException, InterruptedException {
        for (Selector selector : selectorList) {
            try {
                SelectorFactory.fitSelector(anno, selector);
            } catch (TemplateRecognitionException e) {
                String message =
                        MessageFormat.format("Template recognition failed.\nData field name: {0}.\n{1}", this.name,
                                e.getMessage());
                logger.error(message);
                throw new TemplateRecognitionException(message);
            }
        }
    }

    /**
     * Replaces any existing selectors. Strings are taken from the front of a queue, and the rest
     * of the queue is passed to parseSelector, so any strings it removes are not read again by
     * this loop.
     */
    public void parseSelectors(List<String> selectorStrings) throws TemplateParsingException {
        selectorList = new ArrayList<>();

        LinkedList<String> list = new LinkedList<>(selectorStrings);

        while (list.size() > 0) {
            String s = list.getFirst();
            list.removeFirst();

            if (s.length() == 0)
                continue;

            // Splits the trimmed string with ":" as separator and a limit of 2.
            String[] tokens = StringUtil.split(s.trim(), ":", 2);
            if (tokens.length == 0)
                continue;

            try {
                // This local list shadows the field, which is why the line below uses
                // this.selectorList.
                List<Selector> selectorList = SelectorFactory.parseSelector(bbox, list, tokens);
                // A null result adds nothing and parsing goes on with the next string.
                if (selectorList != null)
                    this.selectorList.addAll(selectorList);
            } catch (TemplateParsingException e) {
                String message =
                        MessageFormat.format("Template parsing failed.\nData field name: {0}\n{1}", this.name,
                                e.getMessage());
                logger.error(message);
                throw new TemplateParsingException(message);
            }

        }
    }

    @JsonIgnore
    public boolean isEmpty() {
        return selectorList.size() == 0;
    }


    public boolean hasRelativeBoundarySelector() {
        for (Selector selector : getSelectorList()) {
            if (selector instanceof RelativeBoundarySelector)
                return true;
        }
        return false;
    }

    /**
     * Package-private setters, used by the name-parsing constructor to apply the modifiers.
     */
    void oneOrMore(boolean b) {
        oneOrMore = b;
    }

    void zeroOrOne(boolean b) {
        zeroOrOne = b;
    }
}
