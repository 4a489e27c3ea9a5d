/*
 * Represents one named template field. It has selectors built from selector strings by
 * SelectorFactory, multiplier flags, a page, and a bounding box used while parsing. parseSelectors
 * must run before fitSelectors, which fits each selector against an annotation; both wrap factory
 * failures in messages naming the field. getPages folds page selectors into page bounds, and
 * rearrange returns a copy with page selectors moved first. Jackson maps the flags, name and page
 * to XML attributes and the selectors to repeated elements, and skips the bounding box.
 */
package com.talsarix.pdf2data.template;

import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.SelectorFactory;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.ImageSelector;
import com.talsarix.pdf2data.selector.impl.PageSelector;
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

/**
 * This class represents a single data field of the Template.
 */
public class DataField {

    ///////////////////////////////////////////////////////////////////////////
    // Private fields
    ///////////////////////////////////////////////////////////////////////////

    private static final Logger logger = LoggerFactory.getLogger(DataField.class);

    /**
     * Set together with zeroOrOne when the name ended in "*".
     */
    @JacksonXmlProperty(isAttribute = true, localName = "oneOrMore")
    private boolean oneOrMore = false;

    @JacksonXmlProperty(isAttribute = true, localName = "zeroOrOne")
    private boolean zeroOrOne = false;

    @JacksonXmlProperty(isAttribute = true, localName = "name")
    private String name = "";

    @JacksonXmlProperty(isAttribute = true, localName = "page")
    private int page;

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "selector")
    private ArrayList<Selector> selectorList;

    /**
     * Not serialized, so fields read from XML have a null bbox. It is passed to
     * SelectorFactory.parseSelector.
     */
    @JsonIgnore
    private Rectangle bbox;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public DataField() {
        selectorList = new ArrayList<>();
    }

    public DataField(Rectangle bbox) {
        selectorList = new ArrayList<>();
        this.bbox = new Rectangle(bbox);
    }

    /**
     * The new list holds the same selector objects. bbox is not copied and stays null in the copy.
     */
    private DataField(DataField df) {
        this.oneOrMore = df.oneOrMore;
        this.zeroOrOne = df.zeroOrOne;
        this.name = df.name;
        this.page = df.page;
        this.selectorList = new ArrayList<>(df.selectorList);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public List<Selector> getSelectorList() {
        // Returns the live list. parseSelectors replaces it rather than clearing it.
        return selectorList;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getPage() {
        return page;
    }

    public void setPage(final int page) {
        this.page = page;
    }

    public boolean oneOrMore() {
        return this.oneOrMore;
    }

    public boolean zeroOrOne() {
        return this.zeroOrOne;
    }

    @JsonIgnore
    public boolean isImageDataField() {
        for (Selector selector : selectorList) {
            if (selector instanceof ImageSelector) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public int[] getPages() {
        final List<PageSelector> pageSelectors = new ArrayList<>();
        for (final Selector x : selectorList) {
            if (x instanceof PageSelector) {
                final PageSelector selector = (PageSelector) x;
                pageSelectors.add(selector);
            }
        }

        if (pageSelectors.isEmpty()) {
            return new int[]{1, 0, 0, -1};
        }

        int firstPosPage = Integer.MIN_VALUE;
        int lastPosPage = Integer.MAX_VALUE;
        int firstNegPage = Integer.MIN_VALUE;
        int lastNegPage = Integer.MAX_VALUE;

        for (final PageSelector pageSelector : pageSelectors) {
            final int firstPage = pageSelector.getFirstPage();
            final int lastPage = pageSelector.getLastPage();
            // This rejects a range that ends before the current positive start or starts after the
            // current end. For [2,3] then [5,9], 5 is past 3, so an empty array is returned.
            if (lastPage > 0 && lastPage < firstPosPage || firstPage > 0 && lastPosPage < firstPage) {
                return new int[0];
            } else if (lastPage < 0 && lastPage < firstNegPage || firstPage < 0 && lastNegPage < firstPage) {
                return new int[0];
            } else {
                // A bound of 0 takes the negative branch, as does any value not above zero.
                if (firstPage > 0) {
                    firstPosPage = Math.max(firstPage, firstPosPage);
                } else {
                    firstNegPage = Math.max(firstPage, firstNegPage);
                }

                if (lastPage > 0) {
                    lastPosPage = Math.min(lastPage, lastPosPage);
                } else {
                    lastNegPage = Math.min(lastPage, lastNegPage);
                }
            }
        }

        // Bounds that no selector set are reported as 0.
        firstPosPage = firstPosPage == Integer.MIN_VALUE ? 0 : firstPosPage;
        firstNegPage = firstNegPage == Integer.MIN_VALUE ? 0 : firstNegPage;
        lastPosPage = lastPosPage == Integer.MAX_VALUE ? 0 : lastPosPage;
        lastNegPage = lastNegPage == Integer.MAX_VALUE ? 0 : lastNegPage;

        return new int[]{firstPosPage, lastPosPage, firstNegPage, lastNegPage};
    }

    @JsonIgnore
    public Rectangle getBbox() {
        return bbox;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof DataField) {
            return name.equals(((DataField) obj).name);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Each selector is followed by a space, so a non-empty result ends with one.
        final StringBuilder stringBuilder = new StringBuilder();
        for (final Selector selector : selectorList) {
            stringBuilder.append(selector.toString()).append(' ');
        }
        return stringBuilder.toString();
    }

    @JsonIgnore
    public DataField rearrange() {
        final DataField newDF = new DataField(this);
        final ArrayList<Selector> pageSelectors = new ArrayList<>();
        for (final Selector x : newDF.selectorList) {
            if (x instanceof PageSelector) {
                pageSelectors.add(x);
            }
        }
        newDF.selectorList.removeAll(pageSelectors);
        pageSelectors.addAll(newDF.selectorList);
        newDF.selectorList = pageSelectors;
        return newDF;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Package-private methods
    ///////////////////////////////////////////////////////////////////////////

    void fitSelectors(final Annotation anno) throws TemplateRecognitionException, IOException {
        // Stops at the first selector that fails and rethrows with the field name added.
        // IOException passes through unwrapped.
        for (final Selector selector : selectorList) {
            try {
                SelectorFactory.fitSelector(anno, selector);
            } catch (final TemplateRecognitionException e) {
                final String message = MessageFormat.format("Template recognition failed.\n" +
                        "Data field name: {0}.\n{1}", name, e.getMessage());
                logger.error(message);
                throw new TemplateRecognitionException(message);
            }
        }
    }

    void parseSelectors(final List<String> selectorStrings) throws TemplateParsingException {
        // The list is reset first, so a repeat call replaces the earlier selectors.
        selectorList = new ArrayList<>();
        final LinkedList<String> list = new LinkedList<>(selectorStrings);
        while (list.size() > 0) {
            final String s = list.getFirst();
            list.removeFirst();
            if (s.length() == 0) {
                continue;
            }
            final String[] tokens = StringUtil.split(s.trim(), ":", 2);
            if (tokens.length == 0) {
                continue;
            }

            try {
                // The factory gets the same queue of remaining strings, so any strings it removes
                // are not parsed again by this loop.
                final List<Selector> selectorList = SelectorFactory.parseSelector(bbox, list, tokens);
                // A null result adds nothing and does not count as an error.
                if (selectorList != null) {
                    this.selectorList.addAll(selectorList);
                }
            } catch (final TemplateParsingException e) {
                final String message =
                        MessageFormat.format("Template parsing failed.\nData field name: {0}\n{1}",
                                name, e.getMessage());
                logger.error(message);
                throw new TemplateParsingException(message);
            }
        }
    }

    /**
     * A package-private setter, used by Template.initNewDatafield when it reads the name suffix.
     */
    void oneOrMore(final boolean b) {
        this.oneOrMore = b;
    }

    void zeroOrOne(final boolean b) {
        this.zeroOrOne = b;
    }
}
