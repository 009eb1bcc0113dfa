/*
 * Wraps a caller-supplied stream and hands back that same instance on every request, opening
 * nothing itself.
 */
package com.syrabex.export.target;

import java.io.IOException;
import java.io.OutputStream;

public class StreamOutputTarget implements OutputTarget {

	private OutputStream out;

	public StreamOutputTarget(OutputStream out) {
		this.out = out;
	}

	public OutputStream getOutputStream() throws IOException {
		return out;
	}

}
