/*
 * Serves text pieces that subclasses store per page in tpiList, and groups them into bunches on
 * first request. The public methods take 1-based page numbers and index the 0-based lists with
 * page - 1. getAllTPIBunches builds a page's bunches lazily through distinguish, which caches them
 * in nonSpacesList and spacesList. Those lists must already hold an entry for every page, because
 * they are updated with set, not add.
 */
package com.talsarix.pdf2data.io.content.impl.itext;

import com.talsarix.pdf2data.detector.BunchFinder;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIContainer;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.TextPieceInfo;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.SortingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ITextTPIExtractor implements TPIExtractor {

    protected List<List<TextPieceInfo>> tpiList;

    protected List<List<TPIGroup>> nonSpacesList;
    protected List<List<TPIGroup>> spacesList;

    @Override
    public int getPageCount() throws IOException {
        return this.tpiList.size();
    }

    @Override
    public Pair<List<TPIGroup>, List<TPIGroup>> getAllTPIBunches(int page) throws IOException {
        // An empty non-space list is read as "not computed yet", so a page whose bunches are all
        // whitespace is rebuilt on every call.
        if (nonSpacesList.get(page - 1).isEmpty()) {
            distinguish(page - 1);
        }

        return new Pair<>(nonSpacesList.get(page - 1), spacesList.get(page - 1));
    }

    @Override
    public List<TextPieceInfo> getAllTPI(int page) {
        return this.tpiList.get(page - 1);
    }

    private void distinguish(int page) {
        TPIContainer container = new TPIContainer();

        // Bunches are found, sorted and deduplicated before they are split. Every bunch,
        // whitespace included, shares one container, which later receives the whole list.
        List<PIBunch> bunchesFromPage = TPIContainer.clearFromDuplicates(getSortedBunches(page));
        for (PIBunch x : bunchesFromPage) {
            x.setContainer(container);
        }

        List<TPIGroup> spacesList = new ArrayList<>();
        List<TPIGroup> bunchList = new ArrayList<>();
        for (PIBunch tpiBunch : bunchesFromPage) {
            if (BunchFinder.isWhitespace(tpiBunch.toString())) {
                spacesList.add(tpiBunch);
            } else {
                bunchList.add(tpiBunch);
            }
        }

        container.addSortedArray(bunchesFromPage);

        nonSpacesList.set(page, bunchList);
        this.spacesList.set(page, spacesList);
    }

    private List<PIBunch> getSortedBunches(int page) {
        List<PIBunch> bunchesFromPage = new ArrayList<>(new BunchFinder(true).getBunches(this.tpiList.get(page)));

        return SortingUtil.sort(bunchesFromPage);
    }
}
