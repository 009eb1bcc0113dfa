/*
 * Workbook-wide settings: an optional password kept as a char array, an optional print
 * orientation, and a line-break wrapping flag that defaults to false. An unset password or
 * orientation stays null.
 */
package com.syrabex.export.source;

public class Metadata {
	
	public enum PageOrientation {
		PORTRAIT,
		LANDSCAPE
	}

	private char[] password;
	private PageOrientation printPageOrientation;
	private boolean wrapLineBreak = false;

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public PageOrientation getPrintPageOrientation() {
		return printPageOrientation;
	}

	public void setPrintPageOrientation(PageOrientation printPageOrientation) {
		this.printPageOrientation = printPageOrientation;
	}

	public boolean isWrapLineBreak() {
		return wrapLineBreak;
	}

	public void setWrapLineBreak(boolean wrapLineBreak) {
		this.wrapLineBreak = wrapLineBreak;
	}
	
}
