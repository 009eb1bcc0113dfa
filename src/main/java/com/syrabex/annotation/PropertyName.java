/*
 * Runtime-retained method annotation carrying one required string that reflection can read at
 * runtime.
 */
package com.syrabex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD) 
public @interface PropertyName {
	/**
	 * No default is declared, so every use of the annotation must supply this string.
	 */
	public String value();
}
