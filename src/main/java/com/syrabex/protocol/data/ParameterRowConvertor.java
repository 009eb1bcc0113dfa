/*
 * Turns one ParameterRow into an object of type B for the bean-list helpers.
 */
package com.syrabex.protocol.data;

public interface ParameterRowConvertor<B> {

	public B convert(ParameterRow row);

}
