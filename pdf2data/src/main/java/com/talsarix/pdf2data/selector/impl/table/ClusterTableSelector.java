/*
 * Finds tables whose columns are located by header text and then assembled by ClusterTableFinder.
 * For every match of the header pattern in a header line, getPreprocessTables derives a horizontal
 * band from the matched pieces, widened over adjoining in-word spaces. It then collects each
 * bunch, from that line downward, that the band keeps. Each collection is turned into sentences
 * and passed to the finder together with the determining column. filter keeps only tables that
 * pass checkForHeaders, findAllTables keeps every non-null one, and both order and deduplicate
 * their results through a TreeSet.
 */
package com.talsarix.pdf2data.selector.impl.table;

import com.talsarix.pdf2data.detector.PatternSearching;
import com.talsarix.pdf2data.detector.table.cluster.ClusterTableFinder;
import com.talsarix.pdf2data.selector.base.AbstractTableSelector;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.PieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.util.REMatcher;
import com.talsarix.pdf2data.util.StringUtil;
import com.talsarix.pdf2data.util.StructTransformer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Selects tables.
 */
@JsonTypeName("tableCluster")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterTableSelector extends AbstractTableSelector {
	
	@JacksonXmlProperty(localName = "determiner")
    private int determiningColumn;
	
    @JacksonXmlProperty(localName = "header")
    @JacksonXmlElementWrapper(useWrapping = false)
    private ArrayList<String> headers;
    
	@JsonIgnore
    private double headerLine;
    
	public ClusterTableSelector() {}
	
  	private ClusterTableSelector(ClusterTableSelector.Builder builder) {
		super(builder);
		this.determiningColumn = builder.determiningColumn;
    	// The builder's list is copied, so later changes to the list passed to Builder.headers do
    	// not reach this selector.
    	this.headers = new ArrayList<String>(builder.headers);
    	this.headerLine = builder.headerLine;
	}
  	
  	@JsonIgnore
  	public List<String> getHeadersForUserMode() {
  		List<String> list = new ArrayList<>();
  		for (String x : headers) {
  			String s = "";
  			if (x.isEmpty()) {
  				// An empty header is shown as two quote characters so that it stays visible in the
  				// list.
  				s = "\"\"";
  			} else {
  				s = x;
  			}
  			list.add(s);
  		}
  		
  		return list;
  	}
    
    public Integer getDeterminingColumn() {
    	return this.determiningColumn;
    }
    
	@Override
	public List<TPIGroup> filter(List<TPIGroup> groupList) {
		return selectNecessary(findTables(groupList));
	}

	@Override
	public void fit(List<TPIGroup> groupList, Rectangle rectangle) {
		
	}

	@Override
	public String getHumanReadableName() {
		return "Cluster table";
	}

	@Override
	public String getHumanReadableValue() {
		List<String> params = new ArrayList<>();
        String rowsAndColumns = super.getHumanReadableValue();
        
        if (!rowsAndColumns.isEmpty())
        	params.add(rowsAndColumns);
        if (determiningColumn!=0)
            params.add(MessageFormat.format("Column for table building: {0}", determiningColumn));
        if ( format.equals("regexp")
        ) params.add("Format of headers: regular expression.");
        
        List<String> list = new ArrayList<>();
        for (String x : headers) {
        	String s = "";
			if (x.isEmpty()) {
				// In human-readable text an empty header is rendered as italic "any header".
				s = "<i>any header</i>";
			} else {
				s = x;
			}
			list.add(s);
		}
        params.add("Headers:\n\t" + StringUtil.join("\n\t", list));
        
        return StringUtil.join("\n", params);
	}

	@Override
	public String getAnnotationString() {
		StringBuilder value = new StringBuilder(
				MessageFormat.format("tableCluster: numberOfColumns={0}", headers.size())
		);
		// The parameter block opens when any setting differs from its default. Inside it only
		// mainColumn is conditional on this test; rowsAndColumnsToParams and the regexp flag
		// follow their own rules. For example, three headers, determiningColumn 2 and simple
		// format give "tableCluster: numberOfColumns=3, mainColumn=2", then any parameters
		// rowsAndColumnsToParams adds, then the headers on the following lines.
		if (getFirstColumn() != 0 ||
				getFirstRow() != 0 ||
				getFormat().equals("regexp") ||
				determiningColumn != 0 ||
				isNamed()
		) {
			List<String> params = new ArrayList<>();
			 	if (determiningColumn != 0)
		            params.add(MessageFormat.format("mainColumn={0}", determiningColumn));
		            rowsAndColumnsToParams(params);
		        	
		        	if (getFormat().equals("regexp"))
		        		params.add(MessageFormat.format("format={0}", "regexp"));

		        	value.append(MessageFormat.format(", {0}", StringUtil.join(", ", params)));
        	}
		value.append("\n").append(this.getHeaderAnnotationString());
		return value.toString();
	}
	
    public List<String> getHeaders() {
		return headers;
	}

	/**
	 * Works like findTables but skips the header check.
	 */
	List<TPIGroup> findAllTables(List<TPIGroup> groupList) {
		List<List<TPIGroup>> preprocessList = getPreprocessTables(groupList);
	
		List<TPITable> filterTables = new ArrayList<>();
		if (!preprocessList.isEmpty()){
			for (List<TPIGroup> prepTable: preprocessList) {
				for (TPITable table: new ClusterTableFinder(headers, format)
						.getTables(StructTransformer.toSentences(prepTable), determiningColumn)) {

                    if (table != null)
						filterTables.add(table);
				}
			}
			
			// The TreeSet orders tables by TPITable's comparison and drops any that compare equal,
			// such as the same table found from two header matches.
			return new ArrayList<TPIGroup>(new TreeSet<>(filterTables));
		}
		
		return new ArrayList<>();
	}
	
	private List<TPIGroup> findTables(List<TPIGroup> groupList) {
		List<List<TPIGroup>> preprocessList = getPreprocessTables(groupList);
	
		List<TPITable> filterTables = new ArrayList<>();
		if (!preprocessList.isEmpty()){
			for (List<TPIGroup> prepTable: preprocessList) {
				for (TPITable table: new ClusterTableFinder(headers, format)
						.getTables(StructTransformer.toSentences(prepTable), determiningColumn)) {
					// Besides skipping nulls, only tables that checkForHeaders accepts for the
					// configured headers are kept.
					if (table != null && checkForHeaders(headers, table)) {
						filterTables.add(table);
					}
				}
			}
			
			return new ArrayList<TPIGroup>(new TreeSet<>(filterTables));
		}
		
		return new ArrayList<>();
	
	} 
	
	private String getHeaderAnnotationString() {
		List<String> annoHeaders = new ArrayList<>();
		for (String header : getHeaders()) {
			if (header.isEmpty()) {
				annoHeaders.add("\"\"");
				continue;
			}
			annoHeaders.add(header);
		}
		return StringUtil.join("\n", annoHeaders);
	}

	
	private List<List<TPIGroup>> getPreprocessTables(List<TPIGroup> list) {
		List<List<TPIGroup>> preprocessedList = new ArrayList<>();
    
		List<TPIGroup> lineList = StructTransformer.toLines(list);
		
		// A null result from toLines yields no regions and therefore no tables.
		if (lineList == null) {
			return preprocessedList;
		}
		
    	String filterHeaderString = "";
		// Any format other than "simple" or "regexp" leaves the pattern empty.
		switch (format) {
			case "simple": filterHeaderString = StringUtil.getFilterSimpleString(this.getHeaders()); break;
			case "regexp": filterHeaderString = StringUtil.getFilterRegExpString(this.getHeaders()); break;
		}
    	
		REMatcher reMatcher = new REMatcher(filterHeaderString);
		
		int firstLineIdx, lastLineIdx;
        // With headerLine 500 and lines whose top Y values are 700, 600 and 480, the scan stops at
        // index 2, and only that line is searched. If no line qualifies, firstLineIdx equals the
        // size and nothing is searched.
        if (headerLine <= 0) {
            firstLineIdx = 0;
            lastLineIdx = lineList.size();
        } else {
			for (firstLineIdx = 0; firstLineIdx < lineList.size()
					&& lineList.get(firstLineIdx).getBbox().topY > headerLine; firstLineIdx++)
				;
            lastLineIdx = Math.min(lineList.size(), firstLineIdx + 1);
        }
		
        for (int i = firstLineIdx; i < lastLineIdx; i++) {
            TPILine line = (TPILine) lineList.get(i);
            reMatcher.setStringForMatch(line.toString());

            while (reMatcher.find()) {
                int begin, end;
                // With a capturing group, only group 1 is the header span; otherwise the whole
                // match is.
                if (reMatcher.groupCount() == 0) {
                    begin = reMatcher.start();
                    end = reMatcher.end();
                } else {
                    begin = reMatcher.start(1);
                    end = reMatcher.end(1);
                }

                List<PieceInfo> foundedList = PatternSearching.addPattern(line, begin, end).getPieceInfoList();
                List<PieceInfo> lineTPIList = line.getPieceInfoList();
                
                int leftIdx, rightIdx;

                // leftIdx moves to the first line piece whose left edge is not left of the first
                // matched piece.
                for (leftIdx = 0, rightIdx = lineTPIList.size() - 1;
                     lineTPIList.get(leftIdx).getBbox().leftX < foundedList.get(0).getBbox().leftX;
                     leftIdx++);
               
              // rightIdx moves back from the last piece until its right edge is not right of the
              // last matched piece.
              for(;
                    foundedList.get(foundedList.size() - 1).getBbox().rightX < lineTPIList.get(rightIdx).getBbox().rightX;
                    rightIdx--);

                // Widen the header to the left over spaces that belong to the same word
                for (; leftIdx >= 1 && leftIdx < lineTPIList.size() ; leftIdx--) {
                    boolean isLeftSpace = Character.isSpaceChar(lineTPIList.get(leftIdx - 1).getText().charAt(0));
                    if (isLeftSpace && !isDifferentWords(lineTPIList, leftIdx, leftIdx - 1)) {
                        continue;
                    }
                    break;
                }
                
                double finalLeftBound;
                double maxRight;
                
                // If the previous piece ends at x=50 and the header piece starts at 55, the left
                // bound is 50, so the gap belongs to the column. If they overlap, say the previous
                // piece ends at 57, the bound is 55. At leftIdx 0 the bound is 0.
                if (leftIdx <= 0) {
                	finalLeftBound = 0;
                } else {
                	maxRight = lineTPIList.get(leftIdx - 1).getBbox().rightX;
                	double leftX = lineTPIList.get(leftIdx).getBbox().leftX;
                	if (maxRight > leftX)
                		finalLeftBound = leftX;
                	else finalLeftBound = maxRight;
                }

                // Widen the header to the right over spaces that belong to the same word
                for (;rightIdx + 1 < lineTPIList.size() && rightIdx > 0 ; rightIdx++) {
                    boolean isRightSpace = Character.isSpaceChar(lineTPIList.get(rightIdx + 1).getText().charAt(0));
                    if (isRightSpace && !isDifferentWords(lineTPIList, rightIdx + 1, rightIdx)) {
                        continue;
                    }
                    break;
                } 
                
                double finalRightBound;
                double minLeft;
                             
                // If the header piece ends at 120 and the next piece starts at 130, the right
                // bound is 130. When the header reaches the last piece of the line, the band
                // extends to Double.MAX_VALUE.
                if (rightIdx >= lineTPIList.size() - 1) {
                	finalRightBound = Double.MAX_VALUE;
                }
                else {
                	minLeft = lineTPIList.get(rightIdx + 1).getBbox().leftX;
                	double rightX = lineTPIList.get(rightIdx).getBbox().rightX;
                	if (minLeft > rightX)
                		finalRightBound = minLeft;
                    else finalRightBound = rightX;
                }
                
                List<TPIGroup> gList = new ArrayList<>();
                
                // Built from the computed left and right bounds with the left and right flags set
                // and both vertical coordinates 0.
                Selector boundary = new BoundarySelector.Builder(
                		new Rectangle(
                				finalLeftBound, 0,
                				finalRightBound, 0)
                		).left(true)
                		 .right(true)
                		 .build();
                
                // Bunches are taken from the header line itself and from every line below it, one
                // sentence at a time, so each header match yields exactly one region, in line
                // order.
                for (int j =i; j < lineList.size(); j++) {
                	for (TPISentence sentence: ((TPILine) lineList.get(j)).getSet()) {
                		List<TPIGroup> result = new ArrayList<>();
                		result.addAll(sentence.getBunchList());

                		gList.addAll(boundary.filter(result));
                	}
                }
                preprocessedList.add(gList);
            }
        }

        return preprocessedList;
    }

    /**
     * Wraps both pieces as bunches to reuse PIBunch's word-boundary test; true means the pieces
     * belong to different words.
     */
    private boolean isDifferentWords(List<PieceInfo> lineTPIList, int firstIndex, int secondIndex) {
        return PIBunch.isChunkAtWordBoundary(
                new PIBunch(lineTPIList.get(firstIndex)),
                new PIBunch(lineTPIList.get(secondIndex)));
    }
    
    
    public static class Builder extends AbstractTableSelector.Builder {
    	int determiningColumn = 0;
		/**
		 * The default of -1 makes a built selector search every line for headers.
		 */
		double headerLine = -1;
		List<String> headers = new ArrayList<>();

		public Builder() {
			this.headers = new ArrayList<String>();
			// Headers default to an empty list and the format to simple until the setters change
			// them.
			this.format = "simple";
		}

		public Builder headers(List<String> headers) {
        	// Stores the caller's list itself; the selector's constructor makes the copy.
        	this.headers = headers;
        	return this;
        }
        
        public Builder determiningColumn(int dc) {
        	this.determiningColumn = dc;
        	return this;
        }
        
        /**
         * Package-private, so only code in this package can set a header-line limit.
         */
        Builder headerLine(double line) {
        	this.headerLine = line;
        	return this;
        }

		public AbstractTableSelector build() {
			return new ClusterTableSelector(this);
		}

    }
}
