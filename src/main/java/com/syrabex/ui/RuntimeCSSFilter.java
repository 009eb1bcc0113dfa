/*
 * Pluggable hook that picks, in order, which deploy-path CSS srcs the generated page links.
 */
package com.syrabex.ui;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface RuntimeCSSFilter {
  List<String> filterRuntimeCSS(ServletContext servletContext, HttpServletRequest request, List<String> cssSrcs);
}
