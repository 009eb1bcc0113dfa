/*
 * An unchecked exception that carries only a message.
 */
package com.syrabex.export.excel;

public class UnsupportedVersionException extends RuntimeException {

	private static final long serialVersionUID = 2990154410212498317L;

	public UnsupportedVersionException(String message) {
		super(message);
	}
}
