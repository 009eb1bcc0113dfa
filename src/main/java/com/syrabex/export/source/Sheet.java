/*
 * Plain holder for the parts of one sheet. It keeps the lists it is given rather than copying
 * them, so a builder can go on filling the column styles and row groups after construction and the
 * sheet sees the additions.
 */
package com.syrabex.export.source;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Sheet implements ISheet {

	private String name;
	private FreezePane freezePane;
	private List<Map<String, String>> colstyles;
	private List<RowGroup> rowgrouplist;

	public Sheet(String name, FreezePane freezePane, List<Map<String, String>> colstyles, List<RowGroup> rowgrouplist) {
		this.name = name;
		this.freezePane = freezePane;
		this.colstyles = colstyles;
		this.rowgrouplist = rowgrouplist;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public FreezePane getFreezePane() {

		return freezePane;
	}

	@Override
	public List<Map<String, String>> getColStyles() {
		return colstyles;
	}

	@Override
	public List<RowGroup> getRowGroupList() {
		return rowgrouplist;
	}

	@Override
	public Iterator<RowGroup> getRowGroupIterator() {

		return rowgrouplist.iterator();
	}

}
