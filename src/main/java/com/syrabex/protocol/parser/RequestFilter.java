package com.syrabex.protocol.parser;

import com.syrabex.protocol.data.DataRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * DataRequest를 수정하는 인터페이스
 *
 */
public interface RequestFilter {

	/**
	 * RequestParser에서 파싱되어 표현되는 DataRequest 객체를 재구성한다.
	 * @param dataRequest
	 * @param request
	 */
	public void filter(DataRequest dataRequest, HttpServletRequest request);
}
