/*
 * Adapts a Spring MultipartFile and its optional part headers to the commons-fileupload FileItem
 * interface, so code written against FileItem can read uploads that Spring has already parsed.
 * Read calls such as content, size, name and streams are delegated to the wrapped file. The
 * setters and getOutputStream throw UnsupportedOperationException, which keeps the item read-only.
 * Headers are exposed through a nested adapter over HttpHeaders.
 */
package com.syrabex.spring.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;
import org.springframework.http.HttpHeaders;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class MultipartFileItem implements FileItem {
	private MultipartFile multipartFile;
	private HttpHeaders headers;

	public MultipartFileItem(MultipartFile multipartFile, HttpHeaders headers) {
		this.multipartFile = multipartFile;
		this.headers = headers;
	}

	@Override
	public FileItemHeaders getHeaders() {
		// Without part headers this returns null, not an empty adapter. Otherwise each call builds
		// a new adapter over the same HttpHeaders instance.
		if (this.headers == null) {
			return null;
		}
		return new SpringFileItemHeaders(headers);
	}

	@Override
	public void setHeaders(FileItemHeaders headers) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete() {
		// Deletion works only when the Spring file is backed by a commons FileItem, whose storage
		// is then deleted. Any other MultipartFile implementation throws.
		if (this.multipartFile instanceof CommonsMultipartFile) {
			CommonsMultipartFile cmf = (CommonsMultipartFile) multipartFile;
			cmf.getFileItem().delete();
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public byte[] get() {
		try {
			return multipartFile.getBytes();
		} catch (IOException e) {
			// FileItem.get declares no checked exception, so the IOException from getBytes is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getContentType() {
		return multipartFile.getContentType();
	}

	@Override
	public String getFieldName() {
		return multipartFile.getName();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return multipartFile.getInputStream();
	}

	@Override
	public String getName() {
		return multipartFile.getOriginalFilename();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getSize() {
		return multipartFile.getSize();
	}

	@Override
	public String getString() {
		try {
			// The default charset is UTF-8, which every Java platform must support, so this catch
			// is not expected to fire.
			return getString("utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getString(String charset) throws UnsupportedEncodingException {
		// The whole content is read into memory on every call.
		byte[] datas = get();
		return new String(datas, charset);
	}

	@Override
	public boolean isFormField() {
		// Every item built here counts as a file part. Plain form values reach the builder through
		// addParameter instead.
		return false;
	}

	@Override
	public boolean isInMemory() {
		// This reports false whatever storage Spring chose for the upload.
		return false;
	}

	@Override
	public void setFieldName(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFormField(boolean state) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(File file) throws Exception {
		// The call delegates to transferTo, and its exceptions propagate as write declares
		// Exception.
		multipartFile.transferTo(file);
	}

	private static class SpringFileItemHeaders implements FileItemHeaders {
		private HttpHeaders headers;

		SpringFileItemHeaders(HttpHeaders headers) {
			this.headers = headers;
		}

		@Override
		public String getHeader(String name) {
			// Returns only the first value, or null when the header is absent.
			return headers.getFirst(name);
		}

		@Override
		public Iterator<String> getHeaderNames() {
			return headers.keySet().iterator();
		}

		@Override
		public Iterator<String> getHeaders(String name) {
			List<String> values = headers.get(name);
			if (values == null) {
				// An unknown name yields an empty iterator rather than null.
				return Collections.<String>emptyList().iterator();
			}
			return values.iterator();
		}
	}
}
