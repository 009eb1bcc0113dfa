package com.syrabex.spring;

import com.syrabex.protocol.builder.JSONResponseBuilder;

import java.util.Map;

/**
 * JSON View class for sending data response.
 * Accepts either the Request object or the Model object.
 *
 */
public class JSONDataView extends AbstractDataView {
	/** Empty Constructor */
	public JSONDataView() {}
	
	/**
	 * Constructor with success and metadata.
	 * If you need to send individual model for specific view then just leave model blank.
	 * <br/>For eg. @RequestMapping("/x.do") public JSONDataView x(@ModelAttribute("y") Y y) {}
	 */
	public JSONDataView(boolean success, Map<String, Object> metadata) {
		super(success, metadata);
	} 
	
	/** Constructor with custom model. Note that this will override the success, metadata */
	public JSONDataView(Map<String, Object> customModel) {
		super(customModel);
	}

	@Override
	public String getContentType() {
		return JSONResponseBuilder.CONTENT_TYPE;
	}
}
