/*
 * Supplies a DataRequest to Spring handler parameters whose type is exactly DataRequest. It reuses
 * the one stored in the request attribute, or parses the request when none is stored, and then
 * stores the result back in the attribute.
 */
package com.syrabex.spring;

import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.parser.RequestFilter;
import com.syrabex.protocol.parser.RequestParser;
import com.syrabex.protocol.parser.RequestParserFactory;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.NativeWebRequest;

public class DataRequestArgumentResolver implements WebArgumentResolver {
	private RequestFilter requestFilter = null;

	public void setRequestFilter(RequestFilter filter) {
		this.requestFilter = filter;
	}
	
	@Override
	public Object resolveArgument(MethodParameter param, NativeWebRequest webRequest) throws Exception {
		Class<?> paramType = param.getParameterType();
		// The check is for exact type equality, so a subclass or supertype parameter returns
		// UNRESOLVED and is left to other resolvers.
		if (DataRequest.class != paramType) {
			return UNRESOLVED;
		}
		HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
		DataRequest dataRequest = (DataRequest) request.getAttribute(DataRequest.DATAREQUEST_ATTRNM);
		if (dataRequest == null) {
			RequestParserFactory parserFactory = RequestParserFactory.getInstance();
			RequestParser parser = parserFactory.getRequestParser(request, requestFilter);
			dataRequest = parser.parse(request);
		}
		// Storing the result lets a filter or another resolver in the same request reuse it
		// without parsing again.
		if (dataRequest != null) {
			request.setAttribute(DataRequest.DATAREQUEST_ATTRNM, dataRequest);
		}
		return dataRequest;
	}
}
