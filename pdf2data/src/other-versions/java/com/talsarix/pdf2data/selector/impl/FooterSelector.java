/*
 * Drops page-footer text: after preprocess turns the groups into bunches, filter removes every
 * group whose box top reaches footerTop. footerTop is set by the renderer-based fit through
 * FooterHeaderUtil, which is why needRendering returns true; the rectangle-based fit leaves
 * footerTop unchanged.
 */
package com.talsarix.pdf2data.selector.impl;

import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.selector.FilteringContext;
import com.talsarix.pdf2data.selector.base.AbstractSelector;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.FooterHeaderUtil;
import com.talsarix.pdf2data.util.StructTransformer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("footer")
public class FooterSelector extends AbstractSelector {

    /**
     * Stays 0 until fit(PdfRenderer) runs; at 0, filter removes every group whose top is at or
     * above 0.
     */
    @JsonProperty
    private int footerTop;

    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList, FilteringContext filteringContext) {
        // The input is copied so the caller's list is not changed, and the kept groups stay in
        // input order.
        List<TPIGroup> bunches = new ArrayList<>(groupList);
        List<TPIGroup> toRemove = new ArrayList<>();
        for (TPIGroup x : bunches) {
            // The comparison is inclusive, so a group whose top sits exactly on footerTop is
            // removed.
            if (x.getBbox().topY >= footerTop) {
                toRemove.add(x);
            }
        }
        bunches.removeAll(toRemove);
        return bunches;
    }

    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> groupList) {
        return StructTransformer.toBunches(groupList);
    }

    /**
     * Does nothing; footerTop is only set by fit(PdfRenderer).
     */
    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) {
    }

    @Override
    public String getHumanReadableName() {
        return "Footer";
    }

    @Override
    public String getHumanReadableValue() {
        return "";
    }

    @Override
    public String getAnnotationString() {
        return "footer";
    }

    public void fit(PdfRenderer pdfRenderer) throws InterruptedException {
        FooterHeaderUtil util = new FooterHeaderUtil();
        util.fit(pdfRenderer, true, false);
        footerTop = util.getFooter();
    }

    public int getFooterTop() {
        return footerTop;
    }

    @Override
    public boolean needRendering() {
        return true;
    }
}
