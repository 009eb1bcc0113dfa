/*
 * Builds a multi-sheet data source from a JSON object, given as text, as a parsed object or as a
 * UTF-8 stream. All parsing happens in the constructor: first optional metadata, then either a
 * "sheets" array or the whole object as a single sheet. Each sheet becomes a Sheet that holds row
 * groups of cells and per-column style maps. After construction the object only moves a cursor
 * over the parsed sheets, and the sheet getters return null until next() selects one.
 */
package com.syrabex.export.source;

import com.syrabex.export.StyleHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONDataSource implements DataSource {

	/**
	 * Set only by the constructors that receive a non-null name. getName() uses it for sheets that
	 * have no name of their own.
	 */
	private String defaultName;

	private Metadata metadata;
	private List<ISheet> sheets;

	private int sheetIdx = -1;

	public JSONDataSource(String jsonString) {

		init(jsonString);
	}

	public JSONDataSource(String name, String jsonString) {

		if (name != null) {
			this.defaultName = name;
		}

		init(jsonString);
	}

	public JSONDataSource(JSONObject jsonObject) {
		init(jsonObject);
	}

	public JSONDataSource(String name, JSONObject jsonObject) {

		if (name != null) {
			this.defaultName = name;
		}

		init(jsonObject);
	}

	public JSONDataSource(InputStream inputStream) throws IOException {

		init(inputStream);
	}

	public JSONDataSource(String name, InputStream inputStream) throws IOException {

		if (name != null) {
			this.defaultName = name;
		}

		init(inputStream);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syrabex.export.source.DataSource#next()
	 */
	@Override
	public boolean next() {

		// With three sheets the cursor goes 0, 1, 2 on successive calls, and a fourth call returns
		// false and leaves it at 2.
		if (sheets.size() <= (sheetIdx + 1)) {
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
		int previousSheetIdx = sheetIdx - 1;
		if (0 > previousSheetIdx || previousSheetIdx >= sheets.size()) {
			return false;
		}
		sheetIdx = previousSheetIdx;
		return true;
	}

	private boolean hasSheet() {
		if (sheetIdx >= 0 && sheetIdx < sheets.size()) {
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
		if (hasSheet()) {
			ISheet sheet = sheets.get(sheetIdx);
			String name = sheet.getName();
			// Example: default name "Data" and an unnamed second sheet give "Data2".
			return name == null ? (defaultName + (sheetIdx + 1)) : name;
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
		if (hasSheet()) {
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
		if (hasSheet()) {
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
		if (hasSheet()) {
			ISheet sheet = sheets.get(sheetIdx);
			return sheet.getRowGroupIterator();
		}
		return null;
	}

	private void init(String jsonString) {

		JSONObject jsonObject = new JSONObject(jsonString);
		init(jsonObject);
	}

	private void init(InputStream inputStream) throws IOException {

		JSONObject jsonObject = null;

		try {
			JSONTokener tokener = new JSONTokener(new InputStreamReader(inputStream, "utf-8"));
			jsonObject = new JSONObject(tokener);
		} finally {
			try {
				// The stream is closed whether or not parsing succeeded. An error from close() is
				// swallowed, so it never replaces a parse exception.
				inputStream.close();
				inputStream = null;
			} catch (IOException e) {
			}

		}
		init(jsonObject);
	}

	private void init(JSONObject jsonObject) {

		// Assigned before the null check, so a null object still leaves an empty, usable sheet
		// list rather than a null field.
		sheets = new ArrayList<ISheet>();

		if (jsonObject == null) {
			return;
		}

		// set Metadata
		JSONObject metadata = jsonObject.optJSONObject("metadata");
		if (metadata != null) {
			String password = metadata.optString("password", null);
			String printPageOrientation = metadata.optString("printPageOrientation", null);
			boolean wrapLineBreak = metadata.optBoolean("wrapLineBreak", false);
			// Metadata is created only when at least one setting is present, so
			// {"metadata":{"wrapLineBreak":false}} leaves getMetadata() null.
			if (password != null || printPageOrientation != null || wrapLineBreak) {
				Metadata dataSourceMetadata = new Metadata();
				if (password != null) {
					dataSourceMetadata.setPassword(password.toCharArray());
				}

				if (printPageOrientation != null) {
					// The orientation is matched case-insensitively. Any other word leaves it
					// unset, and the rest of the metadata is kept.
					if ("PORTRAIT".equalsIgnoreCase(printPageOrientation)) {
						dataSourceMetadata.setPrintPageOrientation(Metadata.PageOrientation.PORTRAIT);
					} else if ("LANDSCAPE".equalsIgnoreCase(printPageOrientation)) {
						dataSourceMetadata.setPrintPageOrientation(Metadata.PageOrientation.LANDSCAPE);
					}
				}
				
				dataSourceMetadata.setWrapLineBreak(wrapLineBreak);

				this.metadata = dataSourceMetadata;
			}
		}

		// sheets
		JSONArray sheets = jsonObject.optJSONArray("sheets");

		// With a "sheets" array, each object entry becomes a sheet and non-object entries are
		// skipped. Without the array, the top-level object itself is parsed as the only sheet.
		if (sheets != null) {
			for (int i = 0; i < sheets.length(); i++) {
				JSONObject sheetObject = sheets.optJSONObject(i);
				if (sheetObject != null) {
					ISheet sheet = parseSheet(sheetObject);
					this.sheets.add(sheet);
				}
			}

		} else {
			ISheet sheet = parseSheet(jsonObject);
			this.sheets.add(sheet);
		}
	}

	private ISheet parseSheet(JSONObject jsonObject) {

		// init rowgrouplist
		List<RowGroup> rowgrouplist = new ArrayList<RowGroup>();
		// init colstyles
		List<Map<String, String>> colstyles = new ArrayList<Map<String, String>>();

		// Sheet Name
		// A sheet without a name keeps null, so getName() falls back to the default name.
		String name = jsonObject.optString("name", null);

		// FreezePane
		FreezePane freezePaneConfig = null;
		JSONObject freezePane = jsonObject.optJSONObject("freezepane");
		if (freezePane != null) {
			freezePaneConfig = new FreezePane(freezePane.optInt("colsplit", 0), freezePane.optInt("rowsplit", 0));
		}

		// setSheet
		ISheet sheet = new Sheet(name, freezePaneConfig, colstyles, rowgrouplist);


		// getRowGroups
		JSONArray rowgroups = jsonObject.optJSONArray("rowgroups");

		if (rowgroups == null) {
			// Returning here also skips the cols parsing further down, so a sheet without
			// rowgroups keeps an empty column style list.
			return sheet;
		}

		int rowgroupcount = rowgroups.length();
		
		for (int i = 0; i < rowgroupcount; i++) {

			List<DataCellStyle> style = new ArrayList<DataCellStyle>();
			
			List<List<DataCell>> data = new ArrayList<List<DataCell>>();
			RowGroup rowGroup = new RowGroupImpl(style,data);
			// first push row group ( must order : rowgroup )
			rowgrouplist.add(rowGroup);
			

			// get rowgroup
			JSONObject rowgroup = rowgroups.optJSONObject(i);
			// A non-object entry still leaves its empty row group in the list, so later groups
			// keep their positions.
			if (rowgroup == null) {
				continue;
			}

			// parse style
			JSONArray groupStyles = rowgroup.optJSONArray("style");
			StyleHelper.setGroupCellStyles(style,groupStyles);
			
			// parse data
			JSONArray groupDatas = rowgroup.optJSONArray("data");
			if (groupDatas != null) {

				int groupDataCount = groupDatas.length();
				
				for (int j = 0; j < groupDataCount; j++) {

					JSONArray jsonRowData = groupDatas.optJSONArray(j);
					List<DataCell> dataCellRowData = new ArrayList<DataCell>();
					// A "data" entry that is not an array makes jsonRowData null and gives an
					// empty row.
					if (jsonRowData != null) {
						for (Object value : jsonRowData) {
							DataCell dataCell = new DataCell(value);
							dataCellRowData.add(dataCell);
						}
					}
					data.add(dataCellRowData);
				}
			}
		}
		
		
		
		JSONArray cols = jsonObject.optJSONArray("cols");
		if( cols == null ){
			return sheet;
		}
		
		int colCount = cols.length();

		// Column style maps are added in array order, so index i holds the styles of column i.
		for(int i = 0; i < colCount; i++) {
			JSONObject colStyle = cols.optJSONObject(i);
			Map<String,String> col = StyleHelper.parseJSONObject2Map(colStyle);
			colstyles.add(col);
		}
		
		return sheet;
	}

	/**
	 * Row group backed by the style and data lists built in parseSheet. It keeps those lists
	 * rather than copying them.
	 */
	static class RowGroupImpl implements RowGroup {

		private List<DataCellStyle> style = null;
		private List<List<DataCell>> data = null;

		public RowGroupImpl(List<DataCellStyle> style, List<List<DataCell>> data) {
			this.style = style;
			this.data = data;
		}

		@Override
		public int getCellCount() {
			// The count is the number of style entries, not the length of any data row.
			return style.size();
		}

		@Override
		public List<DataCellStyle> getStyles() {
			return Collections.unmodifiableList(style);
		}

		@Override
		public DataCellStyle getStyle(int cellIndex) {
			// An index past the end of the style list gets a new default style instead of an
			// error. cellIndex must be non-negative.
			if (style != null && style.size() > cellIndex) {
				return style.get(cellIndex);
			}
			return createDefault(cellIndex);
		}

		@Override
		public Iterator<List<DataCell>> iterator() {
			return data.iterator();
		}

		private DataCellStyle createDefault(int index) {
			// The default is a 1x1 STRING cell at row 0 and the requested column, with no format,
			// no formula and an empty style map, so the constructor adds nothing to the map.
			return new DataCellStyle(DataCellStyle.DATATYPE.STRING, DataCellSize.DEFAULT, 0, index, false, null, null, new HashMap<String, String>());
		}

	}
}
