/*
 * Holds the ruling lines of a table on a page, split into horizontal and vertical lists, and
 * answers whether a point lies within the area they span. Both the list constructor and setLines
 * copy each line into new lists and then run removeDuplicates. removeDuplicates puts the lines
 * through a TreeSet, which relies on the ordering of Line, so the lists also end up sorted. The
 * corners come from the extreme start and finish points. contains tests a point against those
 * corners, passing DEVIANCE to ArithmeticUtil.isBetween as the tolerance.
 */
package com.talsarix.pdf2data.structure;

import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Point;
import com.talsarix.pdf2data.util.ArithmeticUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PageTableBorders {
	private static final double DEVIANCE = 3.0;

	private List<Line> horizontalLines;
	private List<Line> verticalLines;

	public PageTableBorders() {
		this.horizontalLines = new ArrayList<Line>();
		this.verticalLines = new ArrayList<Line>();
	}

	public PageTableBorders(List<Line> lines) {
		this.horizontalLines = new ArrayList<Line>();
		this.verticalLines = new ArrayList<Line>();

		for (Line currentLine : lines) {
			// Any line that is not vertical, including a slanted one, goes into the horizontal
			// list.
			if (currentLine.isVertical()) {
				verticalLines.add(new Line(currentLine));
			} else {
				horizontalLines.add(new Line(currentLine));
			}
		}

		removeDuplicates();
	}

	public PageTableBorders(List<Line> horizontalLines, List<Line> verticalLines) {
		setLines(horizontalLines, verticalLines);
	}

	/**
	 * Builds new lists, so later changes to the argument lists do not affect these borders.
	 */
	public void setLines(List<Line> horizontalLines, List<Line> verticalLines) {
		List<Line> list = new ArrayList<Line>();
		for (Line horizontalLine : horizontalLines) {
			final Line line = new Line(horizontalLine);
			list.add(line);
		}
		this.horizontalLines = list;
		List<Line> result = new ArrayList<Line>();
		for (Line verticalLine : verticalLines) {
			final Line line = new Line(verticalLine);
			result.add(line);
		}
		this.verticalLines = result;

		removeDuplicates();
	}

	public List<Line> getHorizontal() {
		// Returns the internal list itself, so a caller's edits change these borders directly.
		return horizontalLines;
	}

	public List<Line> getVertical() {
		return verticalLines;
	}

	public boolean contains(Point point) {
		// Both corners are recomputed from all the lines on every call.
		Point topLeft = getTopLeft();
		Point bottomRight = getBottomRight();
		// Y is bounded from the bottom corner up to the top corner, because the top corner carries
		// the largest Y.
		return ArithmeticUtil.isBetween(topLeft.getX(), point.getX(), bottomRight.getX(), DEVIANCE) &&
				ArithmeticUtil.isBetween(bottomRight.getY(), point.getY(), topLeft.getY(), DEVIANCE);
	}

	public Point getTopLeft() {
		List<Double> lefts = new ArrayList<>();
		List<Double> tops = new ArrayList<>();
		for (Line line : horizontalLines) {
			// Only start points feed this corner. A horizontal line from (10,200) to (300,200) and
			// a vertical line from (10,200) to (10,50) give a top-left of (10,200), and their
			// finish points give a bottom-right of (300,50).
			lefts.add(line.getStartPoint().getX());
			tops.add(line.getStartPoint().getY());
		}
		for (Line line : verticalLines) {
			lefts.add(line.getStartPoint().getX());
			tops.add(line.getStartPoint().getY());
		}
		return new Point(min(lefts), max(tops));
	}

	public Point getBottomRight() {
		List<Double> rights = new ArrayList<>();
		List<Double> bottoms = new ArrayList<>();
		for (Line line : horizontalLines) {
			rights.add(line.getFinishPoint().getX());
			bottoms.add(line.getFinishPoint().getY());
		}
		for (Line line : verticalLines) {
			rights.add(line.getFinishPoint().getX());
			bottoms.add(line.getFinishPoint().getY());
		}
		return new Point(max(rights), min(bottoms));
	}

	private double min(List<Double> values) {
		// With no lines, this returns Double.MAX_VALUE, so getTopLeft yields (MAX_VALUE,
		// -MAX_VALUE).
		double min = Double.MAX_VALUE;
		for (double value : values) {
			if (value < min)
				min = value;
		}
		return min;
	}

	private double max(List<Double> values) {
		// An empty list returns -Double.MAX_VALUE.
		double max = -Double.MAX_VALUE;
		for (double value : values) {
			if (value > max)
				max = value;
		}
		return max;
	}

	@SuppressWarnings("unchecked")
	private void removeDuplicates() {
		// The raw TreeSet orders lines by the compareTo of Line and keeps one line from each group
		// that compares equal; a Line type that is not Comparable would throw ClassCastException.
		horizontalLines = new ArrayList<Line>(new TreeSet(horizontalLines));
		verticalLines = new ArrayList<Line>(new TreeSet(verticalLines));
	}
}
