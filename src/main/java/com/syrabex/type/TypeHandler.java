/*
 * Turns values into strings for output. Dates are formatted with the configured pattern and any
 * other object uses toString; null stays null.
 */
package com.syrabex.type;

import com.syrabex.TypeHandlerConfig;
import com.syrabex.XBConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TypeHandler {

	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance, seeded with the
	 * default pattern.
	 */
	private static final ThreadLocal<SimpleDateFormat> simpledateformat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(TypeHandlerConfig.DEFAULT_DATEFORMAT);
		}
	};

	private TypeHandler() {
	}

	private static SimpleDateFormat getDateFormatter() {
		XBConfig xbConfig = XBConfig.getInstance();
		TypeHandlerConfig typeHandlerConfig = xbConfig.getTypeHandlerConfig();
		String dateformat = typeHandlerConfig.getDateformat();
		SimpleDateFormat simpleDateFormat = simpledateformat.get();
		// The pattern is read from configuration on every call. When it differs from the thread's
		// cached formatter, the formatter is replaced, so a config change takes effect on that
		// thread's next call.
		if (!dateformat.equals(simpleDateFormat.toPattern())) {
			simpleDateFormat = new SimpleDateFormat(dateformat);
			simpledateformat.set(simpleDateFormat);
		}
		return simpleDateFormat;
	}

	public static String toString(Object value) {
		if (value == null) {
			return null;
		}
		// Subclasses of Date also take this branch.
		if (Date.class.isAssignableFrom(value.getClass())) {
			SimpleDateFormat formatter = getDateFormatter();
			return formatter.format((Date) value);
		}
		return value.toString();
	}
}
