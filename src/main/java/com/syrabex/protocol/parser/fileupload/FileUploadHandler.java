/*
 * Reads a multipart servlet request and pushes its fields into a builder.
 */
package com.syrabex.protocol.parser.fileupload;

import javax.servlet.http.HttpServletRequest;

public interface FileUploadHandler {
	public void parse(HttpServletRequest request, MultipartDataRequestBuilder dataRequestBuilder);
}
