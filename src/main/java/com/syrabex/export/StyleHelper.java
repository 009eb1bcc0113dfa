/*
 * Turns loosely typed style input, JSON objects and CSS-like strings, into the export's cell-style
 * objects. setGroupCellStyles walks a JSON array of group entries and takes the layout keys out of
 * each entry. It maps the type through convertDataType, flattens the nested style object with
 * parseJSONObject2Map and appends one DataCellStyle per entry to the caller's list. getColor and
 * isBoldFontWeight read single style values. The color table is filled once in the static
 * initializer and only read after that.
 */
package com.syrabex.export;

import com.syrabex.export.source.DataCellSize;
import com.syrabex.export.source.DataCellStyle;
import com.syrabex.export.source.DataCellStyle.DATATYPE;
import org.json.JSONArray;
import org.json.JSONObject;
import com.syrabex.util.DataConverter;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds static members only; the private constructor below blocks instances.
 */
public class StyleHelper {

	/**
	 * Listed as a comma-separated string; isBoldFontWeight matches a whole item of it.
	 */
	protected static final String BOLD_FONTWEIGHT = "bold,bolder,600,700,800,900";
	/**
	 * Maps lowercase color names to "#RRGGBB" strings, and both gray and grey spellings lead to
	 * the same code. getColor looks a value up here only when it consists solely of letters.
	 */
	private static final Map<String, String> NAMED_COLOR;
	
	/**
	 * Private constructor
	 */
	private StyleHelper() {
		
	}
	
	static {
		// Runs once during class initialization, so the table is complete before any static method
		// reads it; nothing else writes to it.
		NAMED_COLOR = new HashMap<String, String>();
		NAMED_COLOR.put("aliceblue","#F0F8FF");
		NAMED_COLOR.put("antiquewhite","#FAEBD7");
		NAMED_COLOR.put("aqua","#00FFFF");
		NAMED_COLOR.put("aquamarine","#7FFFD4");
		NAMED_COLOR.put("azure","#F0FFFF");
		NAMED_COLOR.put("beige","#F5F5DC");
		NAMED_COLOR.put("bisque","#FFE4C4");
		NAMED_COLOR.put("black","#000000");
		NAMED_COLOR.put("blanchedalmond","#FFEBCD");
		NAMED_COLOR.put("blue","#0000FF");
		NAMED_COLOR.put("blueviolet","#8A2BE2");
		NAMED_COLOR.put("brown","#A52A2A");
		NAMED_COLOR.put("burlywood","#DEB887");
		NAMED_COLOR.put("cadetblue","#5F9EA0");
		NAMED_COLOR.put("chartreuse","#7FFF00");
		NAMED_COLOR.put("chocolate","#D2691E");
		NAMED_COLOR.put("coral","#FF7F50");
		NAMED_COLOR.put("cornflowerblue","#6495ED");
		NAMED_COLOR.put("cornsilk","#FFF8DC");
		NAMED_COLOR.put("crimson","#DC143C");
		NAMED_COLOR.put("cyan","#00FFFF");
		NAMED_COLOR.put("darkblue","#00008B");
		NAMED_COLOR.put("darkcyan","#008B8B");
		NAMED_COLOR.put("darkgoldenrod","#B8860B");
		NAMED_COLOR.put("darkgray","#A9A9A9");
		NAMED_COLOR.put("darkgrey","#A9A9A9");
		NAMED_COLOR.put("darkgreen","#006400");
		NAMED_COLOR.put("darkkhaki","#BDB76B");
		NAMED_COLOR.put("darkmagenta","#8B008B");
		NAMED_COLOR.put("darkolivegreen","#556B2F");
		NAMED_COLOR.put("darkorange","#FF8C00");
		NAMED_COLOR.put("darkorchid","#9932CC");
		NAMED_COLOR.put("darkred","#8B0000");
		NAMED_COLOR.put("darksalmon","#E9967A");
		NAMED_COLOR.put("darkseagreen","#8FBC8F");
		NAMED_COLOR.put("darkslateblue","#483D8B");
		NAMED_COLOR.put("darkslategray","#2F4F4F");
		NAMED_COLOR.put("darkslategrey","#2F4F4F");
		NAMED_COLOR.put("darkturquoise","#00CED1");
		NAMED_COLOR.put("darkviolet","#9400D3");
		NAMED_COLOR.put("deeppink","#FF1493");
		NAMED_COLOR.put("deepskyblue","#00BFFF");
		NAMED_COLOR.put("dimgray","#696969");
		NAMED_COLOR.put("dimgrey","#696969");
		NAMED_COLOR.put("dodgerblue","#1E90FF");
		NAMED_COLOR.put("firebrick","#B22222");
		NAMED_COLOR.put("floralwhite","#FFFAF0");
		NAMED_COLOR.put("forestgreen","#228B22");
		NAMED_COLOR.put("fuchsia","#FF00FF");
		NAMED_COLOR.put("gainsboro","#DCDCDC");
		NAMED_COLOR.put("ghostwhite","#F8F8FF");
		NAMED_COLOR.put("gold","#FFD700");
		NAMED_COLOR.put("goldenrod","#DAA520");
		NAMED_COLOR.put("gray","#808080");
		NAMED_COLOR.put("grey","#808080");
		NAMED_COLOR.put("green","#008000");
		NAMED_COLOR.put("greenyellow","#ADFF2F");
		NAMED_COLOR.put("honeydew","#F0FFF0");
		NAMED_COLOR.put("hotpink","#FF69B4");
		NAMED_COLOR.put("indianred","#CD5C5C");
		NAMED_COLOR.put("indigo","#4B0082");
		NAMED_COLOR.put("ivory","#FFFFF0");
		NAMED_COLOR.put("khaki","#F0E68C");
		NAMED_COLOR.put("lavender","#E6E6FA");
		NAMED_COLOR.put("lavenderblush","#FFF0F5");
		NAMED_COLOR.put("lawngreen","#7CFC00");
		NAMED_COLOR.put("lemonchiffon","#FFFACD");
		NAMED_COLOR.put("lightblue","#ADD8E6");
		NAMED_COLOR.put("lightcoral","#F08080");
		NAMED_COLOR.put("lightcyan","#E0FFFF");
		NAMED_COLOR.put("lightgoldenrodyellow","#FAFAD2");
		NAMED_COLOR.put("lightgray","#D3D3D3");
		NAMED_COLOR.put("lightgrey","#D3D3D3");
		NAMED_COLOR.put("lightgreen","#90EE90");
		NAMED_COLOR.put("lightpink","#FFB6C1");
		NAMED_COLOR.put("lightsalmon","#FFA07A");
		NAMED_COLOR.put("lightseagreen","#20B2AA");
		NAMED_COLOR.put("lightskyblue","#87CEFA");
		NAMED_COLOR.put("lightslategray","#778899");
		NAMED_COLOR.put("lightslategrey","#778899");
		NAMED_COLOR.put("lightsteelblue","#B0C4DE");
		NAMED_COLOR.put("lightyellow","#FFFFE0");
		NAMED_COLOR.put("lime","#00FF00");
		NAMED_COLOR.put("limegreen","#32CD32");
		NAMED_COLOR.put("linen","#FAF0E6");
		NAMED_COLOR.put("magenta","#FF00FF");
		NAMED_COLOR.put("maroon","#800000");
		NAMED_COLOR.put("mediumaquamarine","#66CDAA");
		NAMED_COLOR.put("mediumblue","#0000CD");
		NAMED_COLOR.put("mediumorchid","#BA55D3");
		NAMED_COLOR.put("mediumpurple","#9370DB");
		NAMED_COLOR.put("mediumseagreen","#3CB371");
		NAMED_COLOR.put("mediumslateblue","#7B68EE");
		NAMED_COLOR.put("mediumspringgreen","#00FA9A");
		NAMED_COLOR.put("mediumturquoise","#48D1CC");
		NAMED_COLOR.put("mediumvioletred","#C71585");
		NAMED_COLOR.put("midnightblue","#191970");
		NAMED_COLOR.put("mintcream","#F5FFFA");
		NAMED_COLOR.put("mistyrose","#FFE4E1");
		NAMED_COLOR.put("moccasin","#FFE4B5");
		NAMED_COLOR.put("navajowhite","#FFDEAD");
		NAMED_COLOR.put("navy","#000080");
		NAMED_COLOR.put("oldlace","#FDF5E6");
		NAMED_COLOR.put("olive","#808000");
		NAMED_COLOR.put("olivedrab","#6B8E23");
		NAMED_COLOR.put("orange","#FFA500");
		NAMED_COLOR.put("orangered","#FF4500");
		NAMED_COLOR.put("orchid","#DA70D6");
		NAMED_COLOR.put("palegoldenrod","#EEE8AA");
		NAMED_COLOR.put("palegreen","#98FB98");
		NAMED_COLOR.put("paleturquoise","#AFEEEE");
		NAMED_COLOR.put("palevioletred","#DB7093");
		NAMED_COLOR.put("papayawhip","#FFEFD5");
		NAMED_COLOR.put("peachpuff","#FFDAB9");
		NAMED_COLOR.put("peru","#CD853F");
		NAMED_COLOR.put("pink","#FFC0CB");
		NAMED_COLOR.put("plum","#DDA0DD");
		NAMED_COLOR.put("powderblue","#B0E0E6");
		NAMED_COLOR.put("purple","#800080");
		NAMED_COLOR.put("rebeccapurple","#663399");
		NAMED_COLOR.put("red","#FF0000");
		NAMED_COLOR.put("rosybrown","#BC8F8F");
		NAMED_COLOR.put("royalblue","#4169E1");
		NAMED_COLOR.put("saddlebrown","#8B4513");
		NAMED_COLOR.put("salmon","#FA8072");
		NAMED_COLOR.put("sandybrown","#F4A460");
		NAMED_COLOR.put("seagreen","#2E8B57");
		NAMED_COLOR.put("seashell","#FFF5EE");
		NAMED_COLOR.put("sienna","#A0522D");
		NAMED_COLOR.put("silver","#C0C0C0");
		NAMED_COLOR.put("skyblue","#87CEEB");
		NAMED_COLOR.put("slateblue","#6A5ACD");
		NAMED_COLOR.put("slategray","#708090");
		NAMED_COLOR.put("slategrey","#708090");
		NAMED_COLOR.put("snow","#FFFAFA");
		NAMED_COLOR.put("springgreen","#00FF7F");
		NAMED_COLOR.put("steelblue","#4682B4");
		NAMED_COLOR.put("tan","#D2B48C");
		NAMED_COLOR.put("teal","#008080");
		NAMED_COLOR.put("thistle","#D8BFD8");
		NAMED_COLOR.put("tomato","#FF6347");
		NAMED_COLOR.put("turquoise","#40E0D0");
		NAMED_COLOR.put("violet","#EE82EE");
		NAMED_COLOR.put("wheat","#F5DEB3");
		NAMED_COLOR.put("white","#FFFFFF");
		NAMED_COLOR.put("whitesmoke","#F5F5F5");
		NAMED_COLOR.put("yellow","#FFFF00");
		NAMED_COLOR.put("yellowgreen","#9ACD32");
	}

	/**
	 * Only a whole item of BOLD_FONTWEIGHT is bold, so "700" is and "400" or "70" is not; null is
	 * not bold.
	 */
	static boolean isBoldFontWeight(final String fontWeight) {
		// The match is case-sensitive, so "BOLD" is not bold. An empty string becomes ",," and
		// never matches. A run of items such as "600,700" becomes ",600,700," and does match.
		return fontWeight != null && ("," + BOLD_FONTWEIGHT + ",").indexOf("," + fontWeight + ",") > -1;
	}

	/**
	 * Returns null for null or empty input and for text that Color.decode rejects; it never throws
	 * NumberFormatException. For example, "Red" is lowercased to "red", found in the table as
	 * "#FF0000", and decoded to Color(255,0,0). "#00ff00" skips the table and is decoded as given.
	 */
	public static Color getColor(final String styleValue) {
		if (styleValue == null || "".equals(styleValue)) {
			return null;
		}
		String colorName = styleValue.toLowerCase();
		String colorCode = styleValue;
		// The letters-only check keeps hex codes out of the lookup. Any input that is not a known
		// name goes to Color.decode in its original case, so an unknown name such as "foo" reaches
		// decode and yields null.
		if (colorName.matches("^([a-z]*)$") && NAMED_COLOR.containsKey(colorName)) {
			colorCode = NAMED_COLOR.get(colorName);
		}
		Color color = null;
		try {
			// A parse failure is only printed to standard error, and null is returned.
			color = Color.decode(colorCode);
		} catch (NumberFormatException nfe) {
			System.err.println("NumberFormatException : " + nfe.getLocalizedMessage());
		}
		return color;
	}

	/**
	 * Returns null for a null object; otherwise it returns a new map with one entry per distinct
	 * normalized key. Keys are lowercased and stripped of every hyphen, so "font-weight" and
	 * "fontWeight" both become "fontweight", the form used by the StyleName constants. When two
	 * keys normalize alike, the one the iterator yields last keeps its value.
	 */
	public static Map<String, String> parseJSONObject2Map(final JSONObject object) {
		if (object == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			
			// Each value is turned into a string by DataConverter, so nested JSON values are not
			// flattened further.
			String value = DataConverter.toString(object.get(key));
			String styleKey = key.toLowerCase().replaceAll("[-]", "");
			map.put(styleKey, value);
		}
		return map;
	}

	/**
	 * Appends to style, which must be a non-null, modifiable list; a null groupStyles adds
	 * nothing. Every element must be a JSONObject, or getJSONObject throws JSONException. Because
	 * the layout keys are read with remove, the caller's JSON entries lose them and keep only
	 * "style" and any unknown keys.
	 */
	public static void setGroupCellStyles(final List<DataCellStyle> style, final JSONArray groupStyles) {
		if (groupStyles == null) {
			return;
		}
		int groupStyleCount = groupStyles.length();
		for (int j = 0; j < groupStyleCount; j++) {
			JSONObject groupStyle = groupStyles.getJSONObject(j);
			String type = DataConverter.toString(groupStyle.remove("type"));
			DATATYPE etype = convertDataType(type);
			// Missing spans default to 1, so an entry without them covers a single cell.
			int rowspan = DataConverter.toInt(groupStyle.remove("rowspan"), 1);
			int colspan = DataConverter.toInt(groupStyle.remove("colspan"), 1);
			// The constructor takes the column span first and the row span second.
			DataCellSize cellSize = new DataCellSize(colspan, rowspan);
			int rowindex = DataConverter.toInt(groupStyle.remove("rowindex"), 0);
			// A missing colindex falls back to the entry's position in the array; for example, the
			// third entry with no colindex gets column 2, while its row defaults to 0.
			int colindex = DataConverter.toInt(groupStyle.remove("colindex"), j);
			boolean autoRowHeight = DataConverter.toBoolean(groupStyle.remove("autorowheight"));
			String format = DataConverter.toString(groupStyle.remove("format"));
			String formula = DataConverter.toString(groupStyle.remove("formula"));
			Map<String, String> groupCellStyle = null;
			// optJSONObject gives null when "style" is absent or not an object, and an empty map
			// is used then, so every DataCellStyle receives a non-null map. The "style" key itself
			// stays in the entry.
			JSONObject styleObject = groupStyle.optJSONObject("style");
			if (styleObject != null) {
				groupCellStyle = parseJSONObject2Map(styleObject);
			} else {
				groupCellStyle = new HashMap<String, String>();
			}
			style.add(new DataCellStyle(etype, cellSize, rowindex, colindex, autoRowHeight, format, formula, groupCellStyle));
		}
	}

	/**
	 * Matches case-insensitively. Null and any unrecognized name become STRING, and "decimal"
	 * shares NUMBER with "number", so no input yields null.
	 */
	private static DATATYPE convertDataType(final String type) {
		DATATYPE eType = null;
		if (type == null || "string".equalsIgnoreCase(type)) {
			eType = DATATYPE.STRING;
		} else if ("number".equalsIgnoreCase(type)) {
			eType = DATATYPE.NUMBER;
		} else if ("date".equalsIgnoreCase(type)) {
			eType = DATATYPE.DATE;
		} else if ("decimal".equalsIgnoreCase(type)) {
			eType = DATATYPE.NUMBER;
		} else if ("formula".equalsIgnoreCase(type)) {
			eType = DATATYPE.FORMULA;
		} else {
			eType = DATATYPE.STRING;
		}
		return eType;
	}

}
