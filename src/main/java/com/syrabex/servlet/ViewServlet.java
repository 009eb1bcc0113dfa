/*
 * Hands every HTTP request, whatever its method, to the shared PageGenerator, which writes the UI
 * page into the response.
 */
package com.syrabex.servlet;

import com.syrabex.ui.PageGenerator;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ViewServlet prints the UI page for a HttpServletRequest into the
 * HttpServletResponse using the PageGenerator.
 * 
 */
public class ViewServlet extends HttpServlet {
	private static final long serialVersionUID = 3019927153539773286L;
	
	/** Initialize the Servlet */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The suffix is set on the singleton generator, so it affects every caller that uses that
		// instance.
		String urlsuffix = config.getInitParameter("urlsuffix");
		if (urlsuffix != null) {
			PageGenerator instance = PageGenerator.getInstance();
			instance.setURLSuffix(urlsuffix);
		}
	}

	/**
	 * service is overridden, so GET, POST and any other method all reach the same page printing.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PageGenerator instance = PageGenerator.getInstance();
		instance.print(request, response);
	}
}
