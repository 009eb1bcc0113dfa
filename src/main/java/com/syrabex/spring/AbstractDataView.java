package com.syrabex.spring;

import com.syrabex.XBConfig;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataResponse;
import com.syrabex.protocol.data.ResponseModel;
import com.syrabex.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Abstract view class for sending data response.
 * Accepts either the Request object or the Model object.
 * Responses already present in the request's response model are
 * not overwritten by model entries.
 * Unless you have a need for building your own JSON or TSV format
 * use other classes that extend this class instead of this directly.
 * 
 */
public abstract class AbstractDataView implements View {
	private boolean success = true;
	private Map<String, Object> metadata;
	private Map<String, Object> customModel;
	
	/** Empty Constructor */
	public AbstractDataView() {}
	
	/**
	 * Constructor with success and metadata.
	 * If you need to send individual model for specific view then just leave model blank.
	 * <br/>For eg. @RequestMapping("/x.do") public JSONDataView x(@ModelAttribute("y") Y y) {}
	 */
	public AbstractDataView(boolean success, Map<String, Object> metadata) {
		this.success = success;
		this.metadata = metadata;
	} 
	
	/** Constructor with custom model. Note that this will override the success, metadata */
	public AbstractDataView(Map<String, Object> customModel) {
		this.customModel = customModel;
	}
	
	/**
	 * Another way of setting customModel for each response.
	 * This can be done in the controller as well.
	 * If you need the same view then set custom model in the controller itself. 
	 */
	public void setCustomModel(Map<String, Object> customModel) {
		this.customModel = customModel;
	}
	
	/** Get Custom model if exists  */
	public Map<String, Object> getCustomModel() {
		return customModel;
	}
	
	/** Set the success of the response. By default it is true. */
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	/** Get the success flag to be send */
	public boolean isSuccess() {
		return success;
	}
	
	/** Set the metadata to be send. By default no metadata is sent. */
	public void setMetadata(Map<String, Object> metadata) {
		this.metadata = metadata;
	}
	
	/** Get Metadata */
	public Map<String, Object> getMetadata() {
		return metadata;
	}

	/** Returns the ContentType for the particular Data Format */
	abstract public String getContentType();
	
	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// create data map
		Map<String, Object> dataModel = null;
		DataRequest dataRequest = null;
		
		if (model != null) {
			dataModel = new HashMap<String, Object>();
			for (Map.Entry<String, ?> entry : model.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				
				// The key is non-null and not under the Spring "org.springframework" prefix.
				if (key != null && !key.startsWith("org.springframework")) {
					if (value instanceof DataRequest) {
						continue;
					}
					if (value instanceof ResponseModel) {
						continue;
					}
					// Only null and simple data types are copied, meaning maps, lists, text,
					// booleans, dates and numbers. Other model beans are dropped.
					if (value == null || value instanceof Map || value instanceof List || 
							value instanceof CharSequence || value instanceof Boolean || 
							value instanceof Date || value instanceof Number) {
						dataModel.put(key, value);
					}
				}
			}
			
			// The model's data request wins over the request attribute, which is checked only when
			// the model has none.
			dataRequest = (DataRequest) model.get(DataRequest.DATAREQUEST_ATTRNM);
		}
		
		if (dataRequest == null) {
			dataRequest = (DataRequest) request.getAttribute(DataRequest.DATAREQUEST_ATTRNM);
		}
		
		send(dataModel, dataRequest, request, response);
	}
	
	/**
	 * Send the data using an existing data request.
	 * If request is null then sends data response with model alone.
	 * If model is null then sends data response with data request alone.
	 */
	public void send(Map<String, ?> model, DataRequest dataRequest, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		ResponseModel responseModel = null;
		// The data request's own response model is filled in place, so entries it already holds
		// take precedence.
		if (dataRequest != null) {
			responseModel = dataRequest.getResponse();
		} else {
			responseModel = new ResponseModel();
		}
		send(model, responseModel, request, response);
	}

	/**
	 * Send the data using an existing response model.
	 * If response model is null then sends data response with model alone.
	 * If model is null then sends data response with response model alone.
	 */
	public void send(Map<String, ?> model, ResponseModel responseModel, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		if (responseModel == null) {
			responseModel = new ResponseModel();
		}
		
		DataResponse dataResponse = DataResponse.getInstance(getContentType(), response);

		XBConfig config = XBConfig.getInstance();
		boolean dataCompression = config.isDataCompression();
		if (dataCompression) {
			String acceptEncoding = Util.getAllHeaderString(request, "Accept-Encoding", ",");
			if (acceptEncoding != null) {
				dataResponse.enableCompression(acceptEncoding);
			}
		}
		
		// A custom model is sent as it is and returns early. It ignores the request model, success
		// and metadata.
		if (customModel != null) {
			dataResponse.send(customModel);

			dataResponse.flush();
			dataResponse.finish();
			return;
		}

		if (model != null) {
			for (Map.Entry<String, ?> entry : model.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				
				if (value instanceof DataRequest) {
					continue;
				}
				if (value instanceof ResponseModel) {
					continue;
				}
				// A key already set in the response model keeps its value, so model entries never
				// overwrite it.
				if (!responseModel.hasResponse(key)) {
					responseModel.setResponse(key, value);
				}
			}
		}
		
		// Metadata is written only on failure or when it is non-empty. A plain success with no
		// metadata adds nothing.
		if (!success || (metadata != null && metadata.size() > 0)) {
			responseModel.setMetadata(success, metadata);
		}
		
		dataResponse.send(responseModel);
		
		dataResponse.flush();
		dataResponse.finish();
	}
}
