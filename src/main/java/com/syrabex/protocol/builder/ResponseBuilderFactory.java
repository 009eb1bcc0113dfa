/*
 * Singleton that maps a content-type string to a ResponseBuilder class and creates a new builder
 * instance on each call, so every caller gets its own stateful builder. JSON and TSV are the two
 * registered types.
 */
package com.syrabex.protocol.builder;

import java.util.HashMap;
import java.util.Map;

public class ResponseBuilderFactory {
	
	private final static ResponseBuilderFactory factory = new ResponseBuilderFactory();
	private Map<String, Class<? extends ResponseBuilder>>  builderMap;
	
	public static ResponseBuilderFactory getInstance(){
		return factory;
	}
	
	private ResponseBuilderFactory(){
		init();
	}
	
	public ResponseBuilder getResponseBuilder(String contentType) throws InstantiationException, IllegalAccessException {
		// Null, empty or unregistered types return null rather than throwing. Lookup is an exact
		// string match, so "application/json; charset=utf-8" is not found.
		if(contentType == null || "".equals(contentType)){
			return null;
		}
		Class<? extends ResponseBuilder> builderClass =  builderMap.get(contentType);
		if(builderClass == null){
			return null;
		}
		return builderClass.newInstance();
	}
	
	private void init(){
		Map<String, Class<? extends ResponseBuilder>>  builderMap = new HashMap<String, Class<? extends ResponseBuilder>>();
		builderMap.put( JSONResponseBuilder.CONTENT_TYPE, JSONResponseBuilder.class);
		builderMap.put( TSVResponseBuilder.CONTENT_TYPE, TSVResponseBuilder.class);
		this.builderMap = builderMap;
	}
	
}
