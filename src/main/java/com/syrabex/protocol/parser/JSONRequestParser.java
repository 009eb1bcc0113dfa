/*
 * Builds DataRequest objects from a JSON body whose top level may hold 'reqObj', 'param' and
 * 'data' entries. Every parse overload ends in JSONDataRequest.initParams. Stream and servlet
 * input is first read as UTF-8 and parsed into a JSONObject, while a string or a JSONObject is
 * used directly. initParams stores the request object and turns each parameter array into a String
 * array. It turns each 'data' entry into a ParameterGroup, column-wise for arrays of rows and as a
 * single row for objects. The nested class also redeclares inherited setters so the multipart
 * parser in this package can fill it.
 */
package com.syrabex.protocol.parser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataType;
import com.syrabex.protocol.data.ParameterGroup;
import com.syrabex.protocol.data.RowState;
import com.syrabex.protocol.data.UploadFile;
import com.syrabex.util.DataConverter;
import com.syrabex.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class JSONRequestParser implements RequestParser {
	public static final String CONTENT_TYPE = "application/json";
	public String getContentType() {
		return CONTENT_TYPE;
	}

	public DataRequest parse(InputStream in) {
		return new JSONDataRequest(in);
	}
	
	public DataRequest parse(HttpServletRequest request) {
        return new JSONDataRequest(request);
	}
	
	public DataRequest parse(String jsonText) {
		return parse(new JSONObject(jsonText));
	}
	
	public DataRequest parse(JSONObject jsonObject) {
		return new JSONDataRequest(jsonObject);
	}
	
	/**
	 * Matches only the exact, case-sensitive string application/json, so any appended parameter
	 * such as a charset makes it unsupported.
	 */
	public boolean isSupport(HttpServletRequest request, String contentType) {
		if(! CONTENT_TYPE.equals(contentType)){
			return false;
		}
		return true;
	}
	
	protected static class JSONDataRequest extends DataRequest {

		/**
		 * Empty request, filled later through initParams and the setters below, as the multipart
		 * builder does.
		 */
		JSONDataRequest(){
			
		}
		
		JSONDataRequest(InputStream in) {
			init(in);
		}
		
		JSONDataRequest(HttpServletRequest request){
			init(request);
		}
		
		JSONDataRequest(JSONObject jsonObject){
			initParams(jsonObject);
		}
		
		protected void init(HttpServletRequest request) {
			try {
				InputStream inputStream = request.getInputStream();
				init(inputStream);
			} catch (IOException e){
				System.err.println(e.getMessage());
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * A null stream is rejected up front. The stream is closed in finally even when reading or
		 * JSON parsing fails, and a failure to close is only logged. Malformed JSON surfaces as
		 * the library's unchecked JSONException.
		 */
		protected void init(InputStream in){
			if(in == null){
				throw new NullPointerException();
			}
			
			try {
				InputStreamReader reader = new InputStreamReader(in, "utf-8");
				JSONTokener jsonTokener = new JSONTokener(reader);
				JSONObject jsonObject = new JSONObject(jsonTokener);
				initParams(jsonObject);
			} catch (IOException e) {
				System.err.println(e.getMessage());
				throw new RuntimeException(e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
				in = null;
			}
		}
		
		protected void initParams(JSONObject jsonObject){
			// parsing Request Object
			JSONObject reqObj = jsonObject.optJSONObject("reqObj");
			if(reqObj != null){
				setRequestObject(reqObj);
			}
			
			// parsing parameter
			JSONObject parameters = jsonObject.optJSONObject("param");
			if(parameters != null && parameters.length() > 0){
				Set<String> parameterNames = parameters.keySet();
				for(String name : parameterNames){
					// Every parameter value must be a JSON array, since getJSONArray throws for a
					// scalar. Each element is converted through DataConverter.toString.
					JSONArray values = parameters.getJSONArray(name);
					List<Object> stringValues = values.toList();
					if (stringValues == null || stringValues.size() == 0) {
						// 값이 없는 parameter도 빈 배열로 등록
						putParameters(name, new String[0]);
		                continue;
		            }
		            String[] strValues = new String[stringValues.size()];
		            for (int i = 0; i < stringValues.size(); i++) {
		                Object value = stringValues.get(i);
		                strValues[i] = DataConverter.toString(value);
		            }
		            putParameters(name, strValues);
				}
			}
			
			// parsing datasets
			JSONObject datas = jsonObject.optJSONObject("data");
			if(datas != null && datas.length() > 0){
				Set<String> dataNames = datas.keySet();
				for(String name : dataNames){
					Object dataComponent = datas.get(name);
					
					// An array is read as a dataset of rows and an object as a single-row data
					// map. Any other value type is silently ignored.
					if(dataComponent instanceof JSONArray){
						Map<String, List<String>> datasetParams = new HashMap<String, List<String>>();
						List<RowState> rowstates = new ArrayList<RowState>();
						JSONArray dataset = (JSONArray)dataComponent;
						int rowCount = dataset.length();
						for(int i=0; i < rowCount; i++){
							// Each dataset row must be a JSON object. Column lists are built per
							// column; a row missing a column, or the state, gets null, or EMPTY,
							// there.
							JSONObject row = (JSONObject)dataset.get(i);
							Set<String> colNames = row.keySet();
							for(String colName : colNames){
								Object value = row.get(colName);
								String strValue = DataConverter.toString(value);
								// The row-state column feeds rowstates instead of a data column,
								// and an unrecognised state value falls back to EMPTY.
								if (ROWSTATE_PARAM.equals(colName)) {
									rowstates.add(RowState.findRowState(strValue, RowState.EMPTY));
		                            continue;
		                        } else if (DATETYPE_PARAM.equals(colName)) {
		                            // type 정보는 무시
		                            continue;
		                        }
								List<String> values = datasetParams.get(colName);
								if(values == null){
									values = new ArrayList<String>();
									datasetParams.put(colName, values);
								}
								// Fills rows this column skipped with null, so the current value
								// lands at index i.
								while(values.size() < i){
									values.add(null);
								}
								values.add(strValue);
							}
							// Keeps exactly one row state per row: a row without a state column
							// gets EMPTY.
							if(rowstates.size() <= i){
								rowstates.add(RowState.EMPTY);
							}
						}
						// Pads trailing rows. Example: for rows [{"a":x},{"b":y}], after the loop
						// a holds [x] and b holds [null, y]. This step pads a to [x, null], so
						// every column has rowCount entries.
						for(List<String> values : datasetParams.values()){
							while(values.size() < rowCount){
								values.add(null);
							}
						}
						
						Map<String, String[]> parameterGroup = Util.convertStringParamMap(datasetParams);
						addParameterGroup(new ParameterGroup(name, DataType.DATASET, parameterGroup, rowstates));
					} else if(dataComponent instanceof JSONObject){
						Map<String, String[]> parameterGroup = new HashMap<String, String[]>();
						List<RowState> rowstates = new ArrayList<RowState>();
						// A data map counts as one row, so it carries a single EMPTY row state and
						// each column gets one value.
						rowstates.add(RowState.EMPTY);
						JSONObject datamap = (JSONObject)dataComponent;
						Set<String> colNames = datamap.keySet();
						for(String colName : colNames){
							String colValue = DataConverter.toString(datamap.get(colName));
							parameterGroup.put(colName, new String[]{colValue});
						}
						addParameterGroup(new ParameterGroup(name, DataType.DATAMAP, parameterGroup, rowstates));
					}
				}
			}
		}
		
		/**
		 * Redeclared, like the setters below, so the multipart builder in this package can call
		 * it.
		 */
		protected void setRequestObject(JSONObject reqObject){
			super.setRequestObject(reqObject);
		}
		 
		
		// 같은 패키지에서 접근할 수 있도록 재정의
		protected void putParameters(String parameterName, String[] values){
			super.putParameters(parameterName, values);
		}
		
		protected void putFile(String parameterName, UploadFile[] values){
			super.putFile(parameterName, values);
		}
		
		protected void addParameterGroup(ParameterGroup paramGroup) {
			super.addParameterGroup(paramGroup);
		}
	}
}
