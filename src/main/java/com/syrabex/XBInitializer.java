/*
 * Servlet listener that builds XBConfig at web application startup. If the eXbuilderConfigLocation
 * init parameter names a resource the servlet context can open, that stream is parsed. Otherwise,
 * when the parameter is absent or the resource is missing (the missing case is logged), it falls
 * back to exbuilder.json on the class path.
 */
package com.syrabex;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class XBInitializer implements ServletContextListener {

	public final static String EXBUILDER_CONFIG_LOCATION_PARAM = "eXbuilderConfigLocation";

	public void contextInitialized(ServletContextEvent event) {

		ServletContext servletContext = event.getServletContext();

		String configLocation = servletContext
				.getInitParameter(EXBUILDER_CONFIG_LOCATION_PARAM);

		if (configLocation != null) {

			InputStream configIn = servletContext
					.getResourceAsStream(configLocation);

			if (configIn != null) {

				try {
					// An IOException while parsing is rethrown unchecked with the location
					// attached, failing startup.
					XBConfig.init(servletContext, configIn);
				} catch (IOException e) {

					throw new RuntimeException("eXbuilder config file not found : "
							+ configLocation, e);
				}
				
				return;
				
			} else {
				servletContext.log("eXbuilder config file not found : "
						+ configLocation);
			}
		}
		
		XBConfig.init(servletContext);
	}

	/**
	 * Nothing is torn down; the static XBConfig instance stays set.
	 */
	public void contextDestroyed(ServletContextEvent event) {
		
	}
}
