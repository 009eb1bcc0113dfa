/*
 * Parses a multipart servlet request with Commons FileUpload, taking the threshold, temp directory
 * and size limits from the shared XBConfig upload settings. Each resulting item goes to the
 * builder in the order parseRequest returns them: form fields as UTF-8 strings through
 * addParameter, files as the FileItem itself through addFileParameter.
 */
package com.syrabex.protocol.parser.fileupload;

import com.syrabex.FileUploadConfig;
import com.syrabex.XBConfig;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class CommonsFileUploadHandler implements FileUploadHandler {

	public void parse(HttpServletRequest request, MultipartDataRequestBuilder dataRequestBuilder) {

		XBConfig config = XBConfig.getInstance();
		FileUploadConfig fileupload = config.getFileUploadConfig();

		DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
		// Items larger than the threshold are written to the temp directory rather than kept in
		// memory.
		diskFileItemFactory.setSizeThreshold(fileupload.getThresholdSize());
		diskFileItemFactory.setRepository(new File(fileupload.getTempDir()));

		ServletFileUpload upload = new ServletFileUpload(diskFileItemFactory);
		// Limits the whole request body, while the next line caps each single file.
		upload.setSizeMax(fileupload.getMaxBodySize());
		upload.setFileSizeMax(fileupload.getMaxFileSize());

		try {
			List<FileItem> fileItemList = upload.parseRequest(request);
			processFileItemList(fileItemList, fileupload, dataRequestBuilder);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			throw new RuntimeException(e);
		}

	}

	private void processFileItemList(List<FileItem> fileItemList, FileUploadConfig fileupload,
			MultipartDataRequestBuilder dataRequestBuilder) throws Exception {
		Iterator<FileItem> fileItemIter = fileItemList.iterator();
		while (fileItemIter.hasNext()) {
			FileItem fileItem = fileItemIter.next();
			String name = fileItem.getFieldName();
			if (fileItem.isFormField()) {
				String value = fileItem.getString("utf-8");
				dataRequestBuilder.addParameter(name, value);
			} else {
				dataRequestBuilder.addFileParameter(name, fileItem);
			}
		}

	}
}
