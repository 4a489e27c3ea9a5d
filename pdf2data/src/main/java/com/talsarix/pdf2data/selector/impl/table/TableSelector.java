package com.talsarix.pdf2data.selector.impl.table;

import com.talsarix.pdf2data.detector.table.border.LineHelper;
import com.talsarix.pdf2data.detector.table.border.TableBordersMaster;
import com.talsarix.pdf2data.detector.table.border.TableComponentsFinder;
import com.talsarix.pdf2data.detector.table.border.TableUtils;
import com.talsarix.pdf2data.io.content.BorderExtractor;
import com.talsarix.pdf2data.io.content.TPIExtractor;
import com.talsarix.pdf2data.selector.base.AbstractTableSelector;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.structure.PageTableBorders;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Line;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.StringUtil;
import com.talsarix.pdf2data.util.StructTransformer;
import com.talsarix.pdf2data.util.TPISentenceUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Table-based selector. It uses border-based table finder, and cluster-based table finder,
 * and could switch between them
 */
@JsonTypeName("table")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableSelector extends AbstractTableSelector {

	/**
	 * Y coordinate of header line
	 */
	private double headerLine;
	/**
	 * Y coordinate footer line
	 */
	private double footerLine;
	@JacksonXmlProperty(localName = "determiner")
	private int determiningColumn;

	/**
	 * list of original table headers
	 */
	@JacksonXmlProperty(localName = "header")
	@JacksonXmlElementWrapper(useWrapping = false)
	private ArrayList<String> headers;

	private List<PageTableBorders> bordersList;
	private PageTableBorders pageLines;

	private boolean isFitted;

	private TableSelector originalSelector;

	/**
	 * Defaults for an instance built without a builder: fitted mode, "Simple" format and
	 * headerLine -1.
	 */
	private TableSelector() {
		isFitted = true;
		format = "Simple";
		headerLine = -1;
	}

	/**
	 * Builder-based constructor for this class
	 * @param builder builder with data to use
	 */
	private TableSelector(Builder builder) {
		super(builder);
		determiningColumn = builder.determiningColumn;
		format = builder.format;
		// Headers are copied because findTablesFromOnePage overwrites entries with set(), and that
		// must not reach the builder's list.
		headers = new ArrayList<>(builder.headers);
		headerLine = builder.headerLine;
	}

	/**
	 *
	 * @return true if this table was automatically fitted, false otherwise
	 */
	public boolean isFitted() {
		return isFitted;
	}

	/**
	 * Sets fitted status for this selector (it's used for manual switching off auto-selection)
	 * @param fitted new fitted status
	 */
	public void setFitted(boolean fitted) {
		isFitted = fitted;
	}

	/**
	 * Gets determining column for this selector
	 * @return number of determining column
	 */
	public int getDeterminingColumn() {
		return determiningColumn;
	}

	/**
	 * Filters headers that will be used for display it in GUI, replacing them by "" if they are empty.
	 * @return processed headers
	 */
	@JsonIgnore
	public List<String> getHeadersForUserMode() {
		List<String> list = new ArrayList<>();
		for (String x : headers) {
			// An empty header is shown as two quote characters so it stays visible in the list.
			String s = x == null || x.isEmpty() ? "\"\"" : x;
			list.add(s);
		}
		return list;
	}

	/**
	 * Sets header and footer lines
	 * @param headerLine new headerLine
	 * @param footerLine new footerLine
	 */
	public void setHeadersFooters(double headerLine, double footerLine) {
		this.headerLine = headerLine;
		this.footerLine = footerLine;
	}

	/**
	 * Runs tables finding on given TPIGroups, checks which of them contain headers, chose the best of found tables
	 *
	 * @param groupList original list of groups on pages
	 * @param borders table borders to use
	 * @return list that contains list of tables for each page
	 */
	public List<List<TPIGroup>> select(List<List<TPIGroup>> groupList, List<PageTableBorders> borders) {
		List<List<TPIGroup>> charList = filterImages(groupList);
		List<List<TPIGroup>> tables = new ArrayList<>();
		// Exactly one entry is added per page, empty for a page with no groups, so index i in
		// tables always matches page i. findTablesFromOnePage relies on this.
		for (int i = 0; i < charList.size(); i++) {
			List<TPIGroup> charsOfPage = charList.get(i);
			if (charsOfPage.isEmpty()) {
				tables.add(new ArrayList<TPIGroup>());
			} else {
				findTablesFromOnePage(charList, borders, tables, i, charsOfPage, false);
			}
		}
		// Headers are checked again after all pages are done, because joining can merge a page's
		// tables into tables from other pages.
		for (List<TPIGroup> tablesFromPage : tables) {
			List<TPIGroup> toRemove = new ArrayList<>();
			for (TPIGroup y : tablesFromPage) {
				if (!checkForHeaders(headers, (TPITable) y)) {
					toRemove.add(y);
				}
			}

			tablesFromPage.removeAll(toRemove);
		}
		//make necessary cropping of the tables on each page
		List<List<TPIGroup>> croppedTables = new ArrayList<>();
		for (List<TPIGroup> y : tables) {
			croppedTables.add(selectNecessary(y));
		}
		return croppedTables;
	}

	/**
	 * gets root selector (if hierarchical structure is used)
	 * @return returns root selector, if there is one, or null otherwise
	 */
	@JsonIgnore
	public TableSelector getOriginalSelector() {
		return originalSelector;
	}

	public void setOriginalSelector(TableSelector originalSelector) {
		this.originalSelector = originalSelector;
	}

	/**
	 * sets lines for using in border-based table finder
	 * @param pageLines new lines to use
	 */
	public void setPageLines(PageTableBorders pageLines) {
		// Null is replaced by an empty border set so findTables can still run on a page without
		// lines.
		this.pageLines = pageLines != null ? pageLines : new PageTableBorders();
	}

	@Override
	public List<TPIGroup> filter(List<TPIGroup> groupList) {
		return null;
	}

	@Override
	public void fit(List<TPIGroup> groupList, Rectangle rectangle) {
	}

	@Override
	public String getHumanReadableName() {
		return "Table";
	}

	@Override
	public String getHumanReadableValue() {
		List<String> paragraphs = new ArrayList<>();
		String commonPart = super.getHumanReadableValue();
		if (isFitted) {
			paragraphs.add("Automatic mode. Generated parameters:");
		}
		if (!commonPart.isEmpty()) {
			paragraphs.add(commonPart);
		}
		if (determiningColumn != 0) {
			paragraphs.add(MessageFormat.format("Column for table building: {0}", determiningColumn));
		}
		if (format.equals("regexp")) {
			paragraphs.add("Format of headers: regular expression.");
		}
		List<String> list = new ArrayList<>();
		for (String x : headers) {
			// Null comes from an independent header cell with no text. An empty string is shown as
			// matching any header.
			String s = x == null ? "<i>empty header</i>" : x.isEmpty() ? "<i>any header</i>" : x;
			list.add(s);
		}
		paragraphs.add("Headers:\n\t" + StringUtil.join("\n\t", list));
		return StringUtil.join("\n", paragraphs);
	}

	@Override
	public String getAnnotationString() {
		// A selector derived from another one annotates itself as its root.
		if (originalSelector != null) {
			return originalSelector.getAnnotationString();
		}
		StringBuilder value = new StringBuilder("table");
		List<String> params = new ArrayList<>();
		// In fitted mode only "fit" is written, and the header list below is appended only when
		// "fit" is absent.
		if (isFitted()) {
			params.add("fit");
		} else {
			params.add(MessageFormat.format("numberOfColumns={0}", headers.size()));
			if (firstColumn != 0 || firstRow != 0 || getFormat().equals("regexp")
					|| determiningColumn != 0 || isFitted() || isNamed()) {
				if (determiningColumn != 0) {
					params.add(MessageFormat.format("mainColumn={0}", determiningColumn));
				}
				rowsAndColumnsToParams(params);
				if (getFormat().equals("regexp")) {
					params.add(MessageFormat.format("format={0}", "regexp"));
				}
			}
		}
		value.append(MessageFormat.format(": {0}", StringUtil.join(", ", params)));
		if (!params.contains("fit")) {
			value.append("\n").append(getHeaderAnnotaionString());
		}
		return value.toString();
	}

	@Override
	public boolean needBorders() {
		return true;
	}

	/**
	 * Method to fit table. It uses standard fitting algotithm and chooses which of algorithms returns at least
	 * one table that is in rectangle
	 *
	 * @param textExtractor text extractor to use
	 * @param borderExtractor to use
	 * @param page page to zoom on
	 * @param rectangle to use for selection
	 * @throws IOException if pdf io exception occur
	 */
	public void fit(TPIExtractor textExtractor, BorderExtractor borderExtractor, int page, Rectangle rectangle) throws IOException {
		List<List<TPIGroup>> tables = new ArrayList<>();
		List<List<TPIGroup>> groupList = new ArrayList<>();
		// The extractor counts pages from 1. Only pages 1 through page are read, and the two kinds
		// of bunches from each page are merged.
		for (int i = 0; i < page; i++) {
			List<TPIGroup> groups = new ArrayList<>();
			Pair<List<TPIGroup>, List<TPIGroup>> bunches = textExtractor.getAllTPIBunches(i + 1);
			groups.addAll(bunches.getKey());
			groups.addAll(bunches.getValue());
			groupList.add(groups);
		}
		List<PageTableBorders> borders = borderExtractor.getAllBorders();
		for (int i = 0; i < page; i++) {
			List<TPIGroup> groups = groupList.get(i);
			if (groups.isEmpty()) {
				tables.add(new ArrayList<>());
			} else {
				// In fit mode, cells get page numbers, and header filtering and the cluster
				// fallback are skipped.
				findTablesFromOnePage(groupList, borders, tables, i, groups, true);
			}
		}
		// Text on the selection page that lies inside the rectangle on all four sides. The list is
		// 0-based, hence page - 1.
		List<TPIGroup> boundedBunches = new BoundarySelector.Builder(rectangle).top(true).left(true).right(
				true).bottom(true).build().filter(groupList.get(page - 1));
		// On success, isTableFound has already set headers and the row/column range.
		if (isTableFound(tables, rectangle, page, boundedBunches)) {
			namedColumn = "";
		}
	}

	@Override
	public boolean needPageForFit() {
		return isFitted;
	}

	private void findTablesFromOnePage(List<List<TPIGroup>> groupList, List<PageTableBorders> borders,
									   List<List<TPIGroup>> tables,
									   int pageIndex, List<TPIGroup> groups, boolean fitMode) {
		//tables from one page
		//find tables on page by borders
		List<TPIGroup> lines = StructTransformer.toLines(groups);
		// This must come before runBorderAlgorithm, because findTables reads pageLines.
		setPageLines(borders.get(pageIndex));
		List<TPIGroup> currentTables = new ArrayList<>();
		for (TPIGroup group : runBorderAlgorithm(lines)) {
			// we always want at least one box in the table
			if (!group.getPieceInfoList().isEmpty()) {
				currentTables.add(group);
			}
		}
		if (fitMode) {
			for (TPIGroup x : currentTables) {
				for (TPIRow y : ((TPITable) x).getRows()) {
					for (TPITableCell z : y.getCells()) {
						// Pages are stored 1-based so findSelectionRange can compare them with the
						// rectangle page.
						z.setPage(pageIndex + 1);
					}
				}
			}
		}
		//join tables
		int tablesBeforeJoin = currentTables.size();
		// This page's list must be in tables at pageIndex before joining. Joining can move this
		// page's tables into an earlier page, so equal counts before and after mean nothing was
		// merged.
		tables.add(currentTables);
		List<List<TPIGroup>> sentences = new ArrayList<>();
		for (List<TPIGroup> list : groupList) {
			sentences.add(StructTransformer.toSentences(list));
		}
		//join token-tables from all pages
		TableUtils.join(tables, sentences, footerLine, headerLine, false);
		int tablesAfterJoin = tables.get(pageIndex).size();
		if (tablesBeforeJoin == tablesAfterJoin && !fitMode) {
			List<TPIGroup> toRemove = new ArrayList<>();
			for (TPIGroup x : currentTables) {
				if (!checkForHeaders(headers, (TPITable) x)) {
					toRemove.add(x);
				}
			}
			currentTables.removeAll(toRemove);
			// Cluster detection is tried only when no border-based table matches the headers.
			if (currentTables.isEmpty()) {
				for (TPIGroup group : runClusterAlgorithm(lines, false)) {
					// we always want at least one box in the table
					if (!group.getPieceInfoList().isEmpty()) {
						currentTables.add(group);
					}
				}
				if (currentTables.isEmpty()) {
					// Second attempt: headers are blanked to "", which counts as any header, and
					// headerLine is used. The original headers are restored afterwards.
					ArrayList<String> oldHeaders = new ArrayList<>(headers);
					for (int j = 0; j < headers.size(); j++) {
						headers.set(j, "");
					}
					for (TPIGroup group : runClusterAlgorithm(lines, true)) {
						// we always want at least one box in the table
						if (!group.getPieceInfoList().isEmpty()) {
							currentTables.add(group);
						}
					}
					headers = oldHeaders;

				}
				// The page entry is replaced by the cluster tables and joined again, this time
				// with the last flag true.
				tables.set(pageIndex, currentTables);
				tablesBeforeJoin = currentTables.size();
				TableUtils.join(tables, sentences, footerLine, headerLine, true);
				tablesAfterJoin = tables.get(pageIndex).size();
				if (tablesBeforeJoin == tablesAfterJoin) {
					toRemove = new ArrayList<>();
					for (TPIGroup x : currentTables) {
						if (!checkForHeaders(headers, (TPITable) x)) {
							toRemove.add(x);
						}
					}
				}
				currentTables.removeAll(toRemove);
			}
		}
	}

	private List<TPIGroup> runBorderAlgorithm(List<TPIGroup> groupList) {
		findTables();
		List<TPITable> tables = new ArrayList<>();
		for (PageTableBorders borders : bordersList) {
			TPITable resultingTable = TableBordersMaster.constructByBorders(groupList, borders);
			// we always want at least one box in the table
			if (!resultingTable.getPieceInfoList().isEmpty()) {
				tables.add(resultingTable);
			}
		}
		// The TreeSet removes tables that compare as equal and orders the rest by TPITable's
		// natural ordering.
		return new ArrayList<>(new TreeSet<>(tables));
	}

	private List<TPIGroup> runClusterAlgorithm(List<TPIGroup> groupList, boolean useHeaderLine) {
		// Without headers the cluster algorithm is not run and no tables are returned.
		if (headers.size() > 0) {
			ClusterTableSelector.Builder builder = ((ClusterTableSelector.Builder) new ClusterTableSelector.Builder()
					.headers(headers).format(format)
					.firstRow(firstRow).firstColumn(firstColumn).lastRow(lastRow).lastColumn(lastColumn)
					.namedColumn(namedColumn)).determiningColumn(determiningColumn);
			if (useHeaderLine) {
				builder.headerLine(headerLine);
			}
			ClusterTableSelector selector = (ClusterTableSelector) builder.build();
			return selector.findAllTables(groupList);
		}
		return new ArrayList<>();
	}

	/**
	 * method that checks if one of tables in list is in user-selected rectangle
	 *
	 * @param tables list of tables to check
	 * @param rectangle user selected rectangle
	 * @param rectanglePage number of page on which rectangle is selected
	 * @param textInRectangle text that is in user-selected rectangle
	 * @return true if table is found (and sets headers and selection range to it)
	 */
	private boolean isTableFound(List<List<TPIGroup>> tables, Rectangle rectangle,
								 int rectanglePage, List<TPIGroup> textInRectangle) {
		for (List<TPIGroup> tablesFromOnePage : tables) {
			for (TPIGroup table : tablesFromOnePage) {
				// The first matching table, in page order, wins.
				if (findSelectionRange(((TPITable) table), rectangle, rectanglePage, textInRectangle)) {
					headers = new ArrayList<>();
					// Row 0 is taken as the header row. Lines in a cell are trimmed and joined
					// with single spaces, so "Unit\n price " becomes "Unit price". An empty cell
					// is skipped unless it is independent, in which case it becomes null.
					TPIRow headerRow = ((TPITable) table).getRow(0);
					for (TPITableCell cell : headerRow.getCells()) {
						if (!TPISentenceUtil.listToString(cell.getContent()).equals("")) {
							List<String> list = new ArrayList<>();
							for (String s : cell.toString().split("\\n")) {
								list.add(s.trim());
							}
							headers.add(StringUtil.join(" ", list));
						} else if (cell.isIndependent()) {
							headers.add(null);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Method that generates cropping parameters for further selection of all necessary tables: the range of
	 * rows and columns whose cells overlap the rectangle on its page
	 *
	 * @param table to test
	 * @param fitRectangle rectangle for fitting
	 * @param rectanglePage page on which rectangle is defined
	 * @param textInRectangle text in rectangle
	 * @return true if the table contains all text in rectangle and some of its cells overlap the rectangle
	 */
	private boolean findSelectionRange(TPITable table, Rectangle fitRectangle, int rectanglePage,
									   List<TPIGroup> textInRectangle) {
		// These are sentinels: if no cell overlaps the rectangle, firstRow stays at MAX_VALUE and
		// the method returns false.
		firstRow = Integer.MAX_VALUE;
		firstColumn = Integer.MAX_VALUE;
		lastRow = -1;
		lastColumn = -1;
		for (TPIGroup group : textInRectangle) {
			// Every text group in the rectangle must lie within the table box. If any does not,
			// the table is rejected before its cells are scanned.
			if (!table.getBbox().weaklyContains(group.getBbox())) {
				return false;
			}
		}
		for (int i = 0; i < table.getNumberOfRows(); i++) {
			List<TPITableCell> cells = table.getRow(i).getCells();
			for (int j = 0; j < cells.size(); j++) {
				TPITableCell currentCell = cells.get(j);
				Rectangle cellBbox = currentCell.getBbox();
				if (currentCell.getPage() == rectanglePage && cellBbox.overlaps(fitRectangle)) {
					updateIndices(i, j);
				}
			}
		}
		return firstRow != Integer.MAX_VALUE;
	}

	private void updateIndices(int i, int j) {
		// Indices are stored 1-based, so a cell at row 0, column 2 gives firstRow 1 and
		// firstColumn 3.
		firstRow = Math.min(firstRow, i + 1);
		firstColumn = Math.min(firstColumn, j + 1);
		lastRow = Math.max(lastRow, i + 1);
		lastColumn = Math.max(lastColumn, j + 1);
	}

	private void findTables() {
		LineHelper.concatLines(pageLines.getHorizontal());
		LineHelper.concatLines(pageLines.getVertical());
		Collections.sort(pageLines.getHorizontal());
		Collections.sort(pageLines.getVertical());
		// The lines list holds horizontals first, then verticals, the same order in which the two
		// lists are passed to the graph builder. Each connected component of intersecting lines
		// becomes one border set, which is one table candidate.
		List<Line> lines = new ArrayList<>();
		lines.addAll(pageLines.getHorizontal());
		lines.addAll(pageLines.getVertical());
		List<List<Integer>> intersectionGraph = TableComponentsFinder.constructIntersectionGraph(pageLines.getHorizontal(),
				pageLines.getVertical());
		List<List<Integer>> connectedComponents = TableComponentsFinder.findConnectedComponents(intersectionGraph);
		bordersList = TableComponentsFinder.makeLists(lines, connectedComponents);
	}

	/**
	 * Method used for formatting headers for the annotation string
	 *
	 * @return formatted headers textual view
	 */
	@JsonIgnore
	private String getHeaderAnnotaionString() {
		List<String> annoHeaders = new ArrayList<>();
		for (String header : headers) {
			if (header == null || header.isEmpty()) {
				annoHeaders.add("\"\"");
			} else {
				annoHeaders.add(header);
			}
		}
		return StringUtil.join("\n", annoHeaders);
	}

	/**
	 * Builder class, used for creating selector
	 */
	public static class Builder extends ClusterTableSelector.Builder {
		@Override
		public AbstractTableSelector build() {
			return new TableSelector(this);
		}
	}
}
