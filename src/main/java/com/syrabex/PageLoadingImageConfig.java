package com.syrabex;

/**
 * The constructor and setters are package-private, so only code in com.syrabex fills a config;
 * others only read it.
 */
public class PageLoadingImageConfig {

	private String src = null;

	/**
	 * A value of -1 means the size was not configured.
	 */
	private int width = -1;
	/**
	 * As with width, -1 means not configured.
	 */
	private int height = -1;

	PageLoadingImageConfig() {
	}

	/**
	 * Only a config with an image source is shown on the page.
	 */
	public boolean isValid() {
		return src != null;
	}

	public String getSrc() {
		return src;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	void setSrc(String src) {
		this.src = src;
	}

	void setWidth(int width) {
		this.width = width;
	}

	void setHeight(int height) {
		this.height = height;
	}
}
