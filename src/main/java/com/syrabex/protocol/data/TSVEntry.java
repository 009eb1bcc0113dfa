/*
 * Base for named response entries, holding only the entry's name.
 */
package com.syrabex.protocol.data;

public class TSVEntry {

	private String name;

	public TSVEntry(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

}
