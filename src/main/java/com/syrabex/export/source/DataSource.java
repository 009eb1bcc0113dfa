/*
 * Cursor-style access to a workbook: next() and previous() move between sheets, and the other
 * getters describe the current sheet.
 */
package com.syrabex.export.source;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface DataSource {

	public boolean next();
	
	public boolean previous();

	public Metadata getMetadata();

	public String getName();

	public FreezePane getFreezePane();

	public List<Map<String, String>> getColumnStyles();

	Iterator<RowGroup> iterator();

}
