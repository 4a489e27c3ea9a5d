package com.talsarix.pdf2data.result;

import com.talsarix.pdf2data.structure.TPIGroup;

/**
 * The {@link ResultElement}, that contains a string
 * represents the part of the result of recognition and replication of {@link DataField}
 */
@SuppressWarnings({"unused"})
public class ResultText extends ResultElement {
    private String content;

    
    // The text is taken once from s.toString(), so later changes to the group are not reflected.
    ResultText(TPIGroup s, int page) {
		super(s.getBbox(), page);
		content = s.toString();
	}

	/**
     * Provides a representation of the element
     * @return a string contained in {@link ResultText} object
     */
    @Override
    public String toString(){
        return content;
    }
}
