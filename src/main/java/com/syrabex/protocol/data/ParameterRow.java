/*
 * A cursor on one table row: read or write values by column name, export the row as a map, and
 * step to neighbouring rows.
 */
package com.syrabex.protocol.data;

import java.util.Map;

public interface ParameterRow {

	public String[] getColumnNames();

	public String getValue(String name);

	public void setValue(String name, String value);

	public Map<String, String> toMap();

	public <V> Map<String, V> toMap(Class<V> clazz);

	public boolean previous();

	public boolean next();

	public int getIndex();

	public RowState getState();

}
