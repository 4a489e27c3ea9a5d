/*
 * Runs the inherited TextSelector preprocessing first, then regroups its output into lines with
 * StructTransformer.toLines.
 */
package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.List;

public abstract class LineSelector extends TextSelector {
    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> groupList) {
        return StructTransformer.toLines(super.preprocess(groupList));
    }

}
