/*
 * Creates data sources from an HTTP servlet request. build() parses the whole request through the
 * protocol parser and wraps its request object in a JSONDataSource, caching the parsed request as
 * a request attribute. buildStream() instead scans the top-level keys of a JSON request body. On
 * reaching "reqObj", it hands the reader, positioned at that value, to a streaming data source.
 */
package com.syrabex.export.source;

import com.syrabex.export.source.stream.JSONStreamDataSource;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.parser.RequestParser;
import com.syrabex.protocol.parser.RequestParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;

public class JSONDataSourceBuilder {
		
	public final static String REQOBJ_PARAMNAME = "_JSONOBJ_";
	
	public final static String REQ_URLENCODED = "application/x-www-form-urlencoded";
	public final static String REQ_JSON = "application/json";
	public final static String REQ_MULTIPART = "multipart/form-data";
	
	private JSONDataSourceBuilder(){
		
	}

	public static JSONDataSource build(HttpServletRequest request, String fileName) throws IOException {
				
		DataRequest dataRequest = (DataRequest)request.getAttribute(DataRequest.DATAREQUEST_ATTRNM);
		// A parsed request stored by an earlier call is reused, so the body is parsed only once
		// per request.
		if( dataRequest == null ) {
    		RequestParserFactory parserFactory = RequestParserFactory.getInstance();
    		RequestParser parser = parserFactory.getRequestParser(request);
    		dataRequest = parser.parse(request);
    		request.setAttribute(DataRequest.DATAREQUEST_ATTRNM, dataRequest);
		}
    	JSONObject jsonObject = dataRequest.getRequestObject();
		
		return new JSONDataSource(fileName, jsonObject);
	}

	public static DataSource buildStream(HttpServletRequest request, String fileName) throws IOException {

		InputStream in = request.getInputStream();
		JSONTokener tokener = new JSONTokener(new InputStreamReader(in, "utf-8"));

		if (tokener.nextClean() != '{') {
			throw tokener.syntaxError("A JSONObject text must begin with '{'");
		}

		for (;;) {

			char c = tokener.nextClean();
			switch (c) {
			case 0:
				throw tokener.syntaxError("A JSONObject text must end with '}'");
			case '}':
				// Reaching the end of the object without a "reqObj" key gives null, not an
				// exception.
				return null;
			default:
				tokener.back();

				String key = tokener.nextValue().toString();

				c = tokener.nextClean();
				if (c != ':') {
					throw tokener.syntaxError("Expected a ':' after a key : " + c);
				}

				if ("reqObj".equals(key)) {
					
					// The tokener has just consumed the colon, so the streaming source starts
					// reading at the start of the reqObj value.
					return new JSONStreamDataSource(fileName, in, tokener);
					
				}

				// skip the value; if the next is not ',' or '}' throw an exception
				System.out.println(key);
				// Other values are read and discarded to reach the next key.
				tokener.nextValue();

				c = tokener.nextClean();
				switch (c) {
				// Both ',' and ';' are accepted between entries, and a separator directly followed
				// by '}' ends the object.
				case ';':
				case ',':
					if (tokener.nextClean() == '}') {
						return null;
					}
					tokener.back();
					break;
				case '}':
					return null;

				default:
					throw tokener.syntaxError("Expected a ',' or '}' : " + c);
				}
			}

		}

	}
	
}
