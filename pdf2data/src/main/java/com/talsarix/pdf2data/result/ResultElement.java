package com.talsarix.pdf2data.result;

import com.talsarix.pdf2data.structure.geom.Rectangle;

/**
 * The part of the result of recognition of a {@link DataField}: its bounding box and its page.
 * Subclasses give the content through toString.
 */
public abstract class ResultElement {
    protected Rectangle bbox;

    /**
     * One-based page number
     */
    protected int page;

    /**
     * Provides constructor without parameters
     */
    protected ResultElement() {
    }

    /**
     * Provides constructor with the bounding box and the page of the element
     * @param bbox bounding box
     * @param page one-based page number
     */
    protected ResultElement(Rectangle bbox, int page) {
        this.bbox = bbox;
        this.page = page;
    }

    public Rectangle getBbox() {
        return bbox;
    }

    public void setBbox(Rectangle bbox) {
        this.bbox = bbox;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
