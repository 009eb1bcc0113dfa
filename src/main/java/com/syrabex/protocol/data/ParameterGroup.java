/*
 * Holds a table of string values stored column by column: each column name maps to an array whose
 * slot i is row i, and a parallel list gives each row a RowState. The constructors accept
 * single-value maps, lists of row maps or ready-made column arrays, and all of them finish in
 * init, which derives rowSize and the column list and pads any missing states. Reads and writes go
 * by row index and column name. ParameterRowImpl is a movable cursor over those same methods, and
 * the two private iterators hand out such cursors to the list and bean helpers, either for every
 * row or only for rows in one state.
 */
package com.syrabex.protocol.data;

import com.syrabex.protocol.ProtocolException;
import com.syrabex.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterGroup {

	private String id;

	private DataType tp;

	/**
	 * Column name to value array; every array is meant to hold rowSize entries, and addColumn,
	 * addRow and setValue write straight into this map.
	 */
	private Map<String, String[]> rowData;

	/**
	 * One state per row by index; init pads it with EMPTY up to rowSize, and addRow inserts one
	 * per new row.
	 */
	private List<RowState> rowStates;

	/**
	 * Row count, taken in init from one column's array length and raised by addRow.
	 */
	private int rowSize;

	/**
	 * Column order as reported by getColumnNames; addColumn adds each new name here and to rowData
	 * together.
	 */
	private List<String> colNames;

	/**
	 * Each entry becomes a one-element column, so a non-empty map yields one row in EMPTY state;
	 * for example {a=1, b=2} becomes a=[1], b=[2] with rowSize 1.
	 */
	public ParameterGroup(String id, Map<String, String> rowData) {
		this.id = id;
		this.tp = DataType.DATAMAP;
		Map<String, String[]> parameterGroup = new HashMap<String, String[]>();
		Set<Map.Entry<String, String>> entrySet = rowData.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			parameterGroup.put(entry.getKey(), new String[] { entry.getValue() });
		}
		this.rowData = parameterGroup;
		this.rowStates = new ArrayList<RowState>();
		this.rowStates.add(RowState.EMPTY);
		init();
	}

	public ParameterGroup(String id, List<Map<String, String>> rowData) {
		this(id, DataType.DATASET, rowData, RowState.EMPTY);
	}

	/**
	 * Util.fillList builds the state list from the single rowState; init then pads with EMPTY any
	 * rows that list does not cover.
	 */
	public ParameterGroup(String id, DataType tp, List<Map<String, String>> rowData, RowState rowState) {
		this.id = id;
		this.tp = tp;
		this.rowData = Util.convertStringParamMap(rowData);
		this.rowStates = Util.fillList(rowState, rowData.size());
		init();
	}

	public ParameterGroup(String id, DataType tp, List<Map<String, String>> rowData, List<RowState> rowStates) {
		this.id = id;
		this.tp = tp;
		this.rowData = Util.convertStringParamMap(rowData);
		this.rowStates = rowStates;
		init();
	}

	/**
	 * Keeps the given map and list themselves rather than copies, so later addColumn, addRow and
	 * setValue calls change the caller's objects too.
	 */
	public ParameterGroup(String id, DataType tp, Map<String, String[]> rowData, List<RowState> rowStates) {
		this.id = id;
		this.tp = tp;
		this.rowData = rowData;
		this.rowStates = rowStates;
		init();
	}

	private void init() {
		// Null or empty data gives zero rows and no columns, and rowStates is left as passed.
		if (rowData == null || rowData.size() == 0) {
			this.rowSize = 0;
			this.colNames = new ArrayList<String>();
			return;
		}
		Set<String> colNames = rowData.keySet();
		this.colNames = new ArrayList<String>(colNames);
		String[] cols = this.colNames.toArray(new String[0]);
		// rowSize comes from whichever column the key set yields first; the other columns are
		// expected to have the same length, because every row lookup is bounded by rowSize alone.
		String[] sampleValues = rowData.get(cols[0]);
		if (sampleValues == null) {
			rowSize = 0;
		} else {
			rowSize = sampleValues.length;
		}
		// A null state list is replaced, then padded so that each index below rowSize has a state;
		// a longer list is left as it is.
		if (rowStates == null) {
			this.rowStates = new ArrayList<RowState>();
		}
		for (int i = rowStates.size(); i < rowSize; i++) {
			this.rowStates.add(RowState.EMPTY);
		}
	}

	public String getId() {
		return id;
	}

	public DataType getType() {
		return tp;
	}

	public boolean isDataSet() {
		return tp == DataType.DATASET;
	}

	public boolean isDataMap() {
		return tp == DataType.DATAMAP;
	}

	public boolean isUnknown() {
		return tp == DataType.UNKNOWN;
	}

	public int rowSize() {
		return rowSize;
	}

	public int colSize() {
		return colNames.size();
	}

	public String[] getColumnNames() {
		return colNames.toArray(new String[0]);
	}

	public boolean hasColumn(String columnName) {
		return colNames.contains(columnName);
	}

	public boolean addColumn(String columnName) {
		return addColumn(columnName, null);
	}

	public boolean addColumn(String columnName, String defaultValue) {
		// Returns false for a null, empty or duplicate name; a new column gets rowSize slots, all
		// set to defaultValue or all null.
		if (columnName == null || "".equals(columnName) || hasColumn(columnName)) {
			return false;
		} else {
			String[] values = new String[rowSize];
			if (defaultValue != null) {
				Arrays.fill(values, defaultValue);
			}
			this.colNames.add(columnName);
			this.rowData.put(columnName, values);
			return true;
		}
	}

	public String getValue(String name) {
		return getValue(0, name);
	}

	/**
	 * Returns null rather than throwing for a row outside 0..rowSize-1, an unknown column, or a
	 * column array shorter than the row index.
	 */
	public String getValue(int rowIndex, String name) {
		if (rowIndex < 0 || rowIndex >= rowSize) {
			return null;
		}
		String[] values = getValues(name);
		if (values == null) {
			return null;
		}
		if (values.length > rowIndex) {
			return values[rowIndex];
		}
		return null;
	}

	/**
	 * Unlike getValue, bad input throws: IndexOutOfBoundsException for the row and
	 * ProtocolException for the column.
	 */
	public void setValue(int rowIndex, String name, String value) {
		if (rowIndex < 0 || rowIndex >= rowSize) {
			throw new IndexOutOfBoundsException("Index: " + rowIndex + ", Size: " + rowSize);
		}
		if (!hasColumn(name)) {
			throw new ProtocolException("Column(" + name + ") not found.");
		}
		String[] values = getValues(name);
		// Writes into the stored array itself, so the change shows in getMultiValueMap and in any
		// ParameterRow for that index.
		values[rowIndex] = value;
	}

	/**
	 * Only names in colNames are looked up; the array returned is the live storage, not a copy.
	 */
	public String[] getValues(String name) {
		if (colNames.indexOf(name) == -1) {
			return null;
		}
		return rowData.get(name);
	}

	public RowState getRowState(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rowSize) {
			return null;
		}
		return rowStates.get(rowIndex);
	}

	/**
	 * Each call makes a new cursor that reads the group's current data rather than a snapshot.
	 */
	public ParameterRow get(int index) {
		if (index < 0 || index >= rowSize) {
			return null;
		}
		return new ParameterRowImpl(index);
	}

	/**
	 * ALL selects every row whatever its stored state; any other state yields only rows whose
	 * state equals it.
	 */
	public Iterator<ParameterRow> getStatedRows(RowState rowState) {
		if (RowState.ALL.equals(rowState)) {
			return new AllParameterRowIterator();
		}
		return new ParameterRowIterator(rowState);
	}

	public List<Map<String, String>> getStatedRowList(RowState rowState) {
		return getStatedRowList(rowState, String.class);
	}

	/**
	 * The rows are collected in index order, one map per row.
	 */
	public <V> List<Map<String, V>> getStatedRowList(RowState rowState, Class<V> clazz) {
		Iterator<ParameterRow> iterator = getStatedRows(rowState);
		List<Map<String, V>> result = new ArrayList<Map<String, V>>();
		while (iterator.hasNext()) {
			ParameterRow row = iterator.next();
			result.add(row.toMap(clazz));
		}
		return result;
	}

	public <B> List<B> getStatedBeanList(RowState rowState, ParameterRowConvertor<B> convertor) {
		if (convertor == null) {
			throw new NullPointerException("Convertor must be not null");
		}
		Iterator<ParameterRow> iterator = getStatedRows(rowState);
		List<B> result = new ArrayList<B>();
		while (iterator.hasNext()) {
			ParameterRow row = iterator.next();
			B rowData = convertor.convert(row);
			result.add(rowData);
		}
		return result;
	}

	/**
	 * Converts only the first matching row, or returns null when none matches.
	 */
	public <B> B getFirstStatedBean(RowState rowState, ParameterRowConvertor<B> convertor) {
		if (convertor == null) {
			throw new NullPointerException("Convertor must be not null");
		}
		Iterator<ParameterRow> iterator = getStatedRows(rowState);
		if (iterator.hasNext()) {
			ParameterRow row = iterator.next();
			return convertor.convert(row);
		} else {
			return null;
		}
	}

	public <B> List<B> getStatedBeanList(RowState rowState, Class<B> beanClass) {
		DefaultBeanConvertor<B> convertor = new DefaultBeanConvertor<B>(beanClass);
		return getStatedBeanList(rowState, convertor);
	}

	public <B> B getFirstStatedBean(RowState rowState, Class<B> beanClass) {
		DefaultBeanConvertor<B> convertor = new DefaultBeanConvertor<B>(beanClass);
		return getFirstStatedBean(rowState, convertor);
	}

	public Iterator<ParameterRow> getAllRows() {
		return getStatedRows(RowState.ALL);
	}
	
	public List<Map<String, String>> getAllRowList() {
		return getStatedRowList(RowState.ALL, String.class);
	}

	public <V> List<Map<String, V>> getAllRowList(Class<V> clazz) {
		return getStatedRowList(RowState.ALL, clazz);
	}

	public <B> List<B> getAllBeanList(ParameterRowConvertor<B> convertor) {
		return getStatedBeanList(RowState.ALL, convertor);
	}

	public <B> List<B> getAllBeanList(Class<B> beanClass) {
		DefaultBeanConvertor<B> convertor = new DefaultBeanConvertor<B>(beanClass);
		return getStatedBeanList(RowState.ALL, convertor);
	}

	/**
	 * A DATAMAP group gives one bean from its first row, or null if it has no rows; any other type
	 * gives a list with one bean per row.
	 */
	public <B> Object getBeanData(ParameterRowConvertor<B> convertor) {
		if (isDataMap()) {
			return getFirstStatedBean(RowState.ALL, convertor);
		} else {
			return getAllBeanList(convertor);
		}
	}

	public <B> Object getBeanData(Class<B> beanClass) {
		if (isDataMap()) {
			return getFirstStatedBean(RowState.ALL, beanClass);
		} else {
			return getAllBeanList(beanClass);
		}
	}

	public Iterator<ParameterRow> getInsertedRows() {
		return getStatedRows(RowState.INSERTED);
	}

	public List<Map<String, String>> getInsertedRowList() {
		return getStatedRowList(RowState.INSERTED, String.class);
	}

	public <V> List<Map<String, V>> getInsertedRowList(Class<V> clazz) {
		return getStatedRowList(RowState.INSERTED, clazz);
	}

	public <B> List<B> getInsertedBeanList(ParameterRowConvertor<B> convertor) {
		return getStatedBeanList(RowState.INSERTED, convertor);
	}

	public <B> List<B> getInsertedBeanList(Class<B> beanClass) {
		DefaultBeanConvertor<B> convertor = new DefaultBeanConvertor<B>(beanClass);
		return getStatedBeanList(RowState.INSERTED, convertor);
	}

	public List<Map<String, String>> getIntertedRowList() {
		return getInsertedRowList(String.class);
	}

	public Iterator<ParameterRow> getUpdatedRows() {
		return getStatedRows(RowState.UPDATED);
	}

	public List<Map<String, String>> getUpdatedRowList() {
		return getStatedRowList(RowState.UPDATED, String.class);
	}

	public <V> List<Map<String, V>> getUpdatedRowList(Class<V> clazz) {
		return getStatedRowList(RowState.UPDATED, clazz);
	}

	public <B> List<B> getUpdatedBeanList(ParameterRowConvertor<B> convertor) {
		return getStatedBeanList(RowState.UPDATED, convertor);
	}

	public <B> List<B> getUpdatedBeanList(Class<B> beanClass) {
		DefaultBeanConvertor<B> convertor = new DefaultBeanConvertor<B>(beanClass);
		return getStatedBeanList(RowState.UPDATED, convertor);
	}

	public Iterator<ParameterRow> getDeletedRows() {
		return getStatedRows(RowState.DELETED);
	}

	public List<Map<String, String>> getDeletedRowList() {
		return getStatedRowList(RowState.DELETED, String.class);
	}

	public <V> List<Map<String, V>> getDeletedRowList(Class<V> clazz) {
		return getStatedRowList(RowState.DELETED, clazz);
	}

	public <B> List<B> getDeletedBeanList(ParameterRowConvertor<B> convertor) {
		return getStatedBeanList(RowState.DELETED, convertor);
	}

	public <B> List<B> getDeletedBeanList(Class<B> beanClass) {
		DefaultBeanConvertor<B> convertor = new DefaultBeanConvertor<B>(beanClass);
		return getStatedBeanList(RowState.DELETED, convertor);
	}

	/**
	 * Grows every listed column by one slot. Keys of rowData that are not columns are ignored, and
	 * columns missing from it get null. A null state is stored as INSERTED. Example: with rowSize
	 * 2, each array goes from length 2 to 3 and the new value lands at index 2.
	 */
	public void addRow(Map<String, String> rowData, RowState rowState) {
		for (String name : colNames) {
			String value = rowData.get(name);
			String[] values = this.rowData.get(name);
			// A column without an array is treated as rowSize nulls before it grows.
			if (values == null) {
				values = new String[rowSize];
			}
			String[] newValues = new String[rowSize + 1];
			System.arraycopy(values, 0, newValues, 0, values.length);
			newValues[rowSize] = value;
			this.rowData.put(name, newValues);
		}
		if (rowState == null) {
			rowState = RowState.INSERTED;
		}
		// Inserted at the new row's index, ahead of any states left over past rowSize.
		rowStates.add(rowSize, rowState);
		rowSize++;
	}

	public Map<String, String[]> getMultiValueMap() {
		// The map itself cannot be changed, but the arrays it hands out are the stored ones and
		// can still be written.
		return Collections.unmodifiableMap(rowData);
	}

	/**
	 * Takes row 0 of each column; a column with a null or empty array maps to null, so a group
	 * with no rows still lists all its columns.
	 */
	public Map<String, String> getSingleValueMap() {
		Map<String, String> result = new HashMap<String, String>();
		String[] colNames = getColumnNames();
		for (String colName : colNames) {
			String[] values = getValues(colName);
			if (values == null || values.length == 0) {
				result.put(colName, null);
			} else {
				result.put(colName, values[0]);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "ParameterGroup [\n" + "id=" + id + "\n" + ", DataType=" + tp + "\n" + ", rowData=" + toStringRowData()
				+ "\n" + ", rowSize=" + rowSize + "\n" + ", colNames=" + colNames + "\n" + "]";
	}

	private String toStringRowData() {
		StringBuilder str = new StringBuilder("{");
		Set<Map.Entry<String, String[]>> mapEntry = this.rowData.entrySet();
		for (Map.Entry<String, String[]> entry : mapEntry) {
			str.append(entry.getKey()).append(" : ");
			String[] values = entry.getValue();
			if (values == null) {
				str.append("null,\n");
				continue;
			}
			str.append("[");
			for (String value : values) {
				str.append(value).append(",");
			}
			str.append("]\n");
		}
		str.append("}\n");
		return str.toString();
	}

	/**
	 * A row cursor holding only an index; every read and write goes through the enclosing group.
	 */
	private class ParameterRowImpl implements ParameterRow {

		private int index;

		ParameterRowImpl(int index) {
			this.index = index;
		}

		@Override
		public String[] getColumnNames() {
			return ParameterGroup.this.getColumnNames();
		}

		@Override
		public String getValue(String name) {
			return ParameterGroup.this.getValue(index, name);
		}

		@Override
		public void setValue(String name, String value) {
			ParameterGroup.this.setValue(index, name, value);
		}

		@Override
		public Map<String, String> toMap() {
			return toMap(String.class);
		}

		@Override
		public <V> Map<String, V> toMap(Class<V> clazz) {
			Map<String, V> map = new HashMap<String, V>();
			String[] colNames = getColumnNames();
			for (String colName : colNames) {
				// The cast is unchecked, so each value stays the String from getValue whatever
				// clazz is.
				map.put(colName, (V) getValue(colName));
			}
			return map;
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public RowState getState() {
			return ParameterGroup.this.getRowState(index);
		}

		/**
		 * previous and next move this cursor in place within 0..rowSize-1 and return false without
		 * moving at either end.
		 */
		@Override
		public boolean previous() {
			if (index > 0) {
				index--;
				return true;
			}
			return false;
		}

		@Override
		public boolean next() {
			if (index + 1 < ParameterGroup.this.rowSize) {
				index++;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Walks indices 0 to rowSize-1 and returns null instead of throwing once past the end; rowSize
	 * is read on each call, so rows added during iteration are reached.
	 */
	private class AllParameterRowIterator implements Iterator<ParameterRow> {

		private int index = 0;

		@Override
		public boolean hasNext() {
			return index < ParameterGroup.this.rowSize;
		}

		@Override
		public ParameterRow next() {
			if (index < ParameterGroup.this.rowSize) {
				return new ParameterRowImpl(index++);
			} else {
				return null;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * hasNext only scans ahead, while next scans again and moves index just past the match.
	 * Example with states [EMPTY, UPDATED, EMPTY, UPDATED] and UPDATED: next gives row 1 and sets
	 * index 2, then gives row 3 and sets index 4, after which hasNext is false.
	 */
	private class ParameterRowIterator implements Iterator<ParameterRow> {

		private RowState state;

		private int index;

		ParameterRowIterator(RowState state) {
			this.state = state;
			this.index = 0;
		}

		@Override
		public boolean hasNext() {
			if (index >= ParameterGroup.this.rowSize) {
				return false;
			}
			for (int i = index; i < ParameterGroup.this.rowSize; i++) {
				if (state.equals(ParameterGroup.this.getRowState(i))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public ParameterRow next() {
			for (int i = index; i < ParameterGroup.this.rowSize; i++) {
				if (state.equals(ParameterGroup.this.getRowState(i))) {
					index = i + 1;
					return new ParameterRowImpl(i);
				}
			}
			return null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
}
