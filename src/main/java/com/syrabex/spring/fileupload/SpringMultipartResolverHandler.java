/*
 * Copies a parsed Spring multipart request into a MultipartDataRequestBuilder. Files come first:
 * each uploaded file becomes a file parameter wrapped as a MultipartFileItem. Every ordinary
 * parameter value follows. The request must already be a MultipartHttpServletRequest, or the cast
 * throws ClassCastException before the logging try block.
 */
package com.syrabex.spring.fileupload;

import com.syrabex.protocol.parser.fileupload.FileUploadHandler;
import com.syrabex.protocol.parser.fileupload.MultipartDataRequestBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

public class SpringMultipartResolverHandler implements FileUploadHandler {

	@Override
	public void parse(HttpServletRequest request, MultipartDataRequestBuilder dataRequestBuilder) {
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		try {
			MultiValueMap<String, MultipartFile> files = multipartRequest.getMultiFileMap();
			Set<Map.Entry<String, List<MultipartFile>>> fileEntrySet = files.entrySet();
			for (Map.Entry<String, List<MultipartFile>> fileEntry : fileEntrySet) {
				String parameterName = fileEntry.getKey();
				List<MultipartFile> multipartFiles = fileEntry.getValue();
				// Headers are fetched once per parameter name and shared by every file under that
				// name. They may be null, in which case the items report null headers.
				HttpHeaders httpHeaders = multipartRequest.getMultipartHeaders(parameterName);
				for (MultipartFile multipartFile : multipartFiles) {
					dataRequestBuilder.addFileParameter(parameterName, new MultipartFileItem(multipartFile, httpHeaders));
				}
			}
			Map<String, String[]> parameters = multipartRequest.getParameterMap();
			Set<Map.Entry<String, String[]>> parameterEntrySet = parameters.entrySet();
			for (Map.Entry<String, String[]> parameterEntry : parameterEntrySet) {
				String parameterName = parameterEntry.getKey();
				String[] parameterValues = parameterEntry.getValue();
				// Multi-valued parameters are added one value at a time in array order, so a=1&a=2
				// produces two addParameter calls for "a".
				for (String parameterValue : parameterValues) {
					dataRequestBuilder.addParameter(parameterName, parameterValue);
				}
			}
		} catch (RuntimeException e) {
			System.err.println(e.getMessage());
			throw e;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			throw new RuntimeException(e);
		}
	}
}
