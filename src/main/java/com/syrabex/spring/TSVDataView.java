package com.syrabex.spring;

import com.syrabex.protocol.builder.TSVResponseBuilder;

import java.util.Map;

/**
 * TSV View class for sending data response.
 * Accepts either the Request object or the Model object.
 *
 */
public class TSVDataView extends AbstractDataView {
	/** Empty Constructor */
	public TSVDataView() {}
	
	/**
	 * Constructor with success and metadata.
	 * If you need to send individual model for specific view then just leave model blank.
	 * <br/>For eg. @RequestMapping("/x.do") public TSVDataView x(@ModelAttribute("y") Y y) {}
	 */
	public TSVDataView(boolean success, Map<String, Object> metadata) {
		super(success, metadata);
	} 
	
	/** Constructor with custom model. Note that this will override the success, metadata */
	public TSVDataView(Map<String, Object> customModel) {
		super(customModel);
	}

	@Override
	public String getContentType() {
		return TSVResponseBuilder.CONTENT_TYPE;
	}
}
