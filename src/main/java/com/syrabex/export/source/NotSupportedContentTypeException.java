/*
 * Unchecked exception that carries a message, a cause or both, so callers need not declare or
 * catch it.
 */
package com.syrabex.export.source;

public class NotSupportedContentTypeException extends RuntimeException{
	
	private static final long serialVersionUID = -1457775762581888217L;

	public NotSupportedContentTypeException(String message) {
		super(message);
	}

	public NotSupportedContentTypeException(Throwable cause) {
		super(cause);
	}

	public NotSupportedContentTypeException(String message, Throwable cause) {
		super(message, cause);
	}

}
