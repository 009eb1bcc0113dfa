/*
 * Describes one sheet read from a JSON stream: a header with name, freeze pane and column styles,
 * followed by row groups parsed one at a time from the tokener shared with the data source. Header
 * parsing stops just after the first row group's header. The first group is therefore ready before
 * iteration starts, and each later group is parsed only when the iterator reaches it. An instance
 * built without a tokener serves the sheet given by top-level keys and gets its tokener later
 * through initRowGroupJSONTokener.
 */
package com.syrabex.export.source.stream;

import com.syrabex.export.StyleHelper;
import com.syrabex.export.source.FreezePane;
import com.syrabex.export.source.ISheet;
import com.syrabex.export.source.RowGroup;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONStreamSheet implements ISheet {

	private JSONTokener tokener;
	private String name;
	private FreezePane freezePane;
	private List<Map<String, String>> colstyles;
	private JSONStreamRowGroup rowGroup;
	/**
	 * -1 until the iterator has returned the group parsed with the header; after that, each group
	 * is read from the tokener on demand.
	 */
	private int rowGroupIdx = -1;
	
	/**
	 * rowGroup stays null here until initRowGroupJSONTokener is called, so iterating such a sheet
	 * before then yields nothing.
	 */
	protected JSONStreamSheet() {
	}
	
	protected JSONStreamSheet(JSONTokener tokener) {
		this.tokener = tokener;
		char     c;
		if (tokener.nextClean() !=  '{') {
            throw tokener.syntaxError("A JSONObject text must begin with '{'");
        }
        for (;;) {
        	String key;
        	c = tokener.nextClean();
            switch (c) {
                case 0:
                    throw tokener.syntaxError("A JSONObject text must end with '}'");
                case '}':
                    return;
                default:
                    tokener.back();
                    key = tokener.nextValue().toString();
                    
                    //-- The key is followed by ':'.
                    c = tokener.nextClean();
                    if (c != ':') {
                        throw tokener.syntaxError("Expected a ':' after a key");
                    }
                    
                    // Key order matters: "name", "freezepane" and "cols" are applied only when
                    // they come before "rowgroups".
                    if ("name".equals(key)) {
                    	setName((String) tokener.nextValue());
                    } else if ("freezepane".equals(key)) {
                    	setFreezePane((JSONObject) tokener.nextValue());
                    } else if ("cols".equals(key)) {
                    	setColStyles((JSONArray) tokener.nextValue());
                    } else if ("rowgroups".equals(key)) {
                    	c = tokener.nextClean();
                    	if (c != '[') {
                    		throw tokener.syntaxError("Expected a '[' after a rowgroups : " + c);
                    	}
                        // Only the first row group's header is read; its rows and the rest of the
                        // array stay in the stream.
                        rowGroup = new JSONStreamRowGroup(this.tokener);
                        return;
                    } else {
                    	tokener.nextValue();
                    }
                    
                    
                    //-- Pairs are separated by ','. We will also tolerate ';'.
                    switch (tokener.nextClean()) {
                        case ';':
                        case ',':
                            // Accepts a trailing separator before '}'.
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
	}
	
	/**
	 * The data source calls this after it has read the top-level "rowgroups" key and its '['.
	 */
	protected void initRowGroupJSONTokener(JSONTokener tokener) {
		this.tokener = tokener;
		rowGroup = new JSONStreamRowGroup(this.tokener);
	}
	
	protected void setName(String name) {
		this.name = name;
	}
	
	protected void setFreezePane(JSONObject freezePane) {
		if (freezePane == null) {
			return;
		}
		// A missing split value defaults to 0; for example {"rowsplit":1} gives colsplit 0 and
		// rowsplit 1.
		this.freezePane = new FreezePane(freezePane.optInt("colsplit", 0), freezePane.optInt("rowsplit", 0));
	}
	
	protected void setColStyles(JSONArray colStyles) {
		if (colStyles == null) {
			return;
		}
		
		// Each array entry yields one map, in order; optJSONObject hands StyleHelper a null for
		// any entry that is not an object.
		List<Map<String, String>> colstyles = new ArrayList<Map<String, String>>();
        int colCount = colStyles.length();
        for (int i=0;i<colCount;i++) {
        	JSONObject colStyle = colStyles.optJSONObject(i);
        	Map<String, String> col = StyleHelper.parseJSONObject2Map(colStyle);
        	colstyles.add(col);
        }
        
        this.colstyles = colstyles;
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
	
	/**
	 * Row groups are available only through the streaming iterator.
	 */
	@Override
	public List<RowGroup> getRowGroupList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<RowGroup> getRowGroupIterator() {
		// Every iterator shares rowGroupIdx and the tokener, so the groups can be walked through
		// once only.
		return new RowGroupIterator();
	}

	private class RowGroupIterator implements Iterator<RowGroup> {

		protected RowGroupIterator() {}
		
		@Override
		public boolean hasNext() {
			// The first group was parsed along with the header, so no input is read here; without
			// a "rowgroups" key the sheet is empty.
			if (rowGroupIdx == -1) {
				return rowGroup != null;
			}
			
			// Later calls expect the tokener just after the previous group's closing '}', that is,
			// after its rows were fully iterated; ']' followed by '}' ends both the array and the
			// sheet object.
			final char c = tokener.nextClean();
			switch (c) {
	        case ']':
	        	char c2 = tokener.nextClean();
	        	if (c2 != '}') {
	        		throw tokener.syntaxError("Expected a '}' : " + c2);
	        	} else {
	        		return false;
	        	}
	        case '{':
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
	            if (c3 == '{') {
	            	tokener.back();
	            	return true;
	            }
	            return true;
	        default:
	            throw tokener.syntaxError("Expected a ',' or ']' : " +c);
			}
		}

		@Override
		public RowGroup next() {
			if (rowGroupIdx == -1) {
				rowGroupIdx++;
				return rowGroup;
			}
			
			// Parses the next group's header from the current tokener position and leaves its rows
			// unread.
			rowGroup = null;
			rowGroup = new JSONStreamRowGroup(tokener);
			return rowGroup;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
}
