/*
 * Lists the ways a page title can be defaulted, each constant carrying the lowercase token used in
 * exbuilder.json, which toString returns.
 */
package com.syrabex;

public enum DefaultPageTitleType {
	APPID("appid"),
	EMPTY("empty"),
	NONE("none")
	;
	
	private final String titleType;
	
	private DefaultPageTitleType(String titleType) {
		this.titleType = titleType;
	}

	@Override
	public String toString() {
		return titleType;
	}
	
	/**
	 * Matching ignores case, and null or any unknown token falls back to APPID; for example "None"
	 * gives NONE and "title" gives APPID.
	 */
	public static DefaultPageTitleType getType(String titleType) {
		
		if (titleType == null) {
			return DefaultPageTitleType.APPID;
		}
		
		titleType = titleType.toLowerCase();
		if (APPID.toString().equals(titleType)) {
			return DefaultPageTitleType.APPID;
		}
		
		if (EMPTY.toString().equals(titleType)) {
			return DefaultPageTitleType.EMPTY;
		}
		
		if (NONE.toString().equals(titleType)) {
			return DefaultPageTitleType.NONE;
		}
		
		return DefaultPageTitleType.APPID;
	}
}
