/*
 * Parses a DataRequest out of an HTTP request before the rest of the filter chain runs, and stores
 * it in a request attribute so later code reuses it. After the chain returns, it writes the data
 * response for that request. An optional RequestFilter class, named by an init parameter, is
 * loaded once in init and passed to the parser factory on every request. Compression is turned on
 * only when the configuration allows it and the client sends Accept-Encoding. When no DataRequest
 * is found or parsed, the filter only passes the request on.
 */
package com.syrabex.servlet;

import com.syrabex.XBConfig;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataResponse;
import com.syrabex.protocol.parser.RequestFilter;
import com.syrabex.protocol.parser.RequestParser;
import com.syrabex.protocol.parser.RequestParserFactory;
import com.syrabex.util.Util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Filter that handles parsing and storing DataRequest
 * and sending response when done with page render.
 * 
 */
public class ProtocolFilter implements Filter {
	public static final String REQUEST_FILTER_PARAM = "requestFilter";

	private FilterConfig config;
	private RequestFilter requestFilter = null;

	/** Initialize the Filter */
	public void init(FilterConfig config) throws ServletException {
		this.config = config;
		String requestFilterName = config.getInitParameter(REQUEST_FILTER_PARAM);
		// A missing or empty parameter leaves requestFilter null, and null is what the parser
		// factory then receives.
		if (requestFilterName != null && !"".equals(requestFilterName)) {
			Thread currentThread = Thread.currentThread();
			ClassLoader classLoader = currentThread.getContextClassLoader();

			try {
				// The context class loader is used so that classes packaged with the web
				// application can be found. A class that does not implement RequestFilter fails on
				// the assignment below, and that failure is wrapped in a ServletException, as is a
				// missing class or constructor.
				Class<? extends RequestFilter> filter = (Class<? extends RequestFilter>) classLoader.loadClass(requestFilterName);
				requestFilter = filter.newInstance();
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		// A DataRequest already stored by earlier code is reused, so the request is not parsed a
		// second time.
		DataRequest dataRequest = (DataRequest) request.getAttribute(DataRequest.DATAREQUEST_ATTRNM);
		if (dataRequest == null) {
			RequestParserFactory factory = RequestParserFactory.getInstance();
			RequestParser parser = factory.getRequestParser(request, requestFilter);
			// A null parser means the request is not handled as a data request, but the chain
			// still runs.
			if (parser != null) {
				dataRequest = parser.parse(request);
				if (dataRequest != null) {
					request.setAttribute(DataRequest.DATAREQUEST_ATTRNM, dataRequest);
				}
			}
		}

		// The response is written only after the chain returns, so anything set while the request
		// was processed is included.
		chain.doFilter(req, res);

		if (dataRequest == null) {
			return;
		}

		DataResponse dataResponse = DataResponse.getInstance(response);

		XBConfig config = XBConfig.getInstance();
		boolean dataCompression = config.isDataCompression();
		if (dataCompression) {
			// All Accept-Encoding header values are joined with commas into one string.
			String acceptEncoding = Util.getAllHeaderString(request, "Accept-Encoding", ",");
			if (acceptEncoding != null) {
				dataResponse.enableCompression(acceptEncoding);
			}
		}

		dataResponse.send(dataRequest);

		// flush is called before finish, so buffered output is written before the response is
		// completed.
		dataResponse.flush();
		dataResponse.finish();
	}

	/** Destroy the Filter */
	public void destroy() {
		config = null;
		requestFilter = null;
	}
}
