package com.talsarix.pdf2data.io.content.impl.itext;

import com.talsarix.pdf2data.detector.BunchFinder;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIContainer;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.TextPieceInfo;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.SortingUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class ITextTPIExtractor implements TPIExtractor {
    protected List<List<TextPieceInfo>> tpiList;
    protected List<List<TPIGroup>> nonSpacesList;
    protected List<List<TPIGroup>> spacesList;

    /**
     * the amount of pages in a document
     *
     * @return the amount of pages
     */
    @Override
    public int getPageCount() {
        return tpiList.size();
    }

    /**
     * @param page number of a page
     * @return pair containing a non-spaces and spaces PIBunches list
     */
    @Override
    public Pair<List<TPIGroup>, List<TPIGroup>> getAllTPIBunches(int page) throws InterruptedException {
        // An empty non-space list marks a page that has not been split yet. A page whose bunches
        // are all whitespace stays empty, so it is split again on every call.
        if (nonSpacesList.get(page - 1).isEmpty()) {
            distinguish(page - 1);
        }

        return new Pair<>(nonSpacesList.get(page - 1), spacesList.get(page - 1));
    }

    /**
     * @param page number of a page
     * @return a text pieces list
     */
    @Override
    public List<TextPieceInfo> getAllTPI(int page) {
        // page is 1-based, so page 1 maps to index 0.
        return tpiList.get(page - 1);
    }

    /**
     * page is a 0-based index here.
     */
    private void distinguish(int page) throws InterruptedException {
        TPIContainer container = new TPIContainer();
        // Duplicates are removed before any bunch is attached to the container. Spaces and
        // non-spaces then share that single container.
        List<PIBunch> bunchesFromPage = TPIContainer.clearFromDuplicates(getSortedBunches(page));
        for (PIBunch x : bunchesFromPage)
            x.setContainer(container);

        List<TPIGroup> spacesList = new ArrayList<>(); //PIBunches that consist of only spaces
        List<TPIGroup> bunchList = new ArrayList<>(); //PIBunches composed of other characters

        for (PIBunch tpiBunch : bunchesFromPage)
            if (BunchFinder.isWhitespace(tpiBunch.toString()))
                spacesList.add(tpiBunch);
            else
                bunchList.add(tpiBunch);

        // The container receives the full sorted list, spaces included, while the two lists below
        // split it.
        container.addSortedArray(bunchesFromPage);

        nonSpacesList.set(page, bunchList);
        this.spacesList.set(page, spacesList);
    }

    private List<PIBunch> getSortedBunches(int page) throws InterruptedException {
        List<PIBunch> bunchesFromPage = new ArrayList<>(new BunchFinder(true).getBunches(tpiList.get(page)));
        return SortingUtil.sort(bunchesFromPage);
    }
}
