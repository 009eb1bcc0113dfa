/*
 * Holds sheets that callers add one at a time and serves them through a cursor over the sheet
 * list. The cursor starts before the first sheet, so next() must be called before getName(),
 * getFreezePane(), getColumnStyles() or iterator() return anything but null. Each of those getters
 * reads the sheet at the cursor. Metadata is set separately and does not depend on the cursor.
 */
package com.syrabex.export.source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomDataSource implements DataSource {

	private String defaultName;

	private Metadata metadata;
	private List<ISheet> sheets;

	/**
	 * Cursor into sheets, where -1 means no sheet is selected yet. With two sheets, next() moves
	 * it to 0 and then 1, and a third call returns false and leaves it at 1.
	 */
	private int sheetIdx = -1;

	public CustomDataSource(String name) {
		this.defaultName = name;
		sheets = new ArrayList<ISheet>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syrabex.export.source.DataSource#next()
	 */
	@Override
	public boolean next() {

		if(sheets.size() <= (sheetIdx + 1) ){
			return false;
		}
		
		sheetIdx++;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syrabex.export.source.DataSource#previous()
	 */
	@Override
	public boolean previous() {
		int previousSheetIdx = sheetIdx -1;
		// The upper bound check matters only when removeSheet has shrunk the list below the
		// cursor.
		if( 0 > previousSheetIdx || previousSheetIdx >= sheets.size() ){
			return false;
		}
		sheetIdx = previousSheetIdx;
		return true;		
	}
	
	private boolean hasSheet(){
		if(sheetIdx >= 0 && sheetIdx<sheets.size()){
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syrabex.export.source.DataSource#getMetadata()
	 */
	@Override
	public Metadata getMetadata() {

		return metadata;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syrabex.export.source.DataSource#getName()
	 */
	@Override
	public String getName() {
		if( hasSheet() ){
			ISheet sheet = sheets.get(sheetIdx);
			String name = sheet.getName();
			// An unnamed sheet gets the default name plus its 1-based position, so with name
			// "Sheet" the third sheet becomes "Sheet3".
			return name == null ? (defaultName + (sheetIdx+1)) : name;
		}
		return null;
	
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syrabex.export.source.DataSource#getFreezePane()
	 */
	@Override
	public FreezePane getFreezePane() {
		if( hasSheet() ){
			ISheet sheet = sheets.get(sheetIdx);
			return sheet.getFreezePane();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syrabex.export.source.DataSource#getColumnStyles()
	 */
	@Override
	public List<Map<String, String>> getColumnStyles() {
		if( hasSheet() ){
			ISheet sheet = sheets.get(sheetIdx);
			return sheet.getColStyles();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syrabex.export.source.DataSource#iterator()
	 */
	@Override
	public Iterator<RowGroup> iterator() {
		if( hasSheet() ){
			ISheet sheet = sheets.get(sheetIdx);
			return sheet.getRowGroupIterator();
		}
		return null;
	}

	// methods for users

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	public void addSheet(ISheet sheet) {
		sheets.add(sheet);
	}

	/**
	 * The cursor is not adjusted, so removing a sheet at or before it changes which sheet it
	 * points to. An out-of-range index returns null instead of throwing.
	 */
	public ISheet removeSheet(int index) {

		if (index < 0 || index >= sheets.size()) {
			return null;
		}

		return sheets.remove(index);
	}

	public int getSheetSize() {
		return sheets.size();
	}

}
