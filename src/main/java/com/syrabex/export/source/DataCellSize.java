/*
 * Holds a cell's span in columns and rows. The second constructor adds extra spans to a base, so
 * DEFAULT (1,1) plus (2,0) gives (3,1).
 */
package com.syrabex.export.source;

public class DataCellSize {

	public static final DataCellSize DEFAULT = new DataCellSize(1, 1);

	private int colsize;
	private int rowsize;

	public DataCellSize(int colsize, int rowsize) {
		this.colsize = colsize;
		this.rowsize = rowsize;
	}

	public DataCellSize(DataCellSize size, int colsize, int rowsize) {

		this.colsize = size.colsize + colsize;
		this.rowsize = size.rowsize + rowsize;

	}

	public int getColSize() {
		return colsize;
	}

	public int getRowSize() {
		return rowsize;
	}

}
