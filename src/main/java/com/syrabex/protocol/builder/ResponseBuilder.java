package com.syrabex.protocol.builder;

import com.syrabex.protocol.data.DataResponse;

import java.io.IOException;

/**
 * Implementations are created per request through the factory by content type.
 */
public interface ResponseBuilder {
	
	/* 빌드할 Content-Type 문자열 반환 */
	public abstract String getContentType();
	
	/* 결과값을 쓰기 위한 DataResponse 객체 지정 */
	public abstract void setDataResponse(DataResponse response);
	
	/* 결과 값을 설정할때 사용함*/
	public abstract void build(Object data) throws IOException;
	
	/* 결과 값을 플러시 함 */
	public abstract void flush();
	
}
