/*
 * Turns an uploaded FileItem into a Spring MultipartFile by wrapping it in CommonsMultipartFile;
 * the upload configuration argument is not used.
 */
package com.syrabex.spring;

import com.syrabex.FileUploadConfig;
import com.syrabex.protocol.parser.FileConvertor;

import org.apache.commons.fileupload.FileItem;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class SpringFileConvertor implements FileConvertor<MultipartFile> {

	@Override
	public MultipartFile convert(FileUploadConfig fileupload, FileItem fileItem) throws Exception {
		return new CommonsMultipartFile(fileItem);
	}

}
