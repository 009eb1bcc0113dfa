/*
 * Holds per-page output settings: the html lang, the title, response headers and meta tags.
 * Headers live in an insertion-ordered list matched by trimmed, case-insensitive name, and each
 * header collects several values. Meta tags live in a map keyed by the lowercased, trimmed name or
 * property, so a later tag with the same key replaces the earlier one.
 */
package com.syrabex.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PageConfig {
	private String htmlLang = null;
	private String pageTitle = null;
	private List<ResponseHeader> header = new ArrayList<PageConfig.ResponseHeader>();
	private Map<String, MetaTag> metaTag = new HashMap<String, PageConfig.MetaTag>();

	public void setHtmlLang(String htmlLang) {
		this.htmlLang = htmlLang;
	}

	public String getHtmlLang() {
		return this.htmlLang;
	}

	public void setTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getTitle() {
		return this.pageTitle;
	}

	public boolean hasHeader() {
		return header.size() > 0;
	}

	public void clearHeader() {
		header.clear();
	}

	/**
	 * Removes the matching header together with all its values. An unknown name leaves the list
	 * unchanged.
	 */
	public void clearHader(String name) {
		ResponseHeader header = getHeader(name);
		if (header != null) {
			this.header.remove(header);
		}
	}

	/**
	 * Values merge into an existing header: addHeader("X","1") then addHeader(" x ","2") gives one
	 * header "X" with values 1 and 2. A null name always ends in NullPointerException, from
	 * isEqualName or from the constructor.
	 */
	public void addHeader(String name, String value) {
		ResponseHeader header = getHeader(name);
		if (header == null) {
			header = new ResponseHeader(name);
			this.header.add(header);
		}
		header.addValue(value);
	}

	protected Iterator<ResponseHeader> getAllHeaders() {
		return header.iterator();
	}

	/**
	 * A linear scan that returns the first header whose name matches.
	 */
	protected ResponseHeader getHeader(String name) {
		for (ResponseHeader header : this.header) {
			if (header.isEqualName(name)) {
				return header;
			}
		}
		return null;
	}

	public void setMetaTag(String name, String content) {
		MetaTag meta = new MetaTag(name, content);
		// The key is the trimmed name lowercased. Names and properties share one map, so a
		// property equal to a name overwrites it.
		metaTag.put(meta.getName().toLowerCase(), meta);
	}

	public void setPropertyMetaTag(String property, String content) {
		MetaTag meta = new MetaTag();
		meta.setProperty(property);
		meta.setContent(content);
		// A tag built this way has a null name and is keyed only by its property.
		metaTag.put(meta.getProperty().toLowerCase(), meta);
	}

	public boolean hasMeta(String name) {
		if (name == null)
			return false;
		// Trimming and lowercasing here mirror how keys are stored, so lookups ignore case and
		// surrounding spaces.
		name = name.trim().toLowerCase();
		return metaTag.get(name) != null;
	}

	public MetaTag getMeta(String name) {
		if (name == null)
			return null;
		name = name.trim().toLowerCase();
		return metaTag.get(name);
	}

	public Iterator<MetaTag> getAllMetas() {
		// HashMap iteration order is unspecified, so meta tags do not come back in insertion
		// order.
		return metaTag.values().iterator();
	}

	/**
	 * A meta tag is identified by either a name or a property, and carries content. Each setter
	 * and the two-argument constructor reject null with NullPointerException.
	 */
	protected static class MetaTag {

		private String name;
		private String property;
		private String content;

		public MetaTag() {
		}

		public MetaTag(String name, String content) {
			if (name == null || content == null) {
				throw new NullPointerException();
			}
			this.name = name.trim();
			this.content = content;
		}

		protected void setName(String name) {
			if (name == null) {
				throw new NullPointerException();
			}
			this.name = name.trim();
		}

		protected void setProperty(String property) {
			if (property == null) {
				throw new NullPointerException();
			}
			this.property = property.trim();
		}

		protected void setContent(String content) {
			if (content == null) {
				throw new NullPointerException();
			}
			this.content = content;
		}

		public String getName() {
			return name;
		}

		public String getProperty() {
			return property;
		}

		public String getContent() {
			return content;
		}
	}

	protected static class ResponseHeader {
		private String name = null;

		/**
		 * The list keeps values in the order they were added, including duplicates.
		 */
		private List<String> values = null;

		public ResponseHeader(String name) {
			if (name == null) {
				throw new NullPointerException();
			}
			this.name = name.trim();
			this.values = new ArrayList<String>();
		}

		public String getName() {
			return name;
		}

		public boolean isEqualName(String name) {
			if (name == null) {
				throw new NullPointerException();
			}
			name = name.trim();
			// Both sides are trimmed and compared case-insensitively.
			return this.name.equalsIgnoreCase(name);
		}

		public void addValue(String value) {
			this.values.add(value);
		}

		public Iterator<String> getValues() {
			return this.values.iterator();
		}
	}
}
