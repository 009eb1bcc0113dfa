/*
 * Reads a spreadsheet description from a JSON stream piece by piece instead of parsing the whole
 * document. The constructor reads top-level keys until it reaches either "sheets" (an array of
 * sheet objects) or "rowgroups" (the row groups of one sheet), then leaves the tokener positioned
 * there. JSONStreamSheet and JSONStreamRowGroup share that tokener and continue reading from the
 * same point. Each sheet's row groups and rows must therefore be read to the end before next() can
 * advance to the following sheet. When the sheets run out, the rest of the input stream is read
 * and discarded.
 */
package com.syrabex.export.source.stream;

import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.FreezePane;
import com.syrabex.export.source.Metadata;
import com.syrabex.export.source.RowGroup;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONStreamDataSource implements DataSource {

	private InputStream in;
	private JSONTokener tokener;
	/**
	 * True once a "sheets" key is seen; getSingleSheet() resets it, so next() reads further sheets
	 * only in multi-sheet mode.
	 */
	private boolean multiSheet = false;
	private Metadata metadata;
	private String defaultName;
	private JSONStreamSheet currentSheet;
	/**
	 * -1 before next() is first called; afterwards it is the zero-based index of currentSheet,
	 * also used to number unnamed sheets.
	 */
	private int sheetIdx = -1; // last idx
	
	/**
	 * Parsing starts at once, so malformed top-level JSON makes the constructor throw a
	 * JSONException before any sheet is read.
	 */
	public JSONStreamDataSource(String name, InputStream in, JSONTokener tokener) throws UnsupportedEncodingException {
		if (name != null) {
			this.defaultName = name;
		}
		this.in = in;
		this.tokener = tokener;
		init(tokener);
	}
	
	public JSONStreamDataSource(String name, InputStream in) throws UnsupportedEncodingException {
		if (name != null) {
			this.defaultName = name;
		}
		// InputStreamReader's charset-name constructor is what can throw the
		// UnsupportedEncodingException this constructor declares.
		JSONTokener tokener = new JSONTokener(new InputStreamReader(in, "utf-8"));
		this.in = in;
		this.tokener = tokener;
		init(tokener);
	}
	
	/**
	 * Parses like a JSONObject but stops early: keys after "sheets" or "rowgroups" are never read,
	 * so "metadata", "name", "freezepane" and "cols" take effect only if they come first. For
	 * example, {"name":"A","rowgroups":[...]} sets the name, then hands the tokener to the sheet
	 * positioned just after '['.
	 */
	private void init(JSONTokener tokener) {
		// A JSONObject text must begin with '{'
        char     c;
        if (tokener.nextClean() !=  '{') {
            throw tokener.syntaxError("A JSONObject text must begin with '{'");
        }
        for (;;) {
        	c = tokener.nextClean();
        	String key;
            switch (c) {
            	// nextClean() returns 0 at end of input, so a truncated object fails here.
            	case 0:
                	throw tokener.syntaxError("A JSONObject text must end with '}'");
                case '}':
                	return;
                default:
                    tokener.back();
                    key = tokener.nextValue().toString();
            }
            
            //-- The key is followed by ':'.
            c = tokener.nextClean();
            if (c != ':') {
                throw tokener.syntaxError("Expected a ':' after a key : " + c);
            }
            
            // The casts throw ClassCastException when the value has another JSON type, for example
            // an array given for "metadata".
            if ("metadata".equals(key)) {
            	setMetadata((JSONObject) tokener.nextValue());
            } else if ("sheets".equals(key)) {
            	multiSheet = true;
            	c = tokener.nextClean();
            	if (c != '[') {
            		throw tokener.syntaxError("Expected a '[' : " + c);
            	}
                // The tokener now points at the first sheet object inside the array, and that
                // sheet's header is parsed right away.
                currentSheet = new JSONStreamSheet(tokener);
                return;
            } else if ("name".equals(key)) {
            	Object value = tokener.nextValue();
            	if (value instanceof String) {
            		// A name that is not a string is skipped, leaving the sheet unnamed.
            		getSingleSheet().setName((String)value);
            	}
            } else if ("freezepane".equals(key)) {
            	getSingleSheet().setFreezePane((JSONObject) tokener.nextValue());
            } else if ("cols".equals(key)) {
            	getSingleSheet().setColStyles((JSONArray) tokener.nextValue());
            } else if ("rowgroups".equals(key)) {
            	c = tokener.nextClean();
            	if (c != '[') {
            		throw tokener.syntaxError("Expected a '[' after a rowgroups : " + c);
            	}
                getSingleSheet().initRowGroupJSONTokener(tokener);
                return;
            } else {
            	// Unknown keys are printed and their value is read and discarded.
            	System.out.println(key);
            	tokener.nextValue();
            }
            
            //-- Pairs are separated by ','. We will also tolerate ';'.
            c = tokener.nextClean();
            switch (c) {
                case ';':
                case ',':
                    // Allows a trailing separator before the closing brace.
                    if (tokener.nextClean() == '}') {
                        return;
                    }
                    tokener.back();
                    break;
                case '}':
                    return;
                default:
                    throw tokener.syntaxError("Expected a ',' or '}' : " + c);
            }
        }
	}
	
	/**
	 * Creates on first use the single sheet used when its keys sit at the top level instead of
	 * inside "sheets"; each call also switches off multi-sheet mode.
	 */
	private JSONStreamSheet getSingleSheet() {
		multiSheet = false;
		if (currentSheet == null) {
			currentSheet = new JSONStreamSheet();
		}
		return currentSheet;
	}
	
	private void setMetadata(JSONObject metadataObj) {
		
		if (metadataObj == null) {
			return;
		}
		
		String password = metadataObj.optString("password", null);
		String printPageOrientation = metadataObj.optString("printPageOrientation", null);
		boolean wrapLineBreak = metadataObj.optBoolean("wrapLineBreak", false);
		
		// Metadata is built only when at least one option is present; otherwise the field stays
		// null.
		if (password != null || printPageOrientation != null || wrapLineBreak) {
			Metadata dataSourceMetadata = new Metadata();
			if (password != null) {
				dataSourceMetadata.setPassword(password.toCharArray());
			}
			if (printPageOrientation != null) {
				// Orientation values other than PORTRAIT or LANDSCAPE, in any case, leave the
				// orientation unset.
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
	
	@Override
	public Metadata getMetadata() {
		return metadata;
	}

	@Override
	public String getName() {
		if (currentSheet != null) {
			String name = currentSheet.getName();
			// An unnamed sheet gets the default name plus a one-based number; for example
			// defaultName "Sheet" with sheetIdx 1 gives "Sheet2".
			return (name == null)? defaultName + (sheetIdx+1) : name;
		} 
		return defaultName;
	}

	@Override
	public FreezePane getFreezePane() {
		if (currentSheet != null) {
			return currentSheet.getFreezePane();
		} 
		return null;
	}

	@Override
	public List<Map<String, String>> getColumnStyles() {
		if (currentSheet != null) {
			return currentSheet.getColStyles();
		} 
		return null;
	}
	
	@Override
	public Iterator<RowGroup> iterator() {
		// Returns null when no sheet was parsed, so callers check next() first.
		if (currentSheet != null) {
			return currentSheet.getRowGroupIterator();
		} 
		return null;
	}
	
	@Override
	public boolean next() {
		// The first call only activates the sheet that the constructor already parsed.
		if (sheetIdx == -1) {
			if (currentSheet != null) {
				sheetIdx++;
				return true;
			} else {
				emptyInputStream();
				return false;
			}
		}
		
		// A single-sheet source ends after one sheet, and the remaining input is discarded.
		if (!multiSheet) {
			emptyInputStream();
			return false;
		}
		
		
		// The tokener must sit just after the previous sheet's closing '}', which holds only once
		// that sheet's row groups have all been read.
		char c = tokener.nextClean();
		switch (c) {
        case '}':
            emptyInputStream();
            return false;
        case ';':
        case ',':
            //-- Pairs are separated by ','. We will also tolerate ';'.
            //--- {xxx, yyy, } ...
            c = tokener.nextClean();
            if (c == '}') {
                emptyInputStream();
                return false;
            }
            //-- {xxx, yyy, ]} ...
            if (c == ']') {
            	c = tokener.nextClean();
            	if (c != '}') {
            		throw tokener.syntaxError("Expected a '}' : " + c);
            	} else {
            		emptyInputStream();
            		return false;
            	}
            }
            //-- {xxx, yyy, [] ...
            if (c != '{') {
            	throw tokener.syntaxError("Expected a ',' or '}'");
            }
            tokener.back();
            break;
        // ']' closes the sheets array and must be followed by the '}' that closes the root object.
        case ']':
        	c = tokener.nextClean();
        	if (c != '}') {
        		throw tokener.syntaxError("Expected a '}' : " + c);
        	} else {
        		emptyInputStream();
        		return false;
        	}
        // A '{' read at once accepts a sheet that follows the previous one without a separator.
        case '{':
        	tokener.back();
        	break;
        default:
            throw tokener.syntaxError("Expected a ',' or '}' : " + c);
		}
		
		// sheet process
		currentSheet = null;
		// Parses the next sheet's header up to its "rowgroups" array.
		currentSheet = new JSONStreamSheet(tokener);
		sheetIdx++;
		return true;
	}

	@Override
	public boolean previous() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Reads and discards the rest of the stream in 512-byte chunks; IOExceptions are caught, so
	 * this method never throws them.
	 */
	private void emptyInputStream() {
		try {
			byte[] b = new byte[512];
			while (in.read(b) != -1) {}
		} catch (IOException e) {
		}
	}

}
