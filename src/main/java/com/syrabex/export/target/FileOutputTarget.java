/*
 * Sends output to a file, opening it on first request and returning that same stream on every
 * later call.
 */
package com.syrabex.export.target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileOutputTarget implements OutputTarget {

	private FileOutputStream fileOutputStream;
	private File target;

	public FileOutputTarget(String target) {
		this.target = new File(target);
	}

	public FileOutputTarget(File target) {
		this.target = target;
	}

	public OutputStream getOutputStream() throws IOException {
		if (fileOutputStream == null) {
			// Passing false truncates any existing file contents instead of appending.
			fileOutputStream = new FileOutputStream(target, false);
		}
		return fileOutputStream;
	}

}
