/*
 * Holds the date pattern from the type-handler section. It defaults to yyyyMMddHHmmss, and the
 * setter rejects null, so the getter never returns null.
 */
package com.syrabex;

public class TypeHandlerConfig {

	public final static String DEFAULT_DATEFORMAT = "yyyyMMddHHmmss";

	private String dateformat = DEFAULT_DATEFORMAT;

	TypeHandlerConfig() {
	}

	void setDateformat(String dateformat) {
		if (dateformat == null) {
			throw new NullPointerException("dateformat must be not null");
		}
		this.dateformat = dateformat;
	}

	public String getDateformat() {
		return dateformat;
	}
}
