/*
 * Collects text fields and file items, as CommonsFileUploadHandler passes them, into a
 * DataRequest; build takes the request plus the handler that parses it.
 */
package com.syrabex.protocol.parser.fileupload;

import com.syrabex.protocol.data.DataRequest;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

public interface MultipartDataRequestBuilder {

	public DataRequest build(HttpServletRequest request, FileUploadHandler fileUploadHandler);

	public void addParameter(String name, String value);

	public void addFileParameter(String name, FileItem fileItem) throws Exception;
}
