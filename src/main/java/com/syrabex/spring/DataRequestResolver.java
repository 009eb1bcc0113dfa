/*
 * Resolves handler parameters assignable to DataRequest. It looks first in the model, then in the
 * request attribute, and otherwise parses the request. When the value is taken from the attribute
 * or freshly parsed, it is added to the model and a JSONDataView becomes the view.
 * AbstractDataView.render later reads the DataRequest from the model and sends its response as
 * JSON.
 */
package com.syrabex.spring;

import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.parser.RequestFilter;
import com.syrabex.protocol.parser.RequestParser;
import com.syrabex.protocol.parser.RequestParserFactory;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class DataRequestResolver implements HandlerMethodArgumentResolver {
	/**
	 * Passed unchanged to the parser factory; it stays null unless setRequestFilter is called.
	 */
	private RequestFilter requestFilter = null;
	
	public void setRequestFilter(RequestFilter filter) {
		this.requestFilter = filter;
	}

	/** 
	 * Try resolving data request by checking from model.
	 * If not found check from request attribute.
	 * If not found then resolve by parsing the request.
	 * A data request not taken from the model is added to it
	 * and a JSONDataView is set as the view.
	 */
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer container, NativeWebRequest webRequest, WebDataBinderFactory factory) throws Exception {
		HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
		DataRequest dataRequest = null;
		ModelMap modelMap = container.getModel();
		// Finding the value in the model means an earlier resolution already set the view, so
		// nothing is changed.
		if (modelMap != null) {
			dataRequest = (DataRequest) modelMap.get(DataRequest.DATAREQUEST_ATTRNM);
		}
		if (dataRequest == null) {
			dataRequest = (DataRequest) request.getAttribute(DataRequest.DATAREQUEST_ATTRNM);
			if (dataRequest != null) {
				container.setView(new JSONDataView());
				container.addAttribute(DataRequest.DATAREQUEST_ATTRNM, dataRequest);
			}
		}
		
		if (dataRequest == null) {
			RequestParserFactory parserFactory = RequestParserFactory.getInstance();
			RequestParser parser = parserFactory.getRequestParser(request, requestFilter);
			dataRequest = parser.parse(request);
			container.setView(new JSONDataView());
			container.addAttribute(DataRequest.DATAREQUEST_ATTRNM, dataRequest);
			// The request attribute is filled too, so a later filter or resolver in this request
			// reuses this parse.
			request.setAttribute(DataRequest.DATAREQUEST_ATTRNM, dataRequest);
		}
		
		return dataRequest;
	}

	public boolean supportsParameter(MethodParameter parameter) {
		// isAssignableFrom also accepts parameters declared as a supertype of DataRequest, unlike
		// the exact match in DataRequestArgumentResolver.
		if (DataRequest.class.isAssignableFrom(parameter.getParameterType())) {
			return true;
		}
		return false;
	}
}
