package com.syrabex.export.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A row of cells, one a column slot. It is getLines() * fontHeight + getHeightWithoutFontHeight()
 * high.
 */
public class Row {

	private final List<Cell> cells;

	private Row(List<Cell> cells) {
		// build() passes a fresh copy, and the wrapper keeps the cells fixed after building.
		this.cells = Collections.unmodifiableList(cells);
	}

	List<Cell> getCells() {
		return cells;
	}

	/**
	 * The number of text lines of the tallest cell.
	 */
	public int getLines() {
		// Starts at 1, so even a row without cells is one line high.
		int lines = 1;
		for (Cell cell : cells) {
			lines = Math.max(lines, cell.getLines().length);
		}
		return lines;
	}

	/**
	 * The largest top and bottom padding of the cells.
	 */
	public float getHeightWithoutFontHeight() {
		// The largest, not the sum: cells with vertical padding 4 and 6 give 6.
		float height = 0f;
		for (Cell cell : cells) {
			height = Math.max(height, cell.getVerticalPadding());
		}
		return height;
	}

	public static class RowBuilder {

		private final List<Cell> cells = new ArrayList<Cell>();

		public RowBuilder add(Cell cell) {
			cells.add(cell);
			return this;
		}

		public Row build() {
			// Copied so cells added to the builder later do not change rows already built.
			return new Row(new ArrayList<Cell>(cells));
		}
	}
}
