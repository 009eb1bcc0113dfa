/*
 * Turns a response model, a data request's response model or a plain map into a JSON object. When
 * a DataResponse has been set, it writes that object as UTF-8 to the response's stream. Each build
 * call replaces the previously held object, which getJSONObject exposes afterward. flush only
 * flushes the response stream and prints any IOException to standard error.
 */
package com.syrabex.protocol.builder;

import org.json.JSONArray;
import org.json.JSONObject;
import com.syrabex.protocol.UnsupportedDataTypeException;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataResponse;
import com.syrabex.protocol.data.ResponseModel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class JSONResponseBuilder implements ResponseBuilder{
	
	private JSONObject jsonObject = null;
	private DataResponse dataResponse;
	
	public static final String CONTENT_TYPE = "application/json";
	
	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public void setDataResponse(DataResponse response) {
		this.dataResponse = response;
	}
	
	@Override
	public void build(Object data) throws IOException {
		// A null input produces nothing and leaves any earlier JSON object in place.
		if(data == null){
			return;
		}
		if( data instanceof ResponseModel ){
			build( (ResponseModel)data );
		}
		else if( data instanceof DataRequest ){
			build( (DataRequest)data );
		}
		else if( data instanceof Map ){
			build( (Map<String, Object>)data );
		}
		else{
			// Any other type is rejected, including the TSVEntry values that the TSV builder
			// accepts.
			throw new UnsupportedDataTypeException();
		}
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	@Override
	public void flush() {
		if(dataResponse != null){
			try {
				dataResponse.getOutputStream().flush();
			} catch (IOException e) {
				System.err.println( e.getMessage() );
			}
		}
	}
	
	
	private void build(DataRequest request) throws IOException{
		if(request == null){
			return;
		}
		ResponseModel responseModel  = request.getResponse();
		build( responseModel );
	}
	
	private void build(ResponseModel responseModel) throws IOException {
		jsonObject = new JSONObject();
		Map<String, Object> model = responseModel.getModel();
		Set<Map.Entry<String, Object>> dataEntrySet = model.entrySet();
		for(Map.Entry<String, Object> entry : dataEntrySet){
			String name = entry.getKey();
			Object value = entry.getValue();
			
			accept(name, value);
		}
		if( dataResponse != null ){
			OutputStream out = dataResponse.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
			jsonObject.write( writer );
			// The writer is flushed but not closed, so the underlying response stream stays open
			// for the caller.
			writer.flush();
		}
	}
	
	private void build(Map<String, Object> request) throws IOException {
		jsonObject = new JSONObject(request);
		if( dataResponse != null ){
			OutputStream out = dataResponse.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
			jsonObject.write( writer );
			writer.flush();
		}
	}
	
	private void accept(String name, Object data){
		// Maps and collections go to their own handlers. Everything else goes through
		// JSONObject.wrap, which turns beans into JSON objects.
		if(data instanceof Map){
			accept(name, (Map) data);
		}
		else if(data instanceof Collection){
			accept(name, (Collection) data);
		}
		else{
			jsonObject.put(name, JSONObject.wrap(data));
		}
	}
	
	private void accept(String name, Map<String, Object> data){
		jsonObject.put(name, data);
	}
	
	private void accept(String name, Collection<?> data){
		JSONArray jsonArray = new JSONArray();
		for( Object row : data ){
			// Null rows are dropped, so a list [a, null, b] becomes a two-element array.
			if(row == null){
				continue;
			}
			jsonArray.put( JSONObject.wrap( row ) );
		}
		jsonObject.put(name, jsonArray);
	}
	

}
