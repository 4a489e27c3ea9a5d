/*
 * Gives text selectors a preprocessing step that breaks groups into bunches and leaves out image
 * bunches, applied to one list or to each list of a list. It also marks them as needing text.
 */
package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.util.StructTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TextSelector extends AbstractSelector {
    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> pieceInfoList) {
        // Only the first element is tested. An empty list, a head that is not a line, or a
        // groupable first line sends the whole list through conversion; otherwise the list comes
        // back as is.
        if (pieceInfoList.isEmpty() || !(pieceInfoList.get(0) instanceof TPILine) || ((TPILine) pieceInfoList.get(0)).canGroupped()) {
            List<TPIGroup> bunches = new ArrayList<>();
            for (TPIGroup s: pieceInfoList) {
                // Each group is converted alone, so bunches never merge across input groups.
                List<TPIGroup> list = StructTransformer.toBunches(Collections.singletonList(s));
                for (TPIGroup textPieceInfo : list) {
                    if (!((PIBunch)textPieceInfo).isImage()) {
                        bunches.add(textPieceInfo);
                    }
                }
            }
            return bunches;
        } else {
            return pieceInfoList;
        }
    }

    public List<List<TPIGroup>> filterImages(List<List<TPIGroup>> objects){
        List<List<TPIGroup>> charList=new ArrayList<>();
        for (List<TPIGroup> s:objects){
            charList.add(preprocess(s));
        }
        return charList;
    }

    @Override
    public boolean needText() {
        return true;
    }
}
