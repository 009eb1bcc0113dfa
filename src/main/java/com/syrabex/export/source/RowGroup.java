package com.syrabex.export.source;

import java.util.Iterator;
import java.util.List;

/**
 * A block of data rows that share one list of per-cell styles.
 */
public interface RowGroup {

	int getCellCount();
	
	List<DataCellStyle> getStyles();
	
	// start from 0
	DataCellStyle getStyle(int cellIndex);
	
	Iterator<List<DataCell>> iterator();
}
