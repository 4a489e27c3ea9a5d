/*
 * Groups PieceInfo items into one run, keeping a running union of their boxes and the lowest page
 * seen, and orders runs by page and then by position. Pieces enter only through the two add
 * methods, and each of them calls updateBboxAndPage. A bunch counts as an image when its first
 * piece is an ImagePieceInfo. A bunch can hold a back-reference to the TPIContainer that lists it,
 * where its neighbours can be looked up. Word-boundary checks go to the ChunkSpaceUtil that
 * PdfLibFactory supplies.
 */
package com.talsarix.pdf2data.structure;

import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.ChunkSpaceUtil;
import com.talsarix.pdf2data.util.RectComparator;

import java.util.ArrayList;
import java.util.List;

public class PIBunch implements TPIGroup, Comparable<PIBunch> {

	private final static ChunkSpaceUtil CHUNK_SPACE_UTIL;
	private final static RectComparator rectComparator;

	static {
		// Resolved once, when the class loads, so every bunch uses the ChunkSpaceUtil that the
		// factory returned at that moment.
		CHUNK_SPACE_UTIL = PdfLibFactory.getInstance().getChunkSpaceUtil();
		rectComparator = new RectComparator();
	}

	private List<PieceInfo> tpiList;
	private Rectangle bbox;
	private int page;

	private TPIContainer tpiContainer;

	private int direction;

	public PIBunch() {
		tpiList = new ArrayList<PieceInfo>();
		bbox = new Rectangle();
		// No piece yet: the first piece added gives its page through the min in updateBboxAndPage.
		page = Integer.MAX_VALUE;
	}

	public PIBunch(PieceInfo textPieceInfo) {
		tpiList = new ArrayList<PieceInfo>();
		bbox = new Rectangle();
		// The page is set before add so that the min in updateBboxAndPage keeps this page; without
		// it, the field would still be 0 and min would return 0.
		page = textPieceInfo.getPage();
		add(textPieceInfo);
	}

	public static boolean isChunkAtWordBoundary(PIBunch first, PIBunch second) {
		return CHUNK_SPACE_UTIL.isChunkAtWordBoundary(first, second);
	}

	public void add(PieceInfo tpi) {
		tpiList.add(tpi);
		updateBboxAndPage(tpi.getBbox(), tpi.getPage());
	}

	public void add(PIBunch bunch) {
		tpiList.addAll(bunch.getPieceInfoList());
		// Uses the other bunch's getPage, which is the page of its first piece, or -1 when that
		// bunch is empty.
		updateBboxAndPage(bunch.getBbox(), bunch.getPage());
	}

	public String toString() {
		StringBuilder stringBuffer = new StringBuilder();
		for (PieceInfo tpi : tpiList) {
			stringBuffer.append(tpi.getText());
		}
		return stringBuffer.toString();
	}

	public boolean isImage() {
		// Only the first piece is checked, so a bunch whose image comes after text reads as text.
		return tpiList != null && !tpiList.isEmpty() && tpiList.get(0) instanceof ImagePieceInfo;
	}

	@Override
	public Rectangle getBbox() {
		return bbox;
	}

	@Override
	public double getFontSize() {
		// Walks back from the last piece to the latest one whose text is not blank; for pieces
		// "Total" and " ", the result is the font size of "Total". If every piece is blank, the
		// first piece's size is used, and an empty bunch throws IndexOutOfBoundsException.
		for (int i = tpiList.size() - 1; i >= 0; i--) {
			if (!tpiList.get(i).getText().trim().isEmpty()) {
				return tpiList.get(i).getFontSize();
			}
		}
		return tpiList.get(0).getFontSize();
	}

	@Override
	public List<PieceInfo> getPieceInfoList() {
		return tpiList;
	}

	@Override
	public Line getBaseline() {
		// The line spans from the leftmost to the rightmost piece edge at the mean baseline Y; for
		// example, baselines 100 and 102 give a horizontal line at 101. For an empty bunch the
		// division is 0/0, which gives NaN.
		double left = Double.MAX_VALUE;
		double right = -Double.MAX_VALUE;
		double sum = 0;
		for (PieceInfo info : tpiList) {
			left = Math.min(left, info.bbox.leftX);
			right = Math.max(right, info.bbox.rightX);
			sum += info.getBaselineY();
		}

		return new Line(left, sum / tpiList.size(), right, sum / tpiList.size());
	}

	@Override
	public double getBaselineY() {
		return bbox.getBaseline();
	}

	@Override
	public float getSimpleSpaceWidth() {
		// Only the last piece is used, so an empty bunch throws.
		return tpiList.get(tpiList.size() - 1).getSimpleSpaceWidth();
	}

	@Override
	public int getPage() {
		// Reports the first piece's page, while compareTo uses the page field, which holds the
		// lowest page added, or -1.
		return tpiList.isEmpty() ? -1 : tpiList.get(0).getPage();
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public TPIContainer getContainer() {
		return tpiContainer;
	}

	public void setContainer(TPIContainer tpiContainer) {
		this.tpiContainer = tpiContainer;
	}

	/**
	 * Orders by page, then by position of the bounding box.
	 */
	@Override
	public int compareTo(PIBunch o) {
		int comp = Integer.compare(this.page, o.page);
		if (comp != 0) {
			return comp;
		}
		return rectComparator.compare(this.bbox, o.bbox);
	}

	private void updateBboxAndPage(Rectangle bbox, int page) {
		this.bbox.union(bbox, true);
		// A page of -1 replaces any page already held and then survives every later min; for
		// example, pages 3, -1 and 2 end as -1.
		if (page == -1) {
			this.page = page;
		} else {
			this.page = Math.min(this.page, page);
		}
	}

}
