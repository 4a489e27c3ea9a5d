/*
 * Groups text into paragraphs, optionally keeping only those introduced by a heading line equal to
 * a given name. preprocess maps the line-spacing word to a coefficient for ParagraphFinder.
 * Without a name it clusters sentences into paragraphs; with a name it drops every line before the
 * first regex match of the name and clusters the remaining lines. In named mode, filter then keeps
 * only paragraphs whose first line reads exactly as the name, removes that heading line and strips
 * whitespace-only bunches from the rest. The spacing word is stored upper-cased and title-cased
 * for display.
 */
package com.talsarix.pdf2data.selector.impl.group;

import com.talsarix.pdf2data.detector.ParagraphFinder;
import com.talsarix.pdf2data.selector.base.TextSelector;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.structure.text.TPIParagraph;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.REMatcher;
import com.talsarix.pdf2data.util.StringUtil;
import com.talsarix.pdf2data.util.StructTransformer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects paragraphs.
 */

@JsonTypeName("paragraph")
public class ParagraphGrouper extends TextSelector {
    private static final double NORMAL = 1.3;
    private static final double LARGE  = 2.0;
    private static final double HUGE   = 4.0;
    
    /**
     * Set from the stored spacing word by setSpacingByWord at the start of each preprocess call.
     */
    private double coeff;

	
	@JacksonXmlProperty(localName = "lineSpacing", isAttribute = true)
    private String lineSpacing;
	
	@JacksonXmlProperty(localName = "named", isAttribute = true)
	private String named = "";
	
	public static class Builder {
		private String lineSpacing = "NORMAL";
		private String named = "";
		
		public Builder first(int f) {
			return this;
		}
		
		public Builder last(int l) {
			return this;
		}
		
		public Builder lineSpacing(String s) {
			this.lineSpacing = s;
			return this;
		}
		
		public Builder name(String n) {
			this.named = n;
			return this;
		}
		
		public ParagraphGrouper build() {
			return new ParagraphGrouper(this.lineSpacing, this.named);
		}
	}
	
    /**
     * Default constructor for serialisation
     */
    public ParagraphGrouper() {
    	setLineSpacing("Normal");
    }

	private ParagraphGrouper(String s, String n) {
		this.setLineSpacing(s);
		this.named = n == null ? "" : n;
	}
	
    @SuppressWarnings("unused")
	@JsonIgnore
    public String[] getOptions() {
    	return new String[] {"Normal", "Large", "Huge"};
    }
	
    @Override
    public List<TPIGroup> filter(List<TPIGroup> groupList) {
   	
    	// In named mode these are paragraphs built only from lines at and after the first regex
    	// hit of the name.
    	List<TPIGroup> filteredList = preprocess(groupList);
    	
    	if (this.isNamed()) {
    		List<TPIGroup> f = new ArrayList<>();
    		for (TPIGroup g : filteredList)
    			if (((TPIParagraph) g).getLineList().get(0).toString().replaceAll("\\p{Z}", " ").equals(this.named)) {
    				TPIParagraph gg = ((TPIParagraph) g);
    				// Drops the heading line so the paragraph keeps only its body; this changes in
    				// place the paragraph object returned by preprocess.
    				gg.removeLine(0);
    				f.add(gg);
    			}
    		filteredList = f;
    		for (TPIGroup x : filteredList) {
    			for (TPIGroup zz : ((TPIParagraph)x).getLineList()) {
    				for (TPISentence sentence : ((TPILine) zz).getSet()) {
    					// Bunches are collected first and removed after the loop, so the bunch
    					// list is not modified while it is being iterated.
    					List<PIBunch> toRemove = new ArrayList<>();
    					for (PIBunch y: sentence.getBunchList()) {
    						if (y.toString().trim().isEmpty())
    							toRemove.add(y);
    					}
    					sentence.getBunchList().removeAll(toRemove);
    				}
    			}
    		}
    	}
    		
    	return filteredList;
    }
    
    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> groupList) {		
        setSpacingByWord(lineSpacing);
        ParagraphFinder paragraphFinder = new ParagraphFinder();
        paragraphFinder.setParagraphCoeff(coeff);
        
        if (this.isNamed()) {
        	List<TPIGroup> group = StructTransformer.toLines(super.preprocess(groupList));
            List<TPIGroup> lines = new ArrayList<>();
        	// The name, after PortUtil.replaceSpaces, is used as a regular expression, so any
        	// regex metacharacters in it take effect.
        	REMatcher reMatcher = new REMatcher(PortUtil.replaceSpaces(this.named));
            
            // Keep all lines starting from the first one that matches the name
            for (int i = 0; i < group.size(); i++) {
                reMatcher.setStringForMatch(group.get(i).toString());
                // find matches anywhere in the line, so the first line containing the name starts
                // the kept range, and the break ensures only that first hit counts.
                if (reMatcher.find()) {
                    for (int j = i; j < group.size(); j++) {
                        lines.add(group.get(j));
                    }
                    break;
                }
            }  
            // When no line matches, no paragraphs are returned, rather than clustering the whole
            // input.
            if (lines.isEmpty()) {
            	return new ArrayList<>();
            }
            return paragraphFinder.getParagraphsByClusters(lines);
        } else {
        	// Without a name, sentences rather than lines are handed to the finder.
        	List<TPIGroup> sentences = StructTransformer.toSentences(super.preprocess(groupList));
            return paragraphFinder.getParagraph(sentences);
        }
    }
    
    
    @Override
    public void fit(List<TPIGroup> groupList, Rectangle rectangle) {

    }


    @Override
    public String getHumanReadableName() {
        return "Paragraph";
    }


    @Override
    public String getHumanReadableValue() {
    	List<String> params = new ArrayList<>();
        params.add(MessageFormat.format("Line spacing: {0}", getLineSpacing()));
        if (isNamed()) {
			params.add(MessageFormat.format("Paragraph name: {0}", named));
		}
        return StringUtil.join("\n", params);
    }
    

    @Override
    public String getAnnotationString() {
        // For example, NORMAL with no name gives "paragraph"; LARGE with the name Total gives
        // paragraph: lineSpacing=Large, named="Total".
        if (lineSpacing.toUpperCase().equals("NORMAL") && !isNamed()) {
            return "paragraph";
        }

        StringBuilder value = new StringBuilder("paragraph: ");
        
        List<String> params = new ArrayList<>();
        if (!lineSpacing.toUpperCase().equals("NORMAL")) {
        	String spacing = MessageFormat.format("lineSpacing={0}", getLineSpacing());
        	params.add(spacing);
        }
        if (isNamed()) {
        	String named = MessageFormat.format("named=\"{0}\"", this.named);
        	params.add(named);
        }
        value.append(StringUtil.join(", ", params));
        return value.toString();
    }
    
    @JsonIgnore
    public boolean isNamed() {
    	return !named.isEmpty();
    }
    
    public void setNamed(String n) {
    	named  = n == null ? "" : n;
    }

	public String getLineSpacing() {
		// Title-cases the stored word, so "HUGE" becomes "Huge"; an empty word makes substring
		// throw.
		return  lineSpacing.substring(0, 1).toUpperCase() + lineSpacing.substring(1).toLowerCase();
	}
	
	private void setLineSpacing(String s) {
		lineSpacing = s.toUpperCase();
	}


    @Override
    public String toString() {
        return "paragraph";
    }

    @JsonIgnore
    public String getName() {
    	return this.named;
    }

    /**
     * Expects the upper-case word; any other value leaves coeff from the previous call, or 0.0 on
     * an instance that never had a known word.
     */
    private void setSpacingByWord(String lineSpacing) {
        switch (lineSpacing) {
            case "NORMAL": coeff = NORMAL; break;
            case "LARGE" : coeff = LARGE ; break;
            case "HUGE"  : coeff = HUGE  ; break;
        }
    }
}
