/*
 * An unchecked exception that carries only a message.
 */
package com.syrabex.protocol;

public class ProtocolException extends RuntimeException {

	private static final long serialVersionUID = 4415382170651240245L;

	public ProtocolException(String message) {
		super(message);
	}
}
