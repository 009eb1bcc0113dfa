/*
 * Parses one row-group object from the shared JSON tokener. The constructor reads the "region" and
 * "style" keys and stops just inside the "data" array, so the row iterator reads rows one at a
 * time. Each row is a JSON array turned into a list of DataCell. The iterator stops at the ']'
 * that closes "data" together with the '}' that closes the group. Cells with no style of their own
 * get a default string style.
 */
package com.syrabex.export.source.stream;

import com.syrabex.export.StyleHelper;
import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataCellSize;
import com.syrabex.export.source.DataCellStyle;
import com.syrabex.export.source.RowGroup;
import org.json.JSONArray;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JSONStreamRowGroup implements RowGroup {

	private JSONTokener tokener;
	private String region;
	private List<DataCellStyle> style = new ArrayList<DataCellStyle>();
	
	/**
	 * Precondition: the tokener is at the group's '{'. On return it is just after the '[' of
	 * "data", or after the group's '}' when the group has no "data" key.
	 */
	protected JSONStreamRowGroup(JSONTokener tokener) {
		this.tokener = tokener;
		char c;
		c = tokener.nextClean();
		if (c != '{') {
			tokener.back();
			System.out.println(tokener.nextValue());
			throw tokener.syntaxError("A JSONObject text must begin with '{' : " + c);
		}
		for (;;) {
        	c = tokener.nextClean();
        	String key;
            switch (c) {
            	// 0 means the input ended before the object closed.
            	case 0:
                	throw tokener.syntaxError("A JSONObject text must begin with '}'");
                case '}':
                	return;
                default:
                    tokener.back();
                    key = tokener.nextValue().toString();
            } 
            //-- The key is followed by ':'.
            c = tokener.nextClean();
            if (c != ':') {
                throw tokener.syntaxError("Expected a ':' after a key");
            }
            
            // Keys other than "region", "style" and "data" have their value read and discarded.
            if ("region".equals(key)) {
            	// A region value that is not a string throws ClassCastException.
            	region = (String) tokener.nextValue();
            } else if ("style".equals(key)) {
            	setCellStyles((JSONArray) tokener.nextValue());
            } else if ("data".equals(key)) {
            	c = tokener.nextClean();
            	if (c != '[') {
            		throw tokener.syntaxError("Expected a '[' after a rowgroups : " + c);
            	}
            	// Stopping here keeps the rows unread in the stream until the iterator asks for
            	// them.
            	return;
            } else {
            	tokener.nextValue();
            }
            
            //-- Pairs are separated by ','. We will also tolerate ';'.
            switch (tokener.nextClean()) {
                case ',':
                case ';':
                    if (tokener.nextClean() == '}') {
                        return;
                    }
                    tokener.back();
                    break;
                case '}':
                    return;
                default:
                    throw tokener.syntaxError("Expected a ',' or '}'");
            }
        }
		
	}
	
	/**
	 * Replaces any earlier list, so a repeated "style" key keeps only the last one; StyleHelper
	 * fills the new list from the JSON array.
	 */
	private void setCellStyles(JSONArray groupStyles) {
		List<DataCellStyle> style = new ArrayList<DataCellStyle>();
		this.style = style;
		StyleHelper.setGroupCellStyles(style, groupStyles);
	}
	
	public String getRegion() {
		return region;
	}
	
	/**
	 * Without a "style" key the style list stays empty, so the count is 0.
	 */
	@Override
	public int getCellCount() {
		return style.size();
	}

	@Override
	public List<DataCellStyle> getStyles() {
		return Collections.unmodifiableList(style);
	}
	
	@Override
	public DataCellStyle getStyle(int cellIndex) {
		// An index past the parsed styles, such as cellIndex 3 with two styles, gets a default
		// STRING style carrying that index.
		if (style != null && style.size() > cellIndex) {
			return style.get(cellIndex);
		}
		return createDefault(cellIndex);
	}

	@Override
	public Iterator<List<DataCell>> iterator() {
		// All iterators read from the shared tokener, so the rows can be walked through once only;
		// a second iterator continues where the first stopped.
		return new RowIterator();
	}
	
	private class RowIterator implements Iterator<List<DataCell>> {

		protected RowIterator() {}
		
		@Override
		public boolean hasNext() {
			// Separators and closing brackets are consumed here, while '[' is pushed back so
			// next() starts at a row array. For example, with data [[1,2],[3]]} the calls see '[',
			// then ',' and '[', then ']' and '}', and return true, true, false.
			final char c = tokener.nextClean();
			switch (c) {
	        case ']':
	        	char c2 = tokener.nextClean();
	        	if (c2 != '}') {
	        		throw tokener.syntaxError("Expected a '}' : " + c2);
	        	} else {
	        		return false;
	        	}
	        case '[':
	        	tokener.back();
	        	return true;
	        case ',':
	        case ';':
	            //-- Pairs are separated by ','. We will also tolerate ';'.
	            //--- [], ...
	            char c3 = tokener.nextClean();
	            if (c3 == ']') {
	            	c3 = tokener.nextClean();
	            	if (c3 != '}') {
	            		throw tokener.syntaxError("Expected a '}' : " + c3);
	            	} else {
	            		return false;
	            	}
	            }
	            if (c3 == '[') {
	            	tokener.back();
	            	return true;
	            }
	            throw tokener.syntaxError("Expected a ',' or ']' : " +c3);
	        default:
	            throw tokener.syntaxError("Expected a ',' or ']' : " + c);
			}
		}

		@Override
		public List<DataCell> next() {
			List<DataCell> row = new ArrayList<DataCell>();
			// A row that is not an array throws ClassCastException; each element becomes one
			// DataCell, and JSON null arrives as JSONObject.NULL.
			JSONArray rowData = (JSONArray) tokener.nextValue();
			for (Object value : rowData) {
	    		DataCell dataCell = new DataCell(value);
	    		row.add(dataCell);
	        }
			return row;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Builds a STRING-typed style of default size with an empty attribute map for the given cell
	 * index.
	 */
	private DataCellStyle createDefault(int index) {
		return new DataCellStyle(DataCellStyle.DATATYPE.STRING, DataCellSize.DEFAULT, 0, index, false,
				null, null, new HashMap<>());
	}
}
