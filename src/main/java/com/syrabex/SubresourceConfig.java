/*
 * One script or stylesheet reference: its link value plus any extra attributes from the same JSON
 * object. ClxConfig fills it through package-private setters, and getAttrMap hands out a copy, so
 * changing the returned map does not alter the stored attributes.
 */
package com.syrabex;

import java.util.HashMap;
import java.util.Map;

/**
 * config of runitme-lib, categorized-lib, runtime-css
 */
public class SubresourceConfig {
	
	private String src;
	private Map<String, String> attr = new HashMap<String, String>();

	public SubresourceConfig() {
		
	}
	
	public SubresourceConfig(String src) {
		this();
		this.src = src;
	}

	public String getSrc() {
		return src;
	}

	public Map<String, String> getAttrMap() {
		return new HashMap<String, String>(attr);
	}

	void setSrc(String src) {
		this.src = src;
	}

	void setAttr(String name, String value) {
		attr.put(name, value);
	}
}
