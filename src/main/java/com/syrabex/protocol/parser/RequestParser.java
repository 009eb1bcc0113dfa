/*
 * Defines how a parser turns a servlet request, a raw stream or a string into a DataRequest, with
 * isSupport and getContentType letting a factory pick an implementation.
 */
package com.syrabex.protocol.parser;

import com.syrabex.protocol.data.DataRequest;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public interface RequestParser {

	public final static String DATETYPE_PARAM = "tp";

	public final static String ROWSTATE_PARAM = "sts";

	public boolean isSupport(HttpServletRequest request, String contentType);

	public DataRequest parse(InputStream in);

	public DataRequest parse(HttpServletRequest request);

	public DataRequest parse(String data);

	public String getContentType();
}
