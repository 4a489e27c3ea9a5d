/*
 * Carries a page index and that page's content into a selector's filter call; both are set in the
 * constructor and read through the getters.
 */
package com.talsarix.pdf2data.selector;

import com.talsarix.pdf2data.io.content.PageContent;

public class FilteringContext {

    int pageNumber;
    PageContent pageContent;

    public FilteringContext(int pageNumber, PageContent pageContent) {
        this.pageNumber = pageNumber;
        this.pageContent = pageContent;
    }

    public int getPage() {
        return pageNumber;
    }

    public PageContent getPageContent() {
        return pageContent;
    }
}
