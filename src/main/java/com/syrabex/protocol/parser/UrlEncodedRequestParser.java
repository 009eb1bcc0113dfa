/*
 * Parses application/x-www-form-urlencoded input from a servlet request, a UTF-8 stream or a
 * string into a DataRequest. All of these paths end in UrlEncodedDataRequest.initParams, which
 * sorts flat name/value arrays into plain parameters and into per-transaction ParameterGroups
 * keyed by the prefixes listed under the txid parameter. A single _JSONOBJ_ value is taken out of
 * the parameters and stored as the request object. When the servlet request carries the multipart
 * JSON parameter, parsing goes to JSONRequestParser's data request instead.
 */
package com.syrabex.protocol.parser;

import org.json.JSONObject;
import com.syrabex.protocol.ProtocolConstants;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataType;
import com.syrabex.protocol.data.ParameterGroup;
import com.syrabex.protocol.data.RowState;
import com.syrabex.protocol.data.UploadFile;
import com.syrabex.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class UrlEncodedRequestParser implements RequestParser {

	public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

	public String getContentType() {
		return CONTENT_TYPE;
	}

	public boolean isSupport(HttpServletRequest request, String contentType) {
		// Exact, case-sensitive match, whereas the factory's string lookup ignores case.
		return CONTENT_TYPE.equals(contentType);
	}

	public DataRequest parse(InputStream in) {
		if (in == null) {
			throw new NullPointerException();
		}
		// Reads the whole body as UTF-8 in 512-char chunks; the stream is closed in every case,
		// and an IOException is rethrown unchecked.
		StringBuilder msgBuilder = new StringBuilder();
		try {
			char[] buffer = new char[512];
			InputStreamReader reader = new InputStreamReader(in, "utf-8");
			int size = 0;
			while ((size = reader.read(buffer)) != -1) {
				msgBuilder.append(buffer, 0, size);
			}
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
		return new UrlEncodedDataRequest(msgBuilder.toString());
	}

	public DataRequest parse(HttpServletRequest request) {
		try {
			// The encoding must be set before any parameter is read, or the container may already
			// have decoded them with its default.
			request.setCharacterEncoding("utf-8");
		} catch (UnsupportedEncodingException e) {
			System.err.println(e.getMessage());
			throw new RuntimeException(e);
		}
		String jsonRequest = request.getParameter(MultiPartFormDataRequestParser.JSONREQOBJ_PARAMNAME);
		// A non-empty JSON parameter takes precedence, and its text must be valid JSON or the
		// JSONObject constructor throws.
		if (jsonRequest != null && !"".equals(jsonRequest)) {
			if (jsonRequest == null || jsonRequest.length() < 2) {
				jsonRequest = "{}";
			}
			JSONObject jsonRequestObj = new JSONObject(jsonRequest);
			JSONRequestParser.JSONDataRequest jsonDataRequest = new JSONRequestParser.JSONDataRequest();
			jsonDataRequest.initParams(jsonRequestObj);
			return jsonDataRequest;
		}

		return new UrlEncodedDataRequest(request);
	}

	public DataRequest parse(String data) {
		return new UrlEncodedDataRequest(data);
	}

	protected static class UrlEncodedDataRequest extends DataRequest {

		protected UrlEncodedDataRequest() {
			super();
		}

		protected UrlEncodedDataRequest(HttpServletRequest request) {
			init(request);
		}

		protected UrlEncodedDataRequest(String data) {
			init(data);
		}

		protected void init(HttpServletRequest request) {
			try {
				request.setCharacterEncoding("utf-8");
			} catch (UnsupportedEncodingException e) {
				System.err.println(e.getMessage());
				throw new RuntimeException(e);
			}
			Map<String, String[]> params = null;
			Map<String, String[]> newParams = null;
			params = request.getParameterMap();
			if (params != null && params.size() > 0) {
				// Copied because the servlet parameter map is read-only, and the _JSONOBJ_ entry
				// must be removed before grouping.
				newParams = new HashMap<String, String[]>(params);
				String[] values = newParams.remove("_JSONOBJ_");
				if (values != null && values.length == 1) {
					String jsonString = values[0];
					// Only values longer than 2 characters are parsed, so {} is skipped; with
					// several values none is used, and the entry stays removed either way.
					if (jsonString != null && jsonString.length() > 2) {
						JSONObject reqObj = new JSONObject(jsonString);
						setRequestObject(reqObj);
					}
				}
			} else {
				newParams = new HashMap<String, String[]>();
			}

			initParams(newParams);
		}

		private void init(String data) {
			Map<String, String[]> newParams = Util.decodeURLEncodedString(data);
			String[] values = newParams.remove("_JSONOBJ_");
			if (values != null && values.length == 1) {
				String jsonString = values[0];
				if (jsonString != null && jsonString.length() > 2) {
					JSONObject reqObj = new JSONObject(jsonString);
					setRequestObject(reqObj);
				}
			}
			initParams(newParams);
		}

		/**
		 * Example: with txid=[ds1], ds1=[Orders], ds1name=[x], ds1sts=[...], ds1tp=[...] and
		 * page=[2], page and ds1 become plain parameters, ds1name becomes entry name in group ds1,
		 * the sts values become its row states and tp its data type, and the group is named
		 * Orders.
		 */
		protected void initParams(Map<String, String[]> params) {
			Map<String, List<RowState>> rowstates = new HashMap<String, List<RowState>>();
			Map<String, Map<String, String[]>> parameterGroups = new HashMap<String, Map<String, String[]>>();
			Map<String, DataType> dataTypes = new HashMap<String, DataType>();
			String[] txids = params.get(ProtocolConstants.txidParamName);
			if (txids == null) {
				txids = new String[] {};
			}
			Set<Map.Entry<String, String[]>> entries = params.entrySet();
			for (Map.Entry<String, String[]> entry : entries) {
				String name = entry.getKey();
				if (ProtocolConstants.txidParamName.equals(name))
					continue;
				String[] values = entry.getValue();
				boolean datacomponentparam = false;
				// The first listed txid that prefixes the name claims it; a name equal to a txid
				// ends the search and stays a plain parameter, later used as the group's display
				// name.
				for (String txid : txids) {
					if (name.equals(txid)) {
						break;
					}
					if (name.startsWith(txid)) {
						Map<String, String[]> paramGroup = parameterGroups.get(txid);
						if (paramGroup == null) {
							paramGroup = new HashMap<String, String[]>();
							parameterGroups.put(txid, paramGroup);
						}
						String paramName = name.substring(txid.length());
						if (ROWSTATE_PARAM.equals(paramName)) {
							List<RowState> txrowstate = rowstates.get(txid);
							if (txrowstate == null) {
								txrowstate = new ArrayList<RowState>();
								rowstates.put(txid, txrowstate);
							}
							for (String value : values) {
								// Each value becomes one row state, with RowState.EMPTY given as
								// the fallback.
								RowState state = RowState.findRowState(value, RowState.EMPTY);
								txrowstate.add(state);
							}
						} else if (DATETYPE_PARAM.equals(paramName)) {
							// A data type is taken only from exactly one value; otherwise the
							// group falls back to DataType.UNKNOWN below.
							if (values != null && values.length == 1) {
								DataType dataType = DataType.findDataType(values[0], DataType.UNKNOWN);
								dataTypes.put(txid, dataType);
							}
						} else {
							paramGroup.put(paramName, values);
						}
						datacomponentparam = true;
						break;
					}
				}
				if (!datacomponentparam) {
					putParameters(name, values);
				}
			}

			// Groups exist only for txids that had at least one prefixed parameter, so a txid with
			// none produces no group.
			Set<Map.Entry<String, Map<String, String[]>>> paramGroupEntries = parameterGroups.entrySet();
			for (Map.Entry<String, Map<String, String[]>> paramGroupEntry : paramGroupEntries) {
				String paramGroupName = null;
				String key = paramGroupEntry.getKey();
				List<RowState> datarowstate = rowstates.get(key);
				String[] paramGroupNames = params.get(key);
				paramGroupName = key;
				// Without a single-valued parameter named exactly as the txid, the txid itself
				// names the group.
				if (paramGroupNames != null && paramGroupNames.length == 1) {
					paramGroupName = paramGroupNames[0];
				}
				DataType dataType = dataTypes.get(key);
				if (dataType == null) {
					dataType = DataType.UNKNOWN;
				}
				ParameterGroup paramGroup = new ParameterGroup(paramGroupName, dataType, paramGroupEntry.getValue(),
						datarowstate);
				addParameterGroup(paramGroup);
			}
		}

		protected void setRequestObject(JSONObject reqObject) {
			super.setRequestObject(reqObject);
		}

		protected void putParameters(String parameterName, String[] values) {
			super.putParameters(parameterName, values);
		}

		protected void putFile(String parameterName, UploadFile[] values) {
			super.putFile(parameterName, values);
		}

		protected void addParameterGroup(ParameterGroup paramGroup) {
			super.addParameterGroup(paramGroup);
		}
	}

}
