/*
 * Keeps an ordered list of bunches and finds a bunch's neighbours by its position in that list. A
 * static helper drops repeated neighbouring bunches before a list is added.
 */
package com.talsarix.pdf2data.structure;

import com.talsarix.pdf2data.structure.geom.Rectangle;

import java.util.ArrayList;
import java.util.List;

/*
 * содержит список полученных объектов 
 */
public class TPIContainer {

	private List<PIBunch> bunchList;

	public TPIContainer() {
		super();	
		bunchList = new ArrayList<PIBunch>();
	}

	public static List<PIBunch> clearFromDuplicates(List<PIBunch> list){		

		List<PIBunch> buffer = new ArrayList<PIBunch>();

		for(final PIBunch bunch : list){
			if (buffer.size() == 0){
				buffer.add(bunch);
			} else {
				final PIBunch last = buffer.get(buffer.size() - 1);
				// Each bunch is compared only with the last one kept. A bunch is dropped when its
				// text matches and the overlap covers at least 0.7866 of its own area; an overlap
				// of 80 on an area of 100 gives 0.8, so that bunch is dropped.
				if (bunch.toString().equals(last.toString())){					
					final Rectangle cross = bunch.getBbox().cross(last.getBbox());					
					if (cross == null || cross.getArea()/bunch.getBbox().getArea() < 0.7866) {						
						buffer.add(bunch);	  					
					}
				} else {
					buffer.add(bunch);
				}
			}
		}

		return buffer;			
	}

	public PIBunch getNextBunch(PIBunch bunch) {
		return getBunchWithOffset(bunch, 1);
	}

	public PIBunch getPrevBunch(PIBunch bunch){
		return getBunchWithOffset(bunch, -1);
	}

	public void addSortedArray(List<PIBunch> sort) {		
		// Appends without sorting, so neighbour lookups follow the order the caller supplies.
		this.bunchList.addAll(sort);
	}

	/**
	 * @return bunch at the given offset from the given bunch, or null if out of range
	 */
	private PIBunch getBunchWithOffset(PIBunch bunch, int offset){
		// indexOf matches by equals, which PIBunch does not override, so only the same object is
		// found; any other bunch yields null.
		final int idx = bunchList.indexOf(bunch);
		if (idx >= 0 && 0 <= idx + offset && idx + offset < bunchList.size()) return bunchList.get(idx + offset);
		else return null;
	}

}
