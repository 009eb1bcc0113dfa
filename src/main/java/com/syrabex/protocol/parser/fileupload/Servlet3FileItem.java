/*
 * Adapts a Servlet 3 Part to the Commons FileUpload FileItem interface, so uploaded parts can
 * reach code written for FileItem. Reads, writes and deletes go straight to the wrapped Part, the
 * file name comes from the constructor, and the item always reports itself as an on-disk file
 * rather than a form field. Mutators and getOutputStream throw UnsupportedOperationException, so
 * the item is read-only.
 */
package com.syrabex.protocol.parser.fileupload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.Part;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;

public class Servlet3FileItem implements FileItem {

	private String fileName;

	private Part part;

	/**
	 * fileName is returned by getName as given and is not read from the part's headers.
	 */
	public Servlet3FileItem(String fileName, Part part) {
		this.fileName = fileName;
		this.part = part;
	}

	@Override
	public FileItemHeaders getHeaders() {
		return new StandardFileItemHeaders(part);
	}

	@Override
	public void setHeaders(FileItemHeaders headers) {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return part.getInputStream();
	}

	@Override
	public String getContentType() {
		return part.getContentType();
	}

	@Override
	public String getName() {
		return fileName;
	}

	@Override
	public boolean isInMemory() {
		return false;
	}

	@Override
	public long getSize() {
		return part.getSize();
	}

	@Override
	public byte[] get() {
		// Buffers the whole part in memory on each call, 4 KB at a time; nothing is cached, so
		// repeated calls reread the part's stream.
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = this.getInputStream();
			out = new ByteArrayOutputStream(4096);
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public String getString(String charsetName) throws UnsupportedEncodingException {
		// Decodes the full byte copy from get(), so a large upload is held both as bytes and as
		// text during conversion.
		byte[] datas = this.get();
		return new String(datas, charsetName);
	}

	@Override
	public String getString() {
		try {
			return this.getString("utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void write(File file) throws Exception {
		// Passes the file's path as given, and the Servlet API resolves a relative path against
		// the multipart config location.
		part.write(file.getPath());
	}

	@Override
	public void delete() {
		try {
			part.delete();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getFieldName() {
		return part.getName();
	}

	@Override
	public void setFieldName(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isFormField() {
		return false;
	}

	@Override
	public void setFormField(boolean state) {
		throw new UnsupportedOperationException();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Header lookups read the part on every call instead of copying the headers at construction.
	 */
	private static class StandardFileItemHeaders implements FileItemHeaders {
		private Part part;

		StandardFileItemHeaders(Part part) {
			this.part = part;
		}

		public String getHeader(String name) {
			return part.getHeader(name);
		}

		public Iterator<String> getHeaders(String name) {
			Collection<String> headerValues = part.getHeaders(name);
			return headerValues.iterator();
		}

		public Iterator<String> getHeaderNames() {
			Collection<String> headerNames = part.getHeaderNames();
			return headerNames.iterator();
		}
	}

}
