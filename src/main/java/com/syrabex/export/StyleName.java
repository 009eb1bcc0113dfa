/*
 * Defines the fixed set of style key names as constants of a closed class. Each constant's private
 * constructor records its name in a shared list, so getAvailableStyles lists the names in
 * declaration order. The names are lowercase with no hyphens, the same form
 * StyleHelper.parseJSONObject2Map gives to incoming keys.
 */
package com.syrabex.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StyleName {

	// must be initialized before the constants below register themselves
	private static final List<String> AVAILABLE_STYLENAMES = new ArrayList<String>();

	public static final StyleName AUTO_ROWHEIGHT = new StyleName("autorowheight");
	public static final StyleName FORMAT = new StyleName("format");

	// alignment
	public static final StyleName TEXT_ALIGN = new StyleName("textalign");
	public static final StyleName VERTICAL_ALIGN = new StyleName("verticalalign");

	// background
	public static final StyleName BACKGROUNDCOLOR = new StyleName("backgroundcolor");

	// border
	public static final StyleName BORDER_TOP_COLOR = new StyleName("bordertopcolor");
	public static final StyleName BORDER_BOTTOM_COLOR = new StyleName("borderbottomcolor");
	public static final StyleName BORDER_LEFT_COLOR = new StyleName("borderleftcolor");
	public static final StyleName BORDER_RIGHT_COLOR = new StyleName("borderrightcolor");

	public static final StyleName BORDER_TOP_STYLE = new StyleName("bordertopstyle");
	public static final StyleName BORDER_BOTTOM_STYLE = new StyleName("borderbottomstyle");
	public static final StyleName BORDER_LEFT_STYLE = new StyleName("borderleftstyle");
	public static final StyleName BORDER_RIGHT_STYLE = new StyleName("borderrightstyle");

	// font
	public static final StyleName FONT_COLOR = new StyleName("color");
	public static final StyleName FONT_WEIGHT = new StyleName("fontweight");
	public static final StyleName FONT_SIZE = new StyleName("fontsize");
	public static final StyleName FONT_FAMILY = new StyleName("fontfamily");
	public static final StyleName FONT_STYLE = new StyleName("fontstyle");
	public static final StyleName FONT_TEXTDECO = new StyleName("textdecoration");

	/**
	 * The key text this constant stands for, exactly as it is compared and printed.
	 */
	private final String name;

	/**
	 * @param name
	 *            the name of stylename
	 */
	private StyleName(final String name) {
		this.name = name;
		// The containment check keeps the shared list free of repeats if two constants are ever
		// given the same name.
		if (!AVAILABLE_STYLENAMES.contains(name)) {
			AVAILABLE_STYLENAMES.add(name);
		}
	}

	public static List<String> getAvailableStyles() {
		// The returned view shares the underlying list, so callers can read the names but cannot
		// add or remove any.
		return Collections.unmodifiableList(AVAILABLE_STYLENAMES);
	}

	public boolean equalsName(final String other) {
		// The comparison is exact and case-sensitive: "fontweight" matches FONT_WEIGHT, but
		// "font-weight" or "FontWeight" does not, and null gives false.
		return name.equals(other);
	}

	@Override
	public String toString() {
		// Returns the bare name, so it can be used directly as a key into the map built by
		// StyleHelper.parseJSONObject2Map.
		return this.name;
	}

}
