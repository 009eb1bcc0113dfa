package com.syrabex.ui;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Picks the app library srcs to write and their order; srcs may be taken from either list or be
 * new ones.
 */
public interface RuntimeLibFilter {
  /**
   * 라이브러리 요소를 필터링한다.
   * 
   * @param servletContext ServletContext
   * @param request client request
   * @param runtimeLibs Cleopatra 어플리케이션을 실행하는데 필요한 runtimelib 요소들의 모음
   * @param categorizedLib 분류된 runtimelib 요소 모음
   * @return 실제 페이지로드시에 적용될 runtimelib 요소 모음, null 이면 runtimeLibs 전체가 적용된다.
   */
  List<String> filterRuntimeLib(ServletContext servletContext, HttpServletRequest request, List<String> runtimeLibs, List<String> categorizedLib);
}
