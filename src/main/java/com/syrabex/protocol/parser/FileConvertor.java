/*
 * Contract for turning an uploaded FileItem into a stored object of type T.
 */
package com.syrabex.protocol.parser;

import com.syrabex.FileUploadConfig;

import org.apache.commons.fileupload.FileItem;

public interface FileConvertor<T> {
	public T convert(FileUploadConfig fileupload, FileItem fileItem) throws Exception;
}
