package com.syrabex.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.syrabex.TypeHandlerConfig;

/**
 * Converts request, config and sheet values to Java types. A null value, and the JSON null, are
 * treated alike; numbers of any kind and numeric text are both accepted.
 */
public class DataConverter {

	/**
	 * Only static methods; no instances.
	 */
	private DataConverter() {
	}

	private static boolean isNull(Object value) {
		return value == null || JSONObject.NULL.equals(value);
	}

	public static String toString(Object value) {
		return isNull(value) ? null : value.toString();
	}

	/**
	 * True for Boolean true, a non-zero number, or the text "true" in any case.
	 */
	public static boolean toBoolean(Object value) {
		if (isNull(value)) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// NaN is not equal to 0, so it gives true; 0.5 gives true.
			return ((Number) value).doubleValue() != 0;
		}
		// Case-insensitive, and only "true" counts: the text "1" and "yes" give false, though the
		// number 1 gives true.
		return Boolean.parseBoolean(value.toString().trim());
	}

	public static boolean toBoolean(Object value, boolean defaultValue) {
		return isNull(value) ? defaultValue : toBoolean(value);
	}

	public static int toInt(Object value) {
		// intValue drops the fraction and keeps only the low 32 bits, so "2.9" gives 2 and larger
		// values wrap.
		return toBigDecimal(value).intValue();
	}

	public static int toInt(Object value, int defaultValue) {
		return isNull(value) ? defaultValue : toInt(value);
	}

	public static short toShort(Object value) {
		return toBigDecimal(value).shortValue();
	}

	public static long toLong(Object value) {
		return toBigDecimal(value).longValue();
	}

	public static double toDouble(Object value) {
		// Read directly, so NaN and Infinity pass here, which BigDecimal would reject.
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return toBigDecimal(value).doubleValue();
	}

	/**
	 * Throws NumberFormatException for text that is not a number, and NullPointerException for
	 * null.
	 */
	public static BigDecimal toBigDecimal(Object value) {
		if (isNull(value)) {
			throw new NullPointerException("value must be not null");
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			// Goes through toString so a Double 0.1 becomes 0.1, not the long binary value new
			// BigDecimal(double) gives.
			return new BigDecimal(value.toString());
		}
		// Trimmed, so " 12 " gives 12; empty text throws NumberFormatException.
		return new BigDecimal(value.toString().trim());
	}

	/**
	 * A number is taken as milliseconds; text is read with the leading part of the default type
	 * handler date format that matches its length, so "20240131" is read as yyyyMMdd.
	 */
	public static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = toString(value).trim();
		String pattern = TypeHandlerConfig.DEFAULT_DATEFORMAT;
		// Longer text keeps the whole pattern, and parse(String) ignores any characters left after
		// a match.
		if (text.length() < pattern.length()) {
			pattern = pattern.substring(0, text.length());
		}
		return toDate(text, pattern);
	}

	/**
	 * Throws IllegalArgumentException when the text does not match the pattern.
	 */
	public static Date toDate(Object value, String pattern) {
		if (value instanceof Date) {
			return (Date) value;
		}
		String text = toString(value);
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Non-lenient, so month 13 or February 30 throws instead of rolling over into the next
		// month or year.
		format.setLenient(false);
		try {
			return format.parse(text.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("'" + text + "' does not match " + pattern, e);
		}
	}

	public static Timestamp toTimestamp(Object value, String pattern) {
		// Only down to the milliseconds the parsed Date carries.
		return new Timestamp(toDate(value, pattern).getTime());
	}
}
