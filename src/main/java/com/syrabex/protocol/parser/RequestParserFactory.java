/*
 * Holds one eagerly created shared instance that owns a fixed, ordered list of parsers and picks
 * one for a request or for a content-type string. Request lookup asks each parser's isSupport in
 * list order and falls back to the URL-encoded parser. String lookup compares getContentType
 * case-insensitively and returns null when nothing matches. Either path wraps the chosen parser in
 * FilterableRequestParser when a filter is given.
 */
package com.syrabex.protocol.parser;

import com.syrabex.util.Util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RequestParserFactory {

	private static RequestParserFactory factory = new RequestParserFactory();

	public static RequestParserFactory getInstance() {
		return factory;
	}

	private List<RequestParser> parserList;

	private RequestParser defaultParser;

	private RequestParserFactory() {
		init();
	}

	public RequestParser getRequestParser(HttpServletRequest request) {
		return getRequestParser(request, null);
	}

	public RequestParser getRequestParser(HttpServletRequest request, RequestFilter requestFilter) {
		RequestParser requestParser = null;
		String contentType = Util.getContentType(request);
		// A null content type skips the scan and goes straight to the default parser.
		if (contentType != null) {
			for (RequestParser parser : parserList) {
				if (parser.isSupport(request, contentType)) {
					requestParser = parser;
					break;
				}
			}
		}
		if (requestParser == null) {
			requestParser = defaultParser;
		}
		if (requestFilter == null)
			return requestParser;
		return new FilterableRequestParser(requestParser, requestFilter);
	}

	public RequestParser getRequestParser(String contentType) {
		return this.getRequestParser(contentType, null);
	}

	public RequestParser getRequestParser(String contentType, RequestFilter requestFilter) {
		if (contentType == null) {
			throw new NullPointerException();
		}
		RequestParser requestParser = null;
		for (RequestParser parser : parserList) {
			if (parser.getContentType().equalsIgnoreCase(contentType)) {
				requestParser = parser;
				break;
			}
		}
		// Unlike the request path, no default applies here, so callers must handle null.
		if (requestParser == null) {
			return null;
		}
		if (requestFilter == null)
			return requestParser;
		return new FilterableRequestParser(requestParser, requestFilter);
	}

	private void init() {
		defaultParser = new UrlEncodedRequestParser();
		List<RequestParser> parserList = new ArrayList<RequestParser>();
		// Order matters here, because the first parser whose isSupport accepts the request wins.
		parserList.add(defaultParser);
		parserList.add(new JSONRequestParser());
		parserList.add(new MultiPartFormDataRequestParser());
		this.parserList = parserList;
	}

}
