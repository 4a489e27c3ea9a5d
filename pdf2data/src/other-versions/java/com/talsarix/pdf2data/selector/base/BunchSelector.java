package com.talsarix.pdf2data.selector.base;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.StructTransformer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BunchSelector extends TextSelector {

    /**
     * Keeps only bunches in which every piece passes checkTPI. A bunch with no pieces passes.
     */
    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList) {
        List<TPIGroup> bunchesList = preprocess(groupList),
                list = new ArrayList<>();
        for(TPIGroup bunch : bunchesList)
            if(checkBunch((PIBunch)bunch))
                list.add(bunch);
        return list;
    }

    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rect) throws TemplateRecognitionException {
        // Groups fully inside the rect are preferred over weakly contained ones. Blank groups are
        // never fitted, and only the first hit is used.
        for(TPIGroup tpi : groupList) { //First try to fit char(or word) entirely inner the rect
            if(rect.contains(tpi.getBbox()) && !tpi.toString().trim().equals("")) {
                fit(tpi);
                return;
            }
        }

        for(TPIGroup tpi : groupList) { //Then try to fit char(or word) weakly contains the rect
            if(rect.weaklyContains(tpi.getBbox()) && !tpi.toString().trim().equals("")) {
                fit(tpi);
                return;
            }
        }

        // Reached when no non-blank group lies even weakly inside the rect.
        throw new TemplateRecognitionException(
                MessageFormat.format("{0}: there are no characters to fit.", getHumanReadableName())
        );
    }

    /**
     * Check TextPieceInfo for suit to selector criteria. If this TPI doesn't suit to selector criteria then doesn't add
     * it to new bunches
     * @param TPI piece of information suitable for split to chars
     * @return is TPI valid?
     */
    public abstract boolean checkTPI(PieceInfo TPI);

    /**
     * Fit selector to this suit textPieceInfo. If there are some new info in this TPI that can helps to filter
     * this selector then should adds this info to selector
     * @param TPI piece of information with some new info
     * @throws TemplateRecognitionException
     */
    public abstract void fit(TPIGroup TPI) throws TemplateRecognitionException;

    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> list) {
        List<TPIGroup> gList = new ArrayList<>();
        // The parent's preprocessing runs first. Each group is then turned into bunches on its
        // own, so no bunch combines pieces from two groups.
        for(TPIGroup group : super.preprocess(list)) {
            List<TPIGroup> result = new ArrayList<>();
            result.addAll(preprocess(group));
            gList.addAll(result);
        }
        return gList;
    }

    @Override
    public boolean needPageForFit() { return true; }

    private List<TPIGroup> preprocess(TPIGroup group) {
        return StructTransformer.toBunches(new ArrayList<TPIGroup>(Collections.singletonList(group)));
    }

    private boolean checkBunch(PIBunch bunch) {
        for (PieceInfo textPieceInfo : bunch.getPieceInfoList()) {
            if (!checkTPI(textPieceInfo))
                return false;
        }
        return true;
    }

}
