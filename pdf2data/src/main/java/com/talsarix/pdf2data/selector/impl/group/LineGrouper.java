/*
 * Regroups text into lines whose text is rebuilt with spaces between chunks, following a chosen
 * character-spacing level. preprocess runs the parent's preprocessing, converts the result to
 * lines and wraps each line in a CustomTPILine that carries the spacing coefficient. filter
 * returns exactly that list. The spacing word is stored upper-cased and mapped to coeff by
 * setSpacingByWord, which preprocess re-runs on every call so coeff always follows the current
 * charSpacing.
 */
package com.talsarix.pdf2data.selector.impl.group;

import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.selector.base.TextSelector;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.util.ChunkSpaceUtil;
import com.talsarix.pdf2data.util.StructTransformer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects lines.
 */

@JsonTypeName("line")
public class LineGrouper extends TextSelector {
    private static final double NORMAL = 1.0;
    private static final double LARGE  = 2.0;
    private static final double HUGE   = 4.0;
    /**
     * Space coefficient set only by setSpacingByWord; an unrecognised word leaves it at its
     * previous value.
     */
    private double coeff;
	
	@JacksonXmlProperty(localName = "charSpacing", isAttribute = true)
    private String charSpacing;
 
    /**
     * Default constructor for serialisation
     */
    public LineGrouper() {
        this.setCharSpacing("NORMAL");
    }
    

	/**
	 * Stores the word exactly as given, without upper-casing it or setting coeff; both happen on
	 * the next preprocess call.
	 */
	public LineGrouper(String charSpacing) {
		this.charSpacing = charSpacing;
	} 
    
    
    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList) {
    	return preprocess(groupList);
    }
    
    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> groupList) {
        // Re-normalises the word and refreshes coeff, so an instance built with a lower-case word
        // such as "large" still gets LARGE here.
        setCharSpacing(charSpacing);
        List<TPIGroup> customTPIList = new ArrayList<>();

        for (TPIGroup group : StructTransformer.toLines(super.preprocess(groupList))) {
            customTPIList.add(new CustomTPILine(coeff, (TPILine) group));
        }
        return customTPIList;
    }
    
    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) {

    }


    @Override
    public String getHumanReadableName() {
        return "Line";
    }


    @Override
    public String getHumanReadableValue() {
        return MessageFormat.format("Char spacing: {0}", getCharSpacing());
    }
    

    @Override
    public String getAnnotationString() {
        // Only the default spacing yields the bare annotation; for example HUGE gives "line:
        // charSpacing=Huge".
        if (charSpacing.equals("NORMAL")) {
            return "line";
        }
        return "line: charSpacing=" + getCharSpacing();
    }


	public String getCharSpacing() {
		// Title-cases the stored word, so "LARGE" becomes "Large"; an empty word makes substring
		// throw.
		return  charSpacing.substring(0, 1).toUpperCase() + charSpacing.substring(1).toLowerCase();
	}
	
	private void setCharSpacing(String s) {
		charSpacing = s.toUpperCase();
		setSpacingByWord(charSpacing);
	}

    @Override
    public String toString() {
        return "line";
    }

    @JsonIgnore
    public String[] getOptions() {
    	return new String[] {"Normal", "Large", "Huge"};
    }

    /**
     * Only the three upper-case names are recognised; any other word leaves coeff as it was.
     */
    private void setSpacingByWord(String charSpacing) {
        switch (charSpacing) {
            case "NORMAL": coeff = NORMAL; break;
            case "LARGE" : coeff = LARGE ; break;
            case "HUGE"  : coeff = HUGE  ; break;
        }
    }
    
    private class CustomTPILine extends TPILine {
        /**
         * The spacing helper is obtained from the factory for each line, and the constructor gives
         * it the coefficient before any toString call uses it.
         */
        private ChunkSpaceUtil chunkSpaceUtil = PdfLibFactory.getInstance().getChunkSpaceUtil();


        CustomTPILine(double c,  TPILine line) {
            super(line);
            chunkSpaceUtil.setSpaceCoeff(c);
        }


        @Override
        public String toString() {
            List<PIBunch> bunchList = new ArrayList<>();

            for (TPISentence sentence : getSet()) {
                bunchList.addAll(sentence.getBunchList());
            }

            StringBuilder stringBuffer = new StringBuilder();
            // The first bunch is appended with no leading space; the line must hold at least one
            // bunch, or get(0) throws.
            stringBuffer.append(bunchList.get(0));

            for (int i = 1; i < bunchList.size(); i++) {
                PIBunch prevBlock = bunchList.get(i - 1);
                PIBunch currBlock = bunchList.get(i);

                // Each adjacent pair is tested by the helper, whose verdict depends on the
                // coefficient set in the constructor; a single space is inserted only at a word
                // boundary.
                if (chunkSpaceUtil.isChunkAtWordBoundary(currBlock, prevBlock)) {
                    stringBuffer.append(' ');
                }
                stringBuffer.append(currBlock.toString());
            }
            return stringBuffer.toString();
        }
    }    
}
