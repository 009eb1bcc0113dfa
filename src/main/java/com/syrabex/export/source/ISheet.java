/*
 * A single sheet's name, freeze pane, per-column style maps and ordered row groups.
 */
package com.syrabex.export.source;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface ISheet {
	
	String getName();

	FreezePane getFreezePane();

	List<Map<String, String>> getColStyles();
		
	List<RowGroup> getRowGroupList();
	
	Iterator<RowGroup> getRowGroupIterator();
	

}
