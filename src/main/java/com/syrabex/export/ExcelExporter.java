/*
 * Fills an Apache POI sheet from a DataSource and then writes the workbook to an output target.
 * populateWorkbook creates the sheet and sets its freeze pane, print orientation and column
 * widths, then calls writeSheet. writeSheet walks each row group and each of its rows, placing
 * every cell at a running base row plus the cell style's row offset, merging spanned regions, and
 * setting the value before the style. A map of covered positions, filled by markMerged, read by
 * isMarked and cleared by cleanRowMarker, keeps empty cells from being written inside an earlier
 * merged region. Subclasses supply export, colors, fonts and the reading and applying of cell
 * styles.
 */
package com.syrabex.export;

import com.syrabex.export.excel.FormulaSupport;
import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataCellSize;
import com.syrabex.export.source.DataCellStyle;
import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.FreezePane;
import com.syrabex.export.source.Metadata;
import com.syrabex.export.source.RowGroup;
import com.syrabex.export.target.OutputTarget;
import com.syrabex.util.DataConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

public abstract class ExcelExporter implements Exporter {

	/**
	 * Column widths are in 1/256 of a character width, so 256 units make one full character
	 * column.
	 */
	private static final short EXCEL_COLUMN_WIDTH_FACTOR = 256;

	/**
	 * Row heights are in twips, 20 to a point, which is the scale heightUnits2Pixel divides by.
	 */
	private static final short EXCEL_ROW_HEIGHT_FACTOR = 20;

	/**
	 * The pixel width of one character unit; pixel2WidthUnits converts whole groups of this many
	 * pixels to EXCEL_COLUMN_WIDTH_FACTOR units each.
	 */
	private static final int UNIT_OFFSET_LENGTH = 7;

	/**
	 * Entry i is floor(i * 256 / 7), the width units for a leftover of i pixels; for i = 3, 768 /
	 * 7 = 109.7 gives 109.
	 */
	private static final int[] UNIT_OFFSET_MAP = new int[] { 0, 36, 73, 109,
			146, 182, 219 };

	/**
	 * Sentinel stored in the merge map; isMarked compares against it by identity, so only this
	 * object counts as a mark.
	 */
	private static final Object MERGED = new Object();

	/**
	 * Finds the first run of digits, so "12.5px" yields "12".
	 */
	protected static final Pattern PTN_NUM = Pattern.compile("[0-9]+");

	/**
	 * Matches a "px" or "%" unit in any letter case.
	 */
	protected static final Pattern PTN_UNIT = Pattern.compile("([p][x]|[%])",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Shared padding cell used when a row holds fewer values than its group has cell styles.
	 */
	protected final DataCell EMPTYDATACELL = new DataCell("");

	/**
	 * Receives this exporter at construction and rewrites FORMULA cells in setCellValue.
	 */
	private FormulaSupport formulaSupport = new FormulaSupport(this);

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	ExcelExporter() {
	}

	@Override
	public abstract void export(DataSource dataSource, OutputTarget target)
			throws IOException;

	/**
	 * Must run before anything reads the sheet: it sets sheet-level settings and then hands the
	 * sheet to writeSheet.
	 */
	protected void populateWorkbook(Workbook workbook, DataSource dataSource)
			throws IOException {

		String name = dataSource.getName();
		// POI replaces characters that sheet names cannot hold and shortens the name to the
		// allowed length.
		name = WorkbookUtil.createSafeSheetName(name);

		Metadata metadata = dataSource.getMetadata();
		// create sheet
		Sheet sheet = workbook.createSheet(name);

		// create freeze pane
		FreezePane freezePane = dataSource.getFreezePane();
		// The pane is set only when a freeze pane is present and reports itself valid; otherwise
		// the sheet has none.
		if (freezePane != null && freezePane.isValid()) {
			sheet.createFreezePane(freezePane.getColSplit(),
					freezePane.getRowSplit());
		}

		// PrintSetup and PageOrientation
		if (metadata != null) {
			// Print setup is touched only when metadata names an orientation, so a null
			// orientation leaves POI's print defaults in place.
			Metadata.PageOrientation orientation = metadata
					.getPrintPageOrientation();
			if (orientation != null) {
				PrintSetup printSetup = sheet.getPrintSetup();
				// Fit one page
				printSetup.setFitWidth((short) 1);
				printSetup.setFitHeight((short) 1);
				// Any orientation other than PORTRAIT prints landscape.
				if (Metadata.PageOrientation.PORTRAIT == orientation) {
					printSetup.setLandscape(false);
				} else {
					printSetup.setLandscape(true);
				}
			}

		}
		// config column style
		List<Map<String, String>> colStyles = dataSource.getColumnStyles();
		// The position of each map in the list is its column index, so the third map sizes column
		// 2.
		if (colStyles != null && colStyles.size() > 0) {
			Iterator<Map<String, String>> colStyleIterator = colStyles
					.iterator();
			for (int i = 0; colStyleIterator.hasNext(); i++) {
				Map<String, String> colStyle = colStyleIterator.next();
				configColumnStyle(i, sheet, colStyle);
			}
		}
		writeSheet(dataSource, sheet);
	}

	private void markMerged(Map<Integer, Map<Integer, Object>> mergedMark,
			int rowIdx, int colIdx, int rowSpan, int colSpan) {

		if (rowSpan == 1 && colSpan == 1) {
			return;
		}

		for (int r = rowIdx; r < rowIdx + rowSpan; r++) {
			Map<Integer, Object> rowMarker = mergedMark.get(r);
			if (rowMarker == null) {
				rowMarker = new HashMap<Integer, Object>();
				mergedMark.put(r, rowMarker);
			}

			for (int c = colIdx; c < colIdx + colSpan; c++) {
				rowMarker.put(c, MERGED);
			}

		}
	}

	private boolean isMarked(Map<Integer, Map<Integer, Object>> mergedMark,
			int rowIdx, int colIdx) {
		Map<Integer, Object> rowMarker = mergedMark.get(rowIdx);

		if (rowMarker == null) {
			return false;
		}

		return rowMarker.get(colIdx) == MERGED;
	}

	private void cleanRowMarker(Map<Integer, Map<Integer, Object>> mergedMark,
			int rowIdx) {

		mergedMark.remove(rowIdx);
	}

	/**
	 * Each data row takes a block of rows whose height is the largest row offset plus row span
	 * among the group's cell styles. For offsets 0 with span 2 and 1 with span 1, the block is 2
	 * rows, and the next data row starts two rows lower.
	 */
	protected void writeSheet(DataSource dataSource, Sheet sheet)
			throws IOException {

		Metadata metadata = dataSource.getMetadata();
		// Keyed by sheet row and then column; it holds only positions covered by spans of more
		// than one cell.
		Map<Integer, Map<Integer, Object>> mergedMark = new HashMap<Integer, Map<Integer, Object>>();
		int baserowindex = 0;

		Iterator<RowGroup> rowGroupIterator = dataSource.iterator();
		while (rowGroupIterator.hasNext()) {
			RowGroup rowgroup = rowGroupIterator.next();
			// Decided once per group: if any cell style asks for automatic height, every row this
			// method creates for the group gets the default height.
			boolean autoRowHeight = isAutoRowHeightRowGroup(rowgroup);
			// Rewrites the group's format entries in place before any of its rows are written, so
			// every row sees the converted formats.
			this.reorderCellStyle(rowgroup);
			Iterator<List<DataCell>> rowIterator = rowgroup.iterator();
			while (rowIterator.hasNext()) {
				int maxrowspant = 0;
				List<DataCell> data = rowIterator.next();
				int datacount = rowgroup.getCellCount();
				for (int k = 0; k < datacount; k++) {
					DataCellStyle cellStyle = rowgroup.getStyle(k);
					// The style's size gives the block height, even when configCell later merges
					// with the data cell's own span.
					DataCellSize cellSize = cellStyle.getSize();

					int rowindex = cellStyle.getRowIndex();
					int rowspan = cellSize.getRowSize();
					int colindex = cellStyle.getColIndex();

					int currentrowindex = baserowindex + rowindex;

					Row row = sheet.getRow(currentrowindex);
					if (row == null) {
						row = sheet.createRow(currentrowindex);
						if (autoRowHeight) {
							// A height of -1 makes POI reset the row to the default height, so the
							// row can fit wrapped text.
							row.setHeight((short) -1);
						}

					}
					// rows shorter than the group's cell count are padded with empty cells
					DataCell value = null;
					if (data.size() > k) {
						value = data.get(k);
					} else {
						value = EMPTYDATACELL;
					}

					// skip empty cells that are covered by an earlier merged region
					if (!"".equals(value.getValue())
							|| !isMarked(mergedMark, currentrowindex, colindex)) {

						// configCell may return the data cell's own span in place of the style's
						// size, and that span is what gets marked below.
						cellSize = this.configCell(metadata, currentrowindex,
								colindex, row, cellStyle, sheet, value,
								rowgroup);
					}

					// Uses the style's row span, not the merged span, to size the block.
					int rowspant = rowindex + rowspan;
					if (maxrowspant < rowspant) {
						maxrowspant = rowspant;
					}
					// Marks are recorded even for skipped cells, using the style's size in that
					// case.
					markMerged(mergedMark, currentrowindex, colindex,
							cellSize.getRowSize(), cellSize.getColSize());

				}

				// Runs before the base moves, so subclasses see the block's first row and its
				// height.
				beforeBaseRowIndexIncrease(sheet, baserowindex, maxrowspant);
				// Clears marks only for the rows of this block; marks from spans that reach below
				// it stay in place.
				for (int removalRowIdx = baserowindex; removalRowIdx < baserowindex
						+ maxrowspant; removalRowIdx++) {
					cleanRowMarker(mergedMark, removalRowIdx);
				}
				baserowindex += maxrowspant;
				afterBaseRowIndexIncrease(sheet, baserowindex, maxrowspant);
			}

		}
	}

	/**
	 * For a block taller than one row, makes sure that rows base+1 through base+height exist. For
	 * base 4 and height 3, that is rows 5, 6 and 7. Rows made here do not get the automatic height
	 * setting.
	 */
	protected void beforeBaseRowIndexIncrease(Sheet sheet, int baserowindex,
			int maxrowspant) throws IOException {
		if (maxrowspant > 1) {
			for (int i = 1; i <= maxrowspant; i++) {
				int newRowIdx = baserowindex + i;
				Row row = sheet.getRow(newRowIdx);
				if (row == null) {
					sheet.createRow(newRowIdx);
				}
			}
		}

	}

	/**
	 * Hook called after the base index has moved; this class does nothing here, and subclasses may
	 * override it.
	 */
	protected void afterBaseRowIndexIncrease(Sheet sheet, int baserowindex,
			int maxrowspant) throws IOException {
	}

	protected void write(Workbook workbook, OutputTarget target)
			throws IOException {
		// Stays null until the target hands over a stream, so the finally block closes only a
		// stream it really obtained.
		OutputStream out = null;
		try {
			out = target.getOutputStream();
			workbook.write(out);
			// Closed here so that a failure to finish the output reaches the caller.
			out.close();
			// Clearing the reference after a successful close stops the finally block from closing
			// the stream a second time.
			out = null;
		} finally {
			// On failure the workbook is closed before the stream, and close errors are swallowed
			// so that a failure in one still lets the other close.
			if (workbook != null) {
				try {
					workbook.close();
				} catch (IOException e) {
					// ignored
				}
			}
			if (out != null) {
				try {
					out.close();
					out = null;
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	/**
	 * Applies the column width from the column style; percentage widths are
	 * ignored.
	 */
	private void configColumnStyle(int colIdx, Sheet sheet,
			Map<String, String> colStyle) {

		// A null or empty map leaves the column at POI's default width.
		if (colStyle == null || colStyle.size() == 0) {
			return;
		}

		// The width value is read case-insensitively: "120PX" and "120px" give the same result.
		String width = colStyle.get("width");
		if (width != null) {

			width = width.toLowerCase();
			String num = null;
			String unit = null;

			Matcher numMatcher = PTN_NUM.matcher(width);
			if (numMatcher.find()) {
				num = numMatcher.group();
			} else {
				// no number
				return;
			}

			Matcher unitMatcher = PTN_UNIT.matcher(width);
			if (unitMatcher.find()) {
				unit = unitMatcher.group();
			}

			// A width with no unit counts as pixels, so "80" sizes like "80px"; for "50%" nothing
			// is set.
			if (!"%".equals(unit)) {
				num = num.trim();
				int widthSize = Integer.parseInt(num);
				widthSize = pixel2WidthUnits(widthSize);
				sheet.setColumnWidth(colIdx, widthSize);
			}
		}
	}

	/**
	 * Picks the span, creates the merged region, merges the group and cell styles, and then sets
	 * the value and style in that order. It returns the span used so writeSheet can mark the
	 * covered positions.
	 */
	private DataCellSize configCell(Metadata metadata, int rowIdx, int colIdx,
			Row row, DataCellStyle cellstyle, Sheet sheet, DataCell dataCell,
			RowGroup rowgroup) {

		DataCellStyle.DATATYPE dataType = cellstyle.getType();
		Object value = dataCell.getValue();

		CellType poiType = convertDataType(dataType, value);
		Cell cell = row.getCell(colIdx);
		if (cell == null) {
			// The POI type applies only to a new cell; a cell that already exists keeps its type.
			cell = row.createCell(colIdx, poiType);
		}
		DataCellSize size = cellstyle.getSize();
		// A data cell's own span replaces the style's size as soon as either direction exceeds 1;
		// note that the constructor takes the column count first.
		if (dataCell.getColSpan() > 1 || dataCell.getRowSpan() > 1) {
			size = new DataCellSize(dataCell.getColSpan(), dataCell.getRowSpan());
		}

		CellRangeAddress rangeAddress = setCellRegion(sheet, rowIdx, colIdx,
				size);

		// 1. setcellValue
		Map<String, String> style = cellstyle.getStyle();
		Map<String, String> dataCellStyle = dataCell.getStyle();

		// cell-level style entries override the group style
		Map<String, String> mergedStyle = null;
		if (dataCellStyle == null) {
			// The group style is copied so changes made while writing this cell stay out of the
			// shared group map.
			mergedStyle = (style == null) ? null : new HashMap<String, String>(style);
		} else if (style == null) {
			mergedStyle = dataCellStyle;
		} else {
			mergedStyle = new HashMap<String, String>(style);

			mergedStyle.putAll(dataCellStyle);

		}

		// The value is set before the style because setStringCellValue may add autoRowHeight to
		// mergedStyle, which turns on wrapping in the style step. The group style is copied first,
		// so only this cell wraps; a cell's own map is changed in place.
		setCellValue(metadata, mergedStyle, cell, value, dataType, cellstyle,
				rowgroup);
		// 2. setcellStyle
		setCellStyle(sheet, cell, mergedStyle, rangeAddress);

		return size;
	}

	/**
	 * Returns null for a missing size or a 1x1 size, and setCellStyle uses that null to choose
	 * single-cell styling. A size of 2 rows by 3 columns at row 5, column 1 adds the region
	 * covering rows 5 to 6 and columns 1 to 3.
	 */
	private CellRangeAddress setCellRegion(Sheet sheet, int rowIdx, int colIdx,
			DataCellSize size) {

		if (size == null) {
			return null;
		}

		int rowSize = size.getRowSize();
		int colSize = size.getColSize();

		if (rowSize == 1 && colSize == 1) {
			return null;
		}

		rowSize = rowSize - 1;// Original get the full length but the index is
								// from 0
		colSize = colSize - 1;// Original get the full length but the index is
								// from 0
		CellRangeAddress rangeAddress = new CellRangeAddress(rowIdx, rowIdx
				+ rowSize, colIdx, colIdx + colSize);

		sheet.addMergedRegion(rangeAddress);

		return rangeAddress;
	}

	/**
	 * True only if the map has at least one recognised style key, so a map with only unknown keys
	 * leaves the cell's style untouched, including vertical centering.
	 */
	private boolean hasStyleProperty(Map<String, String> style) {

		if (style == null || style.size() == 0) {
			return false;
		}

		Iterator<String> styleIterator = StyleName.getAvailableStyles().iterator();
		while (styleIterator.hasNext()) {
			String styleName = styleIterator.next();
			if (style.containsKey(styleName)) {
				return true;
			}
		}
		return false;
	}

	private void setCellStyle(Sheet sheet, Cell cell,
			Map<String, String> style, CellRangeAddress rangeAddress) {

		if (!hasStyleProperty(style)) {
			return;
		}

		if (rangeAddress == null) {
			setSingleCellStyle(sheet, cell, style);
		} else {

			setMergedCellStyle(sheet, rangeAddress, cell, style);
		}
	}

	/**
	 * Turns style entries into POI property names, starting from centred vertical alignment, and
	 * adds font properties through setFont. It then lays them over the cell's current style, read
	 * by cellStyleToMap, so properties that are not named keep their present values.
	 */
	private void setSingleCellStyle(Sheet sheet, Cell cell,
			Map<String, String> style) {

		Workbook workbook = sheet.getWorkbook();

		Map<String, Object> prop = new HashMap<String, Object>();

		prop.put("verticalAlignment", VerticalAlignment.CENTER);
		Set<Map.Entry<String, String>> entrySet = style.entrySet();

		Iterator<Map.Entry<String, String>> entryIterator = entrySet.iterator();
		while (entryIterator.hasNext()) {

			Map.Entry<String, String> entry = entryIterator.next();
			String styleName = entry.getKey();
			String styleValue = entry.getValue();

			if (styleName == null || styleValue == null) {
				continue;
			}

			// Names and values are lower-cased here, so matching is case-insensitive; colors and
			// formats are passed on in lower case.
			styleName = styleName.toLowerCase();
			styleValue = styleValue.toLowerCase();

			if (StyleName.AUTO_ROWHEIGHT.equalsName(styleName)
					&& "true".equals(styleValue))
			{
				putValue(prop, "wrapText", styleValue);
			}

			if (StyleName.FORMAT.equalsName(styleName)) {

				DataFormat dataFormat = workbook.createDataFormat();
				// getFormat returns the index of a built-in format or registers the pattern as a
				// new custom format.
				short formatIdx = dataFormat.getFormat(styleValue);

				// Generate the customer Format by adding the styleValue into
				// DataFormat
				if (formatIdx > 0) {
					putValue(prop, "dataFormat", formatIdx);
				}
			}

			if (StyleName.TEXT_ALIGN.equalsName(styleName)) {
				if ("left".equals(styleValue)) {
					putValue(prop, "alignment", HorizontalAlignment.LEFT);
				} else if ("center".equals(styleValue)) {
					putValue(prop, "alignment", HorizontalAlignment.CENTER);
				} else if ("right".equals(styleValue)) {
					putValue(prop, "alignment", HorizontalAlignment.RIGHT);
				}

				continue;
			}

			if (StyleName.VERTICAL_ALIGN.equalsName(styleName)) {
				if ("top".equals(styleValue)) {
					putValue(prop, "verticalAlignment",
							VerticalAlignment.TOP);
				} else if ("middle".equals(styleValue)) {
					putValue(prop, "verticalAlignment",
							VerticalAlignment.CENTER);
				} else if ("bottom".equals(styleValue)) {
					putValue(prop, "verticalAlignment",
							VerticalAlignment.BOTTOM);
				}
				continue;
			}

			if (StyleName.BORDER_TOP_COLOR.equalsName(styleName)) {

				putColor(prop, "topBorderColor", styleValue, workbook);
				continue;
			}

			if (StyleName.BORDER_BOTTOM_COLOR.equalsName(styleName)) {

				putColor(prop, "bottomBorderColor", styleValue, workbook);
				continue;

			}

			if (StyleName.BORDER_LEFT_COLOR.equalsName(styleName)) {

				putColor(prop, "leftBorderColor", styleValue, workbook);
				continue;

			}

			if (StyleName.BORDER_RIGHT_COLOR.equalsName(styleName)) {

				putColor(prop, "rightBorderColor", styleValue, workbook);
				continue;

			}

			if (StyleName.BORDER_TOP_STYLE.equalsName(styleName)) {

				BorderStyle borderStyle = getBorderStyle(styleValue);

				if (borderStyle != null) {
					putValue(prop, "borderTop", borderStyle);
				}
				continue;
			}

			if (StyleName.BORDER_BOTTOM_STYLE.equalsName(styleName)) {

				BorderStyle borderStyle = getBorderStyle(styleValue);
				if (borderStyle != null) {
					putValue(prop, "borderBottom", borderStyle);
				}
				continue;
			}

			if (StyleName.BORDER_LEFT_STYLE.equalsName(styleName)) {

				BorderStyle borderStyle = getBorderStyle(styleValue);
				if (borderStyle != null) {
					putValue(prop, "borderLeft", borderStyle);
				}
				continue;
			}

			if (StyleName.BORDER_RIGHT_STYLE.equalsName(styleName)) {

				BorderStyle borderStyle = getBorderStyle(styleValue);
				if (borderStyle != null) {
					putValue(prop, "borderRight", borderStyle);
				}
				continue;
			}

			// The solid fill pattern is added only when the color resolves, so an unreadable color
			// leaves the fill unchanged.
			if (StyleName.BACKGROUNDCOLOR.equalsName(styleName)) {

				boolean added = putColor(prop, "fillForegroundColor",
						styleValue, workbook);

				if (added) {
					putValue(prop, "fillPattern",
							FillPatternType.SOLID_FOREGROUND);
				}

			}

		}

		this.setFont(style, workbook, prop);

		Map<String, Object> defaultProp = new HashMap<String, Object>();
		cellStyleToMap(workbook, cell.getCellStyle(), defaultProp);

		defaultProp.putAll(prop);

		setCellStyle(cell, defaultProp);

	}

	/**
	 * Builds the same base properties as setSingleCellStyle, apart from borders, and applies them
	 * to every cell in the region. Borders go only on the outer edges. In a 2x2 region, the
	 * top-left cell gets the left and top borders and the bottom-right cell gets the right and
	 * bottom borders.
	 */
	private void setMergedCellStyle(Sheet sheet, CellRangeAddress rangeAddress,
			Cell cell, Map<String, String> style) {

		Workbook workbook = sheet.getWorkbook();

		Map<String, Object> prop = new HashMap<String, Object>();

		prop.put("verticalAlignment", VerticalAlignment.CENTER);
		Set<Map.Entry<String, String>> entrySet = style.entrySet();

		Iterator<Map.Entry<String, String>> entryIterator = entrySet.iterator();
		while (entryIterator.hasNext()) {

			Map.Entry<String, String> entry = entryIterator.next();
			String styleName = entry.getKey();
			String styleValue = entry.getValue();

			if (styleName == null || styleValue == null) {
				continue;
			}

			styleName = styleName.toLowerCase();
			styleValue = styleValue.toLowerCase();

			if (StyleName.AUTO_ROWHEIGHT.equalsName(styleName)
					&& "true".equals(styleValue))
			{
				putValue(prop, "wrapText", styleValue);
			}

			if (StyleName.FORMAT.equalsName(styleName)) {

				DataFormat dataFormat = workbook.createDataFormat();
				short formatIdx = dataFormat.getFormat(styleValue);

				// Generate the customer Format by adding the styleValue into
				// DataFormat
				if (formatIdx > 0) {
					putValue(prop, "dataFormat", formatIdx);
				}
			}

			if (StyleName.TEXT_ALIGN.equalsName(styleName)) {
				if ("left".equals(styleValue)) {
					putValue(prop, "alignment", HorizontalAlignment.LEFT);
				} else if ("center".equals(styleValue)) {
					putValue(prop, "alignment", HorizontalAlignment.CENTER);
				} else if ("right".equals(styleValue)) {
					putValue(prop, "alignment", HorizontalAlignment.RIGHT);
				}

				continue;
			}

			if (StyleName.VERTICAL_ALIGN.equalsName(styleName)) {
				if ("top".equals(styleValue)) {
					putValue(prop, "verticalAlignment",
							VerticalAlignment.TOP);
				} else if ("middle".equals(styleValue)) {
					putValue(prop, "verticalAlignment",
							VerticalAlignment.CENTER);
				} else if ("bottom".equals(styleValue)) {
					putValue(prop, "verticalAlignment",
							VerticalAlignment.BOTTOM);
				}
				continue;
			}

			if (StyleName.BACKGROUNDCOLOR.equalsName(styleName)) {

				boolean added = putColor(prop, "fillForegroundColor",
						styleValue, workbook);

				if (added) {
					putValue(prop, "fillPattern",
							FillPatternType.SOLID_FOREGROUND);
				}

			}

		}

		this.setFont(style, workbook, prop);

		Map<String, Object> defaultProp = new HashMap<String, Object>();
		cellStyleToMap(workbook, cell.getCellStyle(), defaultProp);

		defaultProp.putAll(prop);

		// borders are only drawn on the outer edges of the merged region
		Map<String, Object> cellProp = new HashMap<String, Object>();
		int firstRow = rangeAddress.getFirstRow();
		int lastRow = rangeAddress.getLastRow();
		int firstCol = rangeAddress.getFirstColumn();
		int lastCol = rangeAddress.getLastColumn();

		for (int r = firstRow; r <= lastRow; r++) {
			for (int c = firstCol; c <= lastCol; c++) {
				cellProp.putAll(defaultProp);
				if (c == firstCol) {

					// Edge keys are looked up on the unmodified map by the StyleName's string
					// form, with no lower-casing, unlike the entry loop above.
					if (style.containsKey(StyleName.BORDER_LEFT_COLOR
							.toString())) {
						putColor(cellProp, "leftBorderColor", style
								.get(StyleName.BORDER_LEFT_COLOR.toString()),
								workbook);
					}

					if (style.containsKey(StyleName.BORDER_LEFT_STYLE
							.toString())) {
						cellProp
								.put("borderLeft", getBorderStyle(style
										.get(StyleName.BORDER_LEFT_STYLE
												.toString())));
					}

				}

				if (c == lastCol) {
					if (style.containsKey(StyleName.BORDER_RIGHT_COLOR
							.toString())) {
						putColor(cellProp, "rightBorderColor",
								style.get(StyleName.BORDER_RIGHT_COLOR
										.toString()), workbook);
					}

					if (style.containsKey(StyleName.BORDER_RIGHT_STYLE
							.toString())) {
						cellProp.put("borderRight",
								getBorderStyle(style
										.get(StyleName.BORDER_RIGHT_STYLE
												.toString())));
					}
				}

				if (r == firstRow) {

					if (style.containsKey(StyleName.BORDER_TOP_COLOR
							.toString())) {
						putColor(cellProp, "topBorderColor", style
								.get(StyleName.BORDER_TOP_COLOR.toString()),
								workbook);
					}

					if (style.containsKey(StyleName.BORDER_TOP_STYLE
							.toString())) {
						cellProp.put("borderTop", getBorderStyle(style
								.get(StyleName.BORDER_TOP_STYLE.toString())));

					}

				}

				if (r == lastRow) {
					if (style.containsKey(StyleName.BORDER_BOTTOM_COLOR
							.toString())) {
						putColor(cellProp, "bottomBorderColor", style
								.get(StyleName.BORDER_BOTTOM_COLOR.toString()),
								workbook);
					}

					if (style.containsKey(StyleName.BORDER_BOTTOM_STYLE
							.toString())) {
						cellProp
								.put("borderBottom",
										getBorderStyle(style
												.get(StyleName.BORDER_BOTTOM_STYLE
														.toString())));
					}
				}

				// Covered cells may not exist yet, so they are created in order to carry their
				// share of the border.
				Cell curCell = getCell(r, c, sheet);

				setCellStyle(curCell, cellProp);

				// The map is reused for each cell, so it is cleared to keep one cell's edge
				// borders from reaching the next.
				cellProp.clear();
			}
		}

	}

	protected abstract void setCellStyle(Cell cell, Map<String, Object> style);

	/**
	 * A null value is never stored, so a property already in the map is not cleared by a missing
	 * lookup.
	 */
	protected void putValue(Map<String, Object> prop, String key, Object value) {
		if (value == null) {
			return;
		}
		prop.put(key, value);
	}

	/**
	 * Recognises "solid" (drawn as THIN), "dotted" and "dashed" in any letter case; any other
	 * value returns null.
	 */
	private BorderStyle getBorderStyle(String styleValue) {
		BorderStyle borderStyle = null;
		if ("solid".equalsIgnoreCase(styleValue)) {
			borderStyle = BorderStyle.THIN;
		} else if ("dotted".equalsIgnoreCase(styleValue)) {
			borderStyle = BorderStyle.DOTTED;
		} else if ("dashed".equalsIgnoreCase(styleValue)) {
			borderStyle = BorderStyle.DASHED;
		}

		return borderStyle;
	}

	/**
	 * Returns whether a color was stored, which lets the caller add a fill pattern only when there
	 * is a fill color.
	 */
	private boolean putColor(Map<String, Object> container, String propName,
			String colorValue, Workbook workbook) {

		Object ssColor = getColor(colorValue, workbook);
		if (ssColor != null) {
			container.put(propName, ssColor);
			return true;
		}
		return false;
	}

	/**
	 * StyleHelper parses the text into an AWT color; the subclass then converts it to its
	 * workbook's own color object.
	 */
	protected Object getColor(String styleValue, Workbook workbook) {
		java.awt.Color color = StyleHelper.getColor(styleValue);
		if (color == null) {
			return null;
		}

		return getSpreadSheetColor(color, workbook);
	}

	protected abstract Object getSpreadSheetColor(java.awt.Color color,
			Workbook workbook);

	/**
	 * Creates the row and the cell when they are missing, so it always returns a cell that is part
	 * of the sheet.
	 */
	private Cell getCell(int rowidx, int cellidx, Sheet sheet) {
		Row row = sheet.getRow(rowidx);
		if (row == null) {
			row = sheet.createRow(rowidx);
		}

		Cell cell = row.getCell(cellidx);
		if (cell == null) {
			cell = row.createCell(cellidx);
		}

		return cell;
	}

	protected abstract void setFont(Map<String, String> style,
			Workbook workbook, Map<String, Object> prop);

	/**
	 * An empty or null value leaves number, date and boolean cells blank. FORMULA ignores the
	 * value and takes the formula from the cell style. If any conversion throws, the message goes
	 * to standard error and the value is written as a string instead.
	 */
	private void setCellValue(Metadata metadata,
			Map<String, String> mergedStyle, Cell cell, Object value,
			DataCellStyle.DATATYPE type, DataCellStyle cellstyle, RowGroup rowgroup) {

		try {
			double doubleValue; // Numeric Double Value.
			Date dateValue; // Numeric Date Value.
			boolean booleanValue; // Boolean Value.
			switch (type) {

			case NUMBER:

				if (value == null || "".equals(value)) {
					return;
				}
				doubleValue = DataConverter.toDouble(value);
				cell.setCellValue(doubleValue);
				return;

			case DATE:

				if (value == null || "".equals(value)) {
					return;
				}

				dateValue = DataConverter.toDate(value);
				cell.setCellValue(dateValue);

				return;

			case BOOLEAN:

				if (value == null || "".equals(value)) {
					return;
				}

				booleanValue = DataConverter.toBoolean(value);
				cell.setCellValue(booleanValue);

				return;

			case FORMULA:
				String formula = cellstyle.getFormula();

				// The formula support may rewrite the formula using this cell and the row group; a
				// null result leaves the cell without a formula.
				formula = formulaSupport.executeUIFormula(formula, cell,
						rowgroup);
				if (formula != null) {
					cell.setCellFormula(formula);
				}
				return;

			default:
				if (value == null || "".equals(value)) {
					return;
				}
				this.setStringCellValue(metadata, mergedStyle, cell, value);
				return;

			}
		} catch (Exception e) {
			// fall back to a plain string value when conversion fails
			System.err.println(e.getMessage());

			// The cell is switched to STRING first, because it may have been created as NUMERIC or
			// BOOLEAN.
			cell.setCellType(CellType.STRING);

			this.setStringCellValue(metadata, mergedStyle, cell, value);
		}

		return;

	}

	/**
	 * When metadata asks for line breaks to wrap and the text holds a newline, the autoRowHeight
	 * entry added here becomes wrapText in the style step.
	 */
	private void setStringCellValue(Metadata metadata,
			Map<String, String> mergedStyle, Cell cell, Object value) {
		String stringValue = DataConverter.toString(value); // Default is String
		cell.setCellValue(stringValue);

		if (metadata != null && metadata.isWrapLineBreak() && stringValue != null) {
			if (stringValue.indexOf('\n') != -1) {
				mergedStyle.put(StyleName.AUTO_ROWHEIGHT.toString(), "true");
			}
		}
	}

	/**
	 * Empty values map to BLANK whatever the declared type, and DATE maps to NUMERIC because
	 * spreadsheet dates are stored as serial numbers.
	 */
	private CellType convertDataType(DataCellStyle.DATATYPE type, Object value) {

		if (value == null || "".equals(value)) {
			return CellType.BLANK;
		}

		switch (type) {
		case NUMBER:
			return CellType.NUMERIC;
		case DATE: // Numeric Date Value.
			return CellType.NUMERIC;
		case BOOLEAN:
			return CellType.BOOLEAN;
		case FORMULA:
			return CellType.FORMULA;
		case STRING:
			return CellType.STRING;
		default:
			return CellType.STRING;
		}

	}

	/**
	 * Convert a pixel value to excel column width units (1/256 of a character
	 * width).
	 * 
	 * @param pxs
	 *            the number of pixels
	 * @return the column width units
	 */
	protected int pixel2WidthUnits(int pxs) {
		// Whole groups of 7 pixels map to 256 units each, and the remainder indexes
		// UNIT_OFFSET_MAP. For 100 px: 100 / 7 = 14, so 14 * 256 = 3584, plus UNIT_OFFSET_MAP[100
		// % 7 = 2] = 73, giving 3657. A negative pixel count makes the remainder negative and the
		// array index throws.
		int widthUnits = EXCEL_COLUMN_WIDTH_FACTOR * (pxs / UNIT_OFFSET_LENGTH);
		widthUnits += UNIT_OFFSET_MAP[(pxs % UNIT_OFFSET_LENGTH)];
		return widthUnits;
	}

	/**
	 * Reverses the pixel mapping: 3657 units give 14 * 7 = 98 pixels, and the remainder of 73
	 * divided by 256 / 7 = 36.57 floors to 1, for 99.
	 */
	protected int widthUnits2Pixel(short widthUnits) {
		int pixels = (widthUnits / EXCEL_COLUMN_WIDTH_FACTOR)
				* UNIT_OFFSET_LENGTH;
		int offsetWidthUnits = widthUnits % EXCEL_COLUMN_WIDTH_FACTOR;
		pixels += Math.floor(offsetWidthUnits
				/ (EXCEL_COLUMN_WIDTH_FACTOR / (float) UNIT_OFFSET_LENGTH));
		return pixels;
	}

	protected int heightUnits2Pixel(short heightUnits) {
		// For 310 twips: 310 / 20 = 15, and the remainder of 10 divided by 20 / 7 = 2.857 floors
		// to 3, giving 18.
		int pixels = heightUnits / EXCEL_ROW_HEIGHT_FACTOR;
		int offsetWidthUnits = (heightUnits % EXCEL_ROW_HEIGHT_FACTOR);
		pixels += Math.floor(offsetWidthUnits
				/ (EXCEL_ROW_HEIGHT_FACTOR / (float) UNIT_OFFSET_LENGTH));
		return pixels;
	}

	protected boolean isAutoRowHeightRowGroup(RowGroup rowgroup) {
		boolean autoRowHeight = false;

		int cellCnt = rowgroup.getCellCount();

		// Stops at the first cell style that asks for automatic height.
		for (int k = 0; k < cellCnt; k++) {
			DataCellStyle cellStyle = rowgroup.getStyle(k);
			if (cellStyle.isAutoRowHeight()) {
				autoRowHeight = true;
				break;
			}
		}

		return autoRowHeight;
	}

	protected abstract void cellStyleToMap(Workbook workbook,
			CellStyle cellStyle, Map<String, Object> prop);

	// converts number formats to Excel syntax and marks string cells as text
	private void reorderCellStyle(RowGroup rowgroup) {

		// Changes the group's own style maps, so every row of the group and anything else sharing
		// those maps sees the new formats.
		int cellCnt = rowgroup.getCellCount();
		for (int k = 0; k < cellCnt; k++) {
			DataCellStyle cellStyle = rowgroup.getStyle(k);
			Map<String, String> groupCellStyle = cellStyle.getStyle();
			String dataFormat = groupCellStyle.get(StyleName.FORMAT.toString());
			if (dataFormat != null) {
				if (cellStyle.getType() == DataCellStyle.DATATYPE.NUMBER) {
					// For NUMBER cells, removes every S or s and turns each 9 into #:
					// "S999,990.00" becomes "###,##0.00".
					dataFormat = dataFormat.replaceAll("[sS]", "");
					dataFormat = dataFormat.replaceAll("[9]", "#");
					groupCellStyle.put(StyleName.FORMAT.toString(), dataFormat);
				}
			} else {
				// STRING cells with no format get "@", the text format, so digit strings are not
				// read as numbers.
				if (cellStyle.getType() == DataCellStyle.DATATYPE.STRING) {

					groupCellStyle.put(StyleName.FORMAT.toString(), "@");

				}

			}
		}
	}

}
