/*
 * Wraps another RequestParser and delegates the content type and support checks to it. After each
 * parse, it passes the resulting DataRequest through an optional RequestFilter that may rewrite it
 * in place.
 */
package com.syrabex.protocol.parser;

import com.syrabex.protocol.data.DataRequest;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * DataRequest를 수정하는 필터 (RequestFilter)
 *
 */
public class FilterableRequestParser implements RequestParser{
	private RequestParser requestParser;
	private RequestFilter requestFilter;
	
	public FilterableRequestParser(RequestParser requestParser, RequestFilter requestFilter) {
		this.requestParser = requestParser;
		this.requestFilter = requestFilter;
	}
	
	public String getContentType() {
		return requestParser.getContentType();
	}
	
	public boolean isSupport(HttpServletRequest request, String contentType) {
		return requestParser.isSupport(request, contentType);
	}
	
	/**
	 * DataRequest를 수정하는 필터 (RequestFilter)
	 */
	public DataRequest parse(InputStream in) {
		DataRequest dataRequest = requestParser.parse(in);
		// A null filter leaves the parsed request unchanged. Stream and string parses have no
		// servlet request, so the filter receives null for it.
		if(requestFilter != null){
			requestFilter.filter(dataRequest, null);
		}
		return dataRequest;		
	}
	/**
	 * DataRequest를 수정하는 필터 (RequestFilter)
	 */
	public DataRequest parse(HttpServletRequest request) {
		// Only this overload hands the real servlet request to the filter.
		DataRequest dataRequest = requestParser.parse(request);
		if(requestFilter != null){
			requestFilter.filter(dataRequest, request);
		}
		return dataRequest;
	}
	/**
	 * DataRequest를 수정하는 필터 (RequestFilter)
	 */
	public DataRequest parse(String data) {
		DataRequest dataRequest = requestParser.parse(data);
		if(requestFilter != null){
			requestFilter.filter(dataRequest, null);
		}
		return dataRequest;
	}

}
