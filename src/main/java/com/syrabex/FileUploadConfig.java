/*
 * Holds the upload limits and paths read from the fileupload section of exbuilder.json. XBConfig
 * creates it and calls the package-private setters, while other code only reads it through the
 * getters. The constructor picks a default temp directory from system properties before any setter
 * runs, so a blank or absent configured path keeps that default. -1 is the value the numeric
 * fields keep when nothing sets them.
 */
package com.syrabex;

import com.syrabex.protocol.ProtocolException;

import java.io.File;

public class FileUploadConfig {

	private String fileUploadHandler;

	private long maxbodysize = -1;
	private long maxfilesize = -1;

	private String tempDir = null;
	private int thresholdsize = -1;

	private String fileConvertor = null;

	FileUploadConfig() {
		init();
	}

	public String getFileUploadHandler() {
		return fileUploadHandler;
	}

	public long getMaxBodySize() {
		return maxbodysize;
	}

	public long getMaxFileSize() {
		return maxfilesize;
	}

	public String getTempDir() {
		return tempDir;
	}

	public int getThresholdSize() {
		return thresholdsize;
	}
	
	public String getFileConvertor() {
		return fileConvertor;
	}

	/**
	 * Trims surrounding whitespace but keeps null as null; a blank value becomes an empty string,
	 * not null.
	 */
	void setFileUploadHandler(String fileUploadHandler) {
		if (fileUploadHandler != null) {
			fileUploadHandler = fileUploadHandler.trim();
		}
		this.fileUploadHandler = fileUploadHandler;
	}

	void setMaxBodySize(long maxbodysize) {
		this.maxbodysize = maxbodysize;
	}

	void setMaxFileSize(long maxfilesize) {
		this.maxfilesize = maxfilesize;
	}

	/**
	 * Null or blank input keeps the directory chosen in init. A path naming an existing
	 * non-directory, or a missing one that cannot be created, throws ProtocolException.
	 */
	void setTempDir(String tempDir) {

		if (tempDir == null) {
			return;
		}

		tempDir = tempDir.trim();
		if ("".equals(tempDir)) {
			return;
		}

		if (isValidTempDirPath(tempDir)) {
			this.tempDir = tempDir;
		} else {
			throw new ProtocolException(tempDir + " is invalid directory.");
		}
	}
	
	/**
	 * Null keeps the previous value; otherwise the trimmed text is stored.
	 */
	void setFileConvertor(String fileConvertor) {
		
		if (fileConvertor == null) {
			return;
		}
		
		fileConvertor = fileConvertor.trim();
		if (fileConvertor.equals(this.fileConvertor)) {
			return;
		}
		
		this.fileConvertor = fileConvertor;
	}

	void setThresholdSize(int thresholdsize) {
		this.thresholdsize = thresholdsize;
	}

	/**
	 * Tries java.io.tmpdir, then user.home, and takes the first that passes the check; if neither
	 * passes, tempDir stays null.
	 */
	private void init() {

		String[] tempDirCandidates = { "java.io.tmpdir", "user.home" };

		for (int i = 0; i < tempDirCandidates.length; i++) {

			String tempDir = System.getProperty(tempDirCandidates[i]);
			if (isValidTempDirPath(tempDir)) {
				this.tempDir = tempDir;
				break;
			}
		}
	}

	/**
	 * Validation has a side effect: a missing path is created with mkdirs, and the result is
	 * whether that creation succeeded. An existing plain file is rejected, and null is rejected.
	 */
	private boolean isValidTempDirPath(String tempDir) {

		if (tempDir != null) {
			File tempDirFile = new File(tempDir);
			if (tempDirFile.exists() && tempDirFile.isDirectory()) {
				return true;
			} else if (tempDirFile.exists()) {
				return false;
			} else {
				return tempDirFile.mkdirs();
			}

		}

		return false;

	}
}
