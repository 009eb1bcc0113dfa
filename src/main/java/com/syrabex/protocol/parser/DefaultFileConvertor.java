/*
 * Writes an uploaded FileItem into the configured temp directory and returns the written File. The
 * client name is first cut to its last path segment by both '/' and '\', and then a free target
 * name is picked.
 */
package com.syrabex.protocol.parser;

import com.syrabex.FileUploadConfig;

import java.io.File;

import org.apache.commons.fileupload.FileItem;

public class DefaultFileConvertor implements FileConvertor<File> {
	/**
	 * FileItem을 File Object로 변환
	 */
	@Override
	public File convert(FileUploadConfig fileupload, FileItem fileItem) throws Exception {
		String clientFileName = fileItem.getName();
		String tempDir = fileupload.getTempDir();
		// 파일 이름 획득
		String fileName = clientFileName;
		// UNIX 경우 path 분리 문자열로 split
		int lastIdx = fileName.lastIndexOf("/");
		if (lastIdx > -1) {
			fileName = fileName.substring(lastIdx + 1);
		}
		// Window 경우 path 분리 문자열로 split
		lastIdx = fileName.lastIndexOf("\\");
		if (lastIdx > -1) {
			fileName = fileName.substring(lastIdx + 1);
		}
		// Candidates are tried in order: name.tmp, then name_1.tmp through name_99.tmp. If all of
		// them exist, newFile ends null and a millisecond-timestamp suffix is used. Example: a.txt
		// with a.txt.tmp present becomes a.txt_1.tmp.
		File newFile = new File(tempDir, fileName + ".tmp");
		if (newFile.exists()) {
			newFile = null;
			for (int i = 1; i < 100; i++) {
				newFile = new File(tempDir, fileName + "_" + i + ".tmp");
				if (!newFile.exists())
					break;
				newFile = null;
			}
		}
		if (newFile == null)
			newFile = new File(tempDir, fileName + "_" + System.currentTimeMillis() + ".tmp");
		fileItem.write(newFile);
		return newFile;
	}

}
