/*
 * Gives selectors their default behaviour and runs them over groups kept as one list per page. The
 * page-aware select first preprocesses each page, then regroups every resulting element by its own
 * page number, so preprocessing may move an element to another page, and finally filters each page
 * with a FilteringContext. The two filter methods call each other as bridges, so a subclass that
 * overrides neither recurses until the stack overflows.
 */
package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.io.content.PageContent;
import com.talsarix.pdf2data.selector.FilteringContext;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.util.PortUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSelector extends Selector {

    /**
     * Empty page lists are passed through as the same instance; other pages go through the
     * one-argument filter, which preprocesses them itself.
     */
    public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList) {
        List<List<TPIGroup>> selected = new ArrayList<>();
        for(List<TPIGroup> group : groupList) {
            if(!group.isEmpty())
                selected.add(filter(group));
            else
                selected.add(group);
        }
        return selected;
    }

    public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList, PageContent pageContent) throws IOException, InterruptedException {
        //preprocess each page separately
        List<List<TPIGroup>> preprocessedGroupList = new ArrayList<>();
        // Pre-sizing to groupList.size() keeps indices aligned with pages; pages past
        // pageContent's count stay empty.
        for (int i = 0; i < groupList.size(); i++) {
            preprocessedGroupList.add(new ArrayList<>());
        }
        for (int i = 0; i < groupList.size() && i < pageContent.getPageCount(); i++) {
            PortUtil.checkThreadForInterruption();
            List<TPIGroup> x = preprocess(groupList.get(i));
            // A null preprocess result leaves that page empty instead of failing.
            if (x != null) {
                preprocessedGroupList.get(i).addAll(x);
            }
        }
        preprocessedGroupList = sortByPages(preprocessedGroupList);
        List<List<TPIGroup>> selected = new ArrayList<>();
        // select each page separately
        for (int i = 0; i < preprocessedGroupList.size() && i < pageContent.getPageCount(); i++) {
            List<TPIGroup> x = preprocessedGroupList.get(i);
            if (x != null && !x.isEmpty()) {
                // The context gets the zero-based index i, while getInfo is called with i + 1;
                // e.g. the first page is context page 0 and getInfo(1).
                selected.add(filter(x, new FilteringContext(i, pageContent.getInfo(i + 1))));
            } else {
                selected.add(x);
            }
        }
        return selected;
    }

    private List<List<TPIGroup>> sortByPages(List<List<TPIGroup>> selected) {
        List<List<TPIGroup>> selectedByPages = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            selectedByPages.add(new ArrayList<>());
        }
        for (List<TPIGroup> pageGroups : selected) {
            if (pageGroups != null) {
                for (TPIGroup el : pageGroups) {
                    // page number is always > 0
                    selectedByPages.get(el.getPage() - 1).add(el);
                }
            }
        }
        return selectedByPages;
    }

    @Override
    public boolean needPageForFit() {
        return false;
    }

    /**
     * Bridge for callers of the older one-argument filter: preprocess first, as the older
     * implementations do themselves, then the filter of the newer contract without a context.
     */
    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList) {
        return filter(preprocess(groupList), null);
    }

    /**
     * Bridge for selectors that implement only the older one-argument filter, which runs its own
     * preprocess. Every concrete selector overrides one of the two filter methods.
     */
    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList, FilteringContext filteringContext) {
        return filter(groupList);
    }

    @Override
    public boolean needRendering() {
        // Selectors that need borders therefore also report needing rendering without overriding
        // this method.
        return needBorders();
    }

    @Override
    public boolean needBorders() {
        return false;
    }

    @Override
    public boolean needText() {
        return false;
    }

    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> groupList) {
        // The default returns the same list unchanged, so the one-argument filter bridge adds no
        // work for selectors without preprocessing.
        return groupList;
    }

}
