/*
 * Wraps one cell value read from the JSON input. A JSON object is read as a descriptor with value,
 * style, rowspan and colspan keys. Any other value, such as a plain string or number, becomes the
 * value itself with a 1x1 span. The style stays null unless a non-empty style map is parsed.
 */
package com.syrabex.export.source;

import com.syrabex.export.StyleHelper;
import org.json.JSONObject;

import java.util.Map;

public class DataCell {

    public final static String VALUE_PROP = "value";
    public final static String STYLE_PROP = "style";
    public final static String ROWSPAN_PROP = "rowspan";
    public final static String COLSPAN_PROP = "colspan";
    
	private Object value;
	private Map<String, String> style = null;
	private int rowSpan;
    private int colSpan;


	public DataCell(Object value) {

        // Example: {"value":5,"colspan":2} gives value 5, rowSpan 1, colSpan 2 and no style.
        if(value != null && value instanceof JSONObject) {
            JSONObject mapValue = (JSONObject)value;        
            Object valueProp = mapValue.opt(VALUE_PROP);
            setValue(valueProp);            
            JSONObject styleProp = mapValue.optJSONObject(STYLE_PROP);
            setStyle(styleProp);
            rowSpan = mapValue.optInt(ROWSPAN_PROP, 1);
            colSpan = mapValue.optInt(COLSPAN_PROP, 1);
        }
        else {
            setValue(value);
            rowSpan = 1;
            colSpan = 1;
        }
		
	}

	private void setValue(Object value) {
		// Null, and the JSON null, become an empty string, so getValue() never returns null.
		if (value == null || JSONObject.NULL.equals(value)) {
			this.value = "";
		} else {
			this.value = value;
		}
	}

	private void setStyle(JSONObject styleProp) {

		if (styleProp == null) {
			return;
		}

		// An empty style object is treated like a missing one: style stays null, so hasStyle()
		// reports false.
		if (styleProp.length() == 0) {
			return;
		}

		Map<String, String> cellStyle = StyleHelper.parseJSONObject2Map(styleProp);
		if (cellStyle != null && cellStyle.size() > 0) {
			this.style = cellStyle;
		}
	}

	public Object getValue() {
		return (this.value == null) ? "" : this.value;
	}

	public boolean hasStyle() {

		if (style == null) {
			return false;
		}

		if (style.size() > 0) {
			return true;
		}

		return false;

	}

	public Map<String, String> getStyle() {
		return style;
	}
	
	public int getRowSpan() {
        return rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }
    
}
