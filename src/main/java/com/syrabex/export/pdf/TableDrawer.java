/*
 * Draws a Table onto a PDFBox content stream, starting at the corner (x, yTop) and moving down one
 * row height at a time. Within a row, each slot paints its background and borders over its own
 * column width. The slot's text lines are then placed across the total width of the columns it
 * spans. Opening, closing and page size of the stream stay with the caller.
 */
package com.syrabex.export.pdf;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Draws a table's rows downward from its top left corner: each slot's background and borders
 * over its own column, then the cell's text lines across the columns it spans.
 */
public class TableDrawer {

	private final PDPageContentStream contentStream;
	private final Table table;
	private final float x;
	private final float yTop;

	public TableDrawer(PDPageContentStream contentStream, Table table, float x, float yTop) {
		this.contentStream = contentStream;
		this.table = table;
		this.x = x;
		this.yTop = yTop;
	}

	public void draw() throws IOException {
		float fontHeight = table.getFontHeight();
		// The ascent is the bounding box's upper edge at the font size; it places each baseline
		// that far below the top of its line so that glyphs stay inside the row.
		float ascent = table.getFont().getBoundingBox().getUpperRightY() / 1000 * table.getFontSize();
		List<Float> widths = table.getColumnWidths();
		float top = yTop;
		for (Row row : table.getRows()) {
			// For example, two lines at font height 11 with the default padding of 2 + 2 give a
			// row 26 points high.
			float height = row.getLines() * fontHeight + row.getHeightWithoutFontHeight();
			float left = x;
			List<Cell> cells = row.getCells();
			// Cells beyond the last column are ignored, and columns beyond the last cell are left
			// empty.
			for (int i = 0; i < cells.size() && i < widths.size(); i++) {
				Cell cell = cells.get(i);
				float width = widths.get(i);
				drawBox(cell, left, top, width, height);

				float spanWidth = 0f;
				// The span stops at the last column: a colSize of 3 starting at index 2 of four
				// columns sums only widths 2 and 3.
				for (int c = i; c < i + cell.getColSize() && c < widths.size(); c++) {
					spanWidth += widths.get(c);
				}
				// A slot with colSize 0 has no span width, so it draws its box but no text.
				if (spanWidth > 0) {
					drawText(cell, left, top, spanWidth, fontHeight, ascent);
				}
				// Moves by the slot's own width, not the span, so slots covered by a span still
				// get their own boxes underneath the spanning text.
				left += width;
			}
			// PDF y grows upward, so the next row starts lower by this row's height.
			top -= height;
		}
	}

	private void drawBox(Cell cell, float left, float top, float width, float height)
			throws IOException {
		if (cell.getBackgroundColor() != null) {
			contentStream.setNonStrokingColor(cell.getBackgroundColor());
			// addRect takes the lower-left corner, hence top - height.
			contentStream.addRect(left, top - height, width, height);
			contentStream.fill();
		}
		contentStream.setStrokingColor(Color.BLACK);
		drawLine(cell.getBorderWidthTop(), left, top, left + width, top);
		drawLine(cell.getBorderWidthBottom(), left, top - height, left + width, top - height);
		drawLine(cell.getBorderWidthLeft(), left, top, left, top - height);
		drawLine(cell.getBorderWidthRight(), left + width, top, left + width, top - height);
	}

	private void drawLine(float lineWidth, float x1, float y1, float x2, float y2) throws IOException {
		// A zero or negative width means no border on that side.
		if (lineWidth <= 0) {
			return;
		}
		contentStream.setLineWidth(lineWidth);
		contentStream.moveTo(x1, y1);
		contentStream.lineTo(x2, y2);
		contentStream.stroke();
	}

	private void drawText(Cell cell, float left, float top, float width, float fontHeight,
			float ascent) throws IOException {
		PDFont font = table.getFont();
		int fontSize = table.getFontSize();
		String[] lines = cell.getLines();
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l];
			// Empty lines print nothing but still use their line slot, since the baseline is
			// computed from the index l.
			if (line.isEmpty()) {
				continue;
			}
			float textWidth = font.getStringWidth(line) / 1000 * fontSize;
			float textX;
			switch (cell.getHorizontalAlignment()) {
			case CENTER:
				// Centering ignores padding: a 100-point span holding 40-point text starts at left
				// + 30.
				textX = left + (width - textWidth) / 2;
				break;
			case RIGHT:
				// Right alignment with width 100, right padding 2 and text width 40 starts the
				// text at left + 58.
				textX = left + width - cell.getPaddingRight() - textWidth;
				break;
			default:
				textX = left + cell.getPaddingLeft();
				break;
			}
			// For top 700, top padding 2, line index 1, font height 11 and ascent 9, the baseline
			// is at 678.
			float baseline = top - cell.getPaddingTop() - l * fontHeight - ascent;
			// Each line is its own text block, so the font and text color are set again every
			// time.
			contentStream.beginText();
			contentStream.setFont(font, fontSize);
			contentStream.setNonStrokingColor(cell.getTextColor());
			contentStream.newLineAtOffset(textX, baseline);
			contentStream.showText(line);
			contentStream.endText();
		}
	}
}
