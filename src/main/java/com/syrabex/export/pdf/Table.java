/*
 * An immutable table description (column widths in points, rows, one font and one size) assembled
 * with TableBuilder and read by TableDrawer. Font height comes from the font's bounding box,
 * scaled from its 1000-unit glyph space to the font size. The same height is available from the
 * builder before build, using the font and size set so far.
 */
package com.syrabex.export.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Column widths, font and rows of a table that TableDrawer draws.
 */
public class Table {

	private final List<Float> columnWidths;
	private final List<Row> rows;
	private final PDFont font;
	private final int fontSize;

	private Table(TableBuilder builder) {
		// Both lists are copied before being wrapped, so rows or columns added to the builder
		// afterwards do not change this table.
		this.columnWidths = Collections.unmodifiableList(new ArrayList<Float>(builder.columnWidths));
		this.rows = Collections.unmodifiableList(new ArrayList<Row>(builder.rows));
		this.font = builder.font;
		this.fontSize = builder.fontSize;
	}

	List<Float> getColumnWidths() {
		return columnWidths;
	}

	List<Row> getRows() {
		return rows;
	}

	PDFont getFont() {
		return font;
	}

	int getFontSize() {
		return fontSize;
	}

	/**
	 * The height of the font's bounding box at the table's font size.
	 */
	float getFontHeight() throws IOException {
		return fontHeight(font, fontSize);
	}

	private static float fontHeight(PDFont font, int fontSize) throws IOException {
		// Glyph space is measured per 1000 units, so a bounding box 1100 high at size 10 gives 11
		// points. The font must be set, or this fails with a NullPointerException.
		return font.getBoundingBox().getHeight() / 1000 * fontSize;
	}

	public static class TableBuilder {

		private final List<Float> columnWidths = new ArrayList<Float>();
		private final List<Row> rows = new ArrayList<Row>();
		private PDFont font;
		private int fontSize;

		public TableBuilder addColumnOfWidth(float width) {
			columnWidths.add(width);
			return this;
		}

		public TableBuilder setFont(PDFont font) {
			this.font = font;
			return this;
		}

		public TableBuilder setFontSize(int fontSize) {
			this.fontSize = fontSize;
			return this;
		}

		/**
		 * Gives the line height while rows are still being added; a builder without a font fails
		 * here.
		 */
		public float getFontHeight() throws IOException {
			return fontHeight(font, fontSize);
		}

		public TableBuilder addRow(Row row) {
			rows.add(row);
			return this;
		}

		public int getRowSize() {
			return rows.size();
		}

		public Table build() {
			return new Table(this);
		}
	}
}
