package com.syrabex.spring;

import com.syrabex.ui.PageConfig;
import com.syrabex.ui.PageGenerator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * A Spring View component that renders initParam model and PageConfig model.
 * 
 */
public class UIView implements View {
	private String requestURI = null;
	private Map<String, ?> initParam;
	/**
	 * Starts with a default PageConfig, so render always has one unless it is set to null.
	 */
	private PageConfig pageConfig = new PageConfig();

	public UIView() {}
	
	public UIView(Map<String, ?> initParam) {
		// this() does nothing beyond the field initializers, which already run for every
		// constructor.
		this();
		this.initParam = initParam;
	}
	
	public UIView(String requestURI) {
		this();
		this.requestURI = requestURI;
	}
	
	public UIView(String requestURI, Map<String, ?> initParam) {
		this();
		this.requestURI = requestURI;
		this.initParam = initParam;
	}

	/** Set the page configuration used when printing the page */
	public void setPageConfig(PageConfig pageConfig) {
		this.pageConfig = pageConfig;
	}

	/** Get the page configuration used when printing the page */
	public PageConfig getPageConfig() {
		return pageConfig;
	}

	@Override
	public String getContentType() {
		return "text/html";
	}

	/** Prints the page for the configured request URI, or for the current request if none is set */
	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PageGenerator instance = PageGenerator.getInstance();
		// Without a request URI, the page is chosen from the current request. The model passed to
		// render is never used.
		if (requestURI == null) {
			instance.print(request, response, initParam, pageConfig);
		} else {
			instance.print(request, response, requestURI, initParam, pageConfig);
		}
	}
}
