/*
 * Keeps the groups of a chosen span of pages and empties the rest. Page numbers count from 1,
 * while zero or negative values count back from the end, with -1 as the last page. select returns
 * one list per input page, so page positions are preserved, and it returns all-empty lists when
 * areIndexesCorrect rejects the span.
 */
package com.talsarix.pdf2data.selector.impl;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.io.content.PageContent;
import com.talsarix.pdf2data.selector.base.AbstractSelector;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.ArithmeticUtil;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects pages by its indexes.
 */
@JsonTypeName("page")
public class PageSelector extends AbstractSelector {

    @JacksonXmlProperty(isAttribute = true, localName = "firstPage")
    private int firstPage;
    @JacksonXmlProperty(isAttribute = true, localName = "lastPage")
    private int lastPage;

    /**
     * Leaves both pages at 0. A start of 0 maps to the page count, so select keeps no page.
     */
    public PageSelector() {
    }

    /**
     * Selects a single page by setting first and last to the same value.
     */
    public PageSelector(int firstPage) {
        this.firstPage = firstPage;
        this.lastPage = firstPage;
    }

    public PageSelector(int firstPage, int lastPage) {
        this.firstPage = firstPage;
        this.lastPage = lastPage;
    }

    /**
     * Works across all pages at once and needs no filtering context, so the newer path runs the
     * same selection.
     */
    @Override
    public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList, PageContent pageContent) {
        return select(groupList);
    }

    @Override
    public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList) {

        List<List<TPIGroup>> filterList = new ArrayList<>();

        // Example with 10 pages: firstPage 2 and lastPage -1 map to 0-based f=1 and l=9, so pages
        // 2 through 10 keep their groups.
        if (areIndexesCorrect(groupList)) {

            // page index -1 => last page
            // page index +1 => first page

            int f = (firstPage > 0) ? (firstPage-1) : (groupList.size() + firstPage);
            int l = (lastPage > 0)  ? (lastPage-1)  : (groupList.size() + lastPage);

            // An excluded page still gets an empty list, so the output has as many entries as the
            // input.
            for (int i = 0; i < groupList.size(); i++) {

                if (ArithmeticUtil.isBetween(f, i, l)) {
                    filterList.add(groupList.get(i));
                } else {
                    filterList.add( new ArrayList<>() );
                }
            }

        } else {
            for (int i = 0; i < groupList.size(); i++) {
                filterList.add( new ArrayList<>() );
            }
        }
        return filterList;
    }

    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList) {
        return null;
    }

    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> groupList) {
        return null;
    }

    /**
     * No settings are checked here; a bad span is handled in select by returning empty pages.
     */
    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) throws TemplateRecognitionException {

    }

    @Override
    public String getHumanReadableName() {
        return "Page";
    }

    @Override
    public String getHumanReadableValue() {

        if (firstPage == lastPage) {
            return MessageFormat.format("Page: {0}", firstPage);
        } else {
            return MessageFormat.format("First page: {0}, last page: {1}", firstPage, lastPage);
        }
    }

    @Override
    public String getAnnotationString() {
        if (firstPage == lastPage) {
            return MessageFormat.format("page: {0}", firstPage);
        } else {
            return MessageFormat.format("page: {0}:{1}", firstPage, lastPage);
        }
    }

    public int getFirstPage() {
        return firstPage;
    }

    public int getLastPage() {
        return lastPage;
    }


    /**
     * Return true if indexes {@link #firstPage} and {@link #lastPage}
     * correspond to documents pages
     * @param groupList not null
     */
    private boolean areIndexesCorrect(List<List<TPIGroup>> groupList) {

        int size = groupList.size();
        // This index mapping must stay the same as the one in select. With 3 pages, firstPage 5
        // gives f=4 and firstPage 0 gives f=3, and both fail f < size.
        int f = (this.firstPage>0) ? (this.firstPage-1) : (size + this.firstPage);
        int l = (this.lastPage>0)  ? (this.lastPage-1)  : (size + this.lastPage);
        return f < size  &&  f <= l;
    }

}
