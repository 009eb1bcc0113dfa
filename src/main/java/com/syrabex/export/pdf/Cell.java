/*
 * Holds one PDF table slot: its text lines, alignment, padding, border widths, column span and
 * colors. A cell is created through withText and adjusted with setters. Row reads the line count
 * and vertical padding through package-private getters to size the row, and TableDrawer reads the
 * rest to draw the slot.
 */
package com.syrabex.export.pdf;

import java.awt.Color;

/**
 * One table slot of a PDF row. Its text is split into lines at line breaks only; lines are not
 * wrapped to the column width.
 */
public class Cell {

	public enum HorizontalAlignment {
		LEFT, CENTER, RIGHT
	}

	/**
	 * Two points on every side, so getVerticalPadding gives 4 until the bottom padding is changed.
	 */
	private static final float DEFAULT_PADDING = 2f;

	private final String[] lines;

	private HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;

	private float paddingTop = DEFAULT_PADDING;
	private float paddingBottom = DEFAULT_PADDING;
	private float paddingLeft = DEFAULT_PADDING;
	private float paddingRight = DEFAULT_PADDING;

	/**
	 * A width of zero or less draws no line, so a new cell has no borders.
	 */
	private float borderWidthTop = 0f;
	private float borderWidthLeft = 0f;
	private float borderWidthRight = 0f;
	private float borderWidthBottom = 0f;

	/**
	 * The number of columns the text spans. 0 marks a slot covered by another cell's span: it shows
	 * its borders and background only.
	 */
	private int colSize = 1;

	/**
	 * A null background means no fill; the text starts black.
	 */
	private Color backgroundColor = null;
	private Color textColor = Color.BLACK;

	private Cell(String text) {
		// The limit -1 keeps trailing empty strings, so "a\n" gives two lines, "a" and "". Null
		// and "" both give one empty line, so every cell has at least one line. Row counts empty
		// lines toward the height, but the drawer prints nothing for them.
		this.lines = (text == null ? "" : text).split("\r?\n", -1);
	}

	public static Cell withText(String text) {
		return new Cell(text);
	}

	/**
	 * Only this setter returns the cell, so it can be chained after withText; the others return
	 * void.
	 */
	public Cell setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
		return this;
	}

	public void setPaddingBottom(float paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public void setBorderWidthTop(float borderWidthTop) {
		this.borderWidthTop = borderWidthTop;
	}

	public void setBorderWidthLeft(float borderWidthLeft) {
		this.borderWidthLeft = borderWidthLeft;
	}

	public void setBorderWidthRight(float borderWidthRight) {
		this.borderWidthRight = borderWidthRight;
	}

	public void setBorderWidthBottom(float borderWidthBottom) {
		this.borderWidthBottom = borderWidthBottom;
	}

	/**
	 * For a value above 1, the text is laid out across this slot and the following columns, but
	 * those slots still draw their own boxes. A value of 0 gives a span width of 0, so no text is
	 * drawn.
	 */
	public void setColSize(int colSize) {
		this.colSize = colSize;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	String[] getLines() {
		return lines;
	}

	HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	float getPaddingTop() {
		return paddingTop;
	}

	float getPaddingLeft() {
		return paddingLeft;
	}

	float getPaddingRight() {
		return paddingRight;
	}

	float getVerticalPadding() {
		return paddingTop + paddingBottom;
	}

	float getBorderWidthTop() {
		return borderWidthTop;
	}

	float getBorderWidthLeft() {
		return borderWidthLeft;
	}

	float getBorderWidthRight() {
		return borderWidthRight;
	}

	float getBorderWidthBottom() {
		return borderWidthBottom;
	}

	int getColSize() {
		return colSize;
	}

	Color getBackgroundColor() {
		return backgroundColor;
	}

	Color getTextColor() {
		return textColor;
	}
}
