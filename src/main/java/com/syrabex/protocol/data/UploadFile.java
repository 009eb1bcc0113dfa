/*
 * Pairs an upload's file name with its payload, which may be a File or another object; getFile
 * returns non-null only when the payload is a File.
 */
package com.syrabex.protocol.data;

import java.io.File;

public class UploadFile {

	private String fileName;

	private File file;

	private Object fileObj;

	public UploadFile(String fileName, File file) {
		this.fileName = fileName;
		this.file = file;
		this.fileObj = file;
	}

	/**
	 * A payload that is not a File leaves file null, so it can be reached only through getFileObj.
	 */
	public UploadFile(String fileName, Object fileObj) {
		this.fileName = fileName;
		if (fileObj != null && fileObj instanceof File) {
			this.file = (File) fileObj;
		}
		this.fileObj = fileObj;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public Object getFileObj() {
		return fileObj;
	}

}
