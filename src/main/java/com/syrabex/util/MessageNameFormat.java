package com.syrabex.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills each {name} placeholder of a pattern with the value of that name, as it is; a name that
 * the map lacks, or maps to null, gives an empty string.
 */
public class MessageNameFormat {

	/**
	 * A name cannot contain braces, so in "{a{b}" only "{b}" is a placeholder; unmatched braces
	 * stay as they are.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("[{]([^{}]*)[}]");

	private final String pattern;

	public MessageNameFormat(String pattern) {
		this.pattern = pattern;
	}

	public String format(Map<String, Object> values) {
		Matcher matcher = PLACEHOLDER.matcher(pattern);
		// Matcher's appendReplacement and appendTail take a StringBuffer here.
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Object value = values.get(matcher.group(1));
			// quoteReplacement keeps "$" and "\" in values literal instead of reading them as
			// group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
