package com.syrabex.protocol;

/**
 * Thrown when a response builder is given data it cannot write.
 */
public class UnsupportedDataTypeException extends RuntimeException {

	/**
	 * Fixed so serialized instances still match when the class changes.
	 */
	private static final long serialVersionUID = -2783391460934385377L;

	public UnsupportedDataTypeException() {
		super();
	}
}
