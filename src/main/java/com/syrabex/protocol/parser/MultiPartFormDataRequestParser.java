/*
 * Parses multipart/form-data POST requests into a DataRequest. parse(HttpServletRequest) first
 * resolves a FileUploadHandler and a FileConvertor from the upload configuration, falling back to
 * the commons-based handler and DefaultFileConvertor. It then creates a fresh builder for the
 * request. The handler walks the body and calls back addParameter and addFileParameter on that
 * builder, which collects form values, uploaded files and two reserved JSON fields. build then
 * assembles either a JSON-style or a URL-encoded DataRequest from what was collected.
 */
package com.syrabex.protocol.parser;

import com.syrabex.FileUploadConfig;
import com.syrabex.XBConfig;
import org.json.JSONObject;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.UploadFile;
import com.syrabex.protocol.parser.fileupload.CommonsFileUploadHandler;
import com.syrabex.protocol.parser.fileupload.FileUploadHandler;
import com.syrabex.protocol.parser.fileupload.MultipartDataRequestBuilder;
import com.syrabex.util.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

/**
 * Multipart/Form-Data 컨텐트 타입을 파싱하여 DataRequest 객체를 생성한다.
 * 
 *
 */
public class MultiPartFormDataRequestParser implements RequestParser {
	public static final String JSONREQOBJ_PARAMNAME = "_JSONREQUESTOBJ_";
	public static final String CONTENT_TYPE = "multipart/form-data";

	private boolean initialized = false;

	private FileUploadHandler handler;
	private FileConvertor<?> fileConvertor;

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public boolean isSupport(HttpServletRequest request, String contentType) {
		if (!CONTENT_TYPE.equals(contentType)) {
			return false;
		}
		// The method check is case-insensitive, so POST and post both pass, and any other method
		// is rejected.
		String method = request.getMethod().toLowerCase();
		if (!"post".equals(method)) {
			return false;
		}
		return true;
	}


	/**
	 * Multipart/Form-Data 형식의 요청을 파싱하려면 HttpServletRequest에서 파싱하는 것이 필수이다.
	 * @param in InputStream 사용하지 않는 인자 
	 * @throws UnsupportedOperationException 항상 발생
	 */
	@Override
	public DataRequest parse(InputStream in) {
		throw new UnsupportedOperationException("parse(InputStream) is not supported");
	}

	@Override
	public DataRequest parse(HttpServletRequest request) {
		init();
		// A new builder per call keeps collected parameters and files apart between requests.
		MultipartDataRequestBuilder dataRequestBuilder = new DefaultMultipartDataRequestBuilder(fileConvertor);
		return dataRequestBuilder.build(request, handler);
	}

	/**
	 * Double-checked lock around the configuration lookup. The handler and convertor fields are
	 * assigned only after both are resolved. Checked exceptions from instantiation are wrapped in
	 * RuntimeException, and unchecked ones are rethrown as is.
	 */
	private void init() {
		if (initialized)
			return;
		synchronized (this) {
			if (initialized)
				return;

			try {
				XBConfig config = XBConfig.getInstance();

				FileUploadHandler handler = null;
				FileConvertor<?> fileConvertor = null;

				FileUploadConfig fileUploadConfig = config.getFileUploadConfig();
				if (fileUploadConfig != null) {
					String fileUploadHandlerClassName = fileUploadConfig.getFileUploadHandler();
					// A null or empty class name means the default below is used.
					if (fileUploadHandlerClassName != null && !"".equals(fileUploadHandlerClassName)) {
						handler = (FileUploadHandler) Util.newInstance(fileUploadHandlerClassName);
					}
					String fileConvertorClassName = fileUploadConfig.getFileConvertor();
					if (fileConvertorClassName != null && !"".equals(fileConvertorClassName)) {
						fileConvertor = (FileConvertor<?>)Util.newInstance(fileConvertorClassName);
					}
				}

				if (handler == null) {
					handler = new CommonsFileUploadHandler();
				}

				if (fileConvertor == null) {
					fileConvertor = new DefaultFileConvertor();
				}
				
				this.handler = handler;
				this.fileConvertor = fileConvertor;
			} catch (RuntimeException e){
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public DataRequest parse(String data) {
		return new UrlEncodedRequestParser.UrlEncodedDataRequest(data);
	}
	
	private static class DefaultMultipartDataRequestBuilder implements MultipartDataRequestBuilder {
		private Map<String, List<String>> params;
		private JSONObject reqObj;
		private JSONObject jsonRequestObj;
		private Map<String, List<UploadFile>> files;
		private FileConvertor<?> fileConvertor; 
		
		DefaultMultipartDataRequestBuilder(FileConvertor<?> fileConvertor) {
			this.fileConvertor = fileConvertor;
		}

		public DataRequest build(HttpServletRequest request, FileUploadHandler handler) {
			// State is reset before the handler runs, so each build starts from empty collections.
			params = new HashMap<String, List<String>>();
			reqObj = null;
			jsonRequestObj = null;
			files = new HashMap<String, List<UploadFile>>();
			
			handler.parse(request, this);

			Map<String, UploadFile[]> fileParams = Util.convertFileParamMap(files);

			Set<Map.Entry<String, UploadFile[]>> fileEntries = fileParams.entrySet();
			DataRequest dataRequest = null;
			// Only the presence of the _JSONREQUESTOBJ_ field chooses the JSON path. This holds
			// even when the field was empty, since its setter turns short values into {}.
			if (jsonRequestObj != null) {
				JSONRequestParser.JSONDataRequest jsonDataRequest = new JSONRequestParser.JSONDataRequest();
				jsonDataRequest.initParams(this.jsonRequestObj);

				if (this.reqObj != null) {
					jsonDataRequest.setRequestObject(this.reqObj);
				}

				for (Map.Entry<String, UploadFile[]> entry: fileEntries) {
					jsonDataRequest.putFile(entry.getKey(), entry.getValue());
				}

				Set<Map.Entry<String, List<String>>> paramEntry = params.entrySet();
				for (Map.Entry<String, List<String>> entry: paramEntry) {
					List<String> paramList = new ArrayList<String>();

					// Merges per name, with values from the JSON 'param' first and form values
					// after. Example: JSON param a:["1"] plus form field a=2 gives a = {"1","2"}.
					// JSON parameters with no form field of the same name stay untouched.
					String[] values = jsonDataRequest.getParameters(entry.getKey());
					if (values != null && values.length > 0) {
						for (String value : values) {
							paramList.add(value);
						}
					}

					List<String> formValues = entry.getValue();
					if (formValues != null && formValues.size() > 0) {
						paramList.addAll(formValues);
					}

					jsonDataRequest.putParameters(entry.getKey(), paramList.toArray(new String[]{}));
				}

				dataRequest = jsonDataRequest;
			} else {
				UrlEncodedRequestParser.UrlEncodedDataRequest urlEncodedDataRequest = new UrlEncodedRequestParser.UrlEncodedDataRequest();
		        Map<String, String[]> parameterGroup = Util.convertStringParamMap(params);
		        
		        urlEncodedDataRequest.initParams(parameterGroup);
		        // reqObj is null here when no _JSONOBJ_ field was sent.
		        urlEncodedDataRequest.setRequestObject(this.reqObj);
		        
		        for (Map.Entry<String, UploadFile[]> entry: fileEntries) {
		        	urlEncodedDataRequest.putFile(entry.getKey(), entry.getValue());
		        }
		        dataRequest = urlEncodedDataRequest;
			}

			return dataRequest;
		}

		private void setJSONRequestObject(String value) {
			// Values shorter than two characters, including null and empty, become an empty
			// object. Anything else must be valid JSON, or the JSONObject constructor throws.
			if(value == null || value.length() < 2) {
				value = "{}";
			}
			this.jsonRequestObj = new JSONObject(value);		
		}
		

		private void setRequestObject(String value) {
			if (value == null || value.length() < 2) {
				value = "{}";
			}
			this.reqObj = new JSONObject(value);
		}

		@Override
		public void addParameter(String name, String value) {
			// Both reserved names are consumed here and never stored as ordinary parameters. A
			// repeated reserved field replaces the earlier object.
			if(JSONREQOBJ_PARAMNAME.equals(name)) {
				setJSONRequestObject(value);
			} else if ("_JSONOBJ_".equals(name)) {
				setRequestObject(value);
			} else {				
				// Other values accumulate in arrival order, so a repeated name keeps every value.
				List<String> values = params.get(name);
				if (values == null) {
					values = new ArrayList<String>();
					params.put(name, values);
				}
				values.add(value);
			}
		}

		@Override
		public void addFileParameter(String name, FileItem fileItem) throws Exception {
			// The client-supplied name, path included, is also recorded as a plain parameter under
			// the field name.
			String clientFileName = fileItem.getName();
			addParameter(name, clientFileName);

			String originalFileName = fileItem.getName();
			originalFileName = getOriginalFileName(originalFileName);

			XBConfig config = XBConfig.getInstance();
			FileUploadConfig fileupload = config.getFileUploadConfig();

			// The configuration is read for each file and passed to the convertor. Its result
			// becomes the UploadFile payload, alongside the path-stripped name.
			Object uploadFile = fileConvertor.convert(fileupload, fileItem);
			UploadFile newFile = new UploadFile(originalFileName, uploadFile);

			List<UploadFile> fileValues = files.get(name);
			if (fileValues == null) {
				fileValues = new ArrayList<UploadFile>();
				files.put(name, fileValues);
			}

			fileValues.add(newFile);
		}

		private String getOriginalFileName(String originalFileName) {
			if (originalFileName == null) {
				return "";
			}
			// UNIX
			int unixSep = originalFileName.lastIndexOf("/");
			// Windows
			int winSep = originalFileName.lastIndexOf("\\");
			// Cuts at whichever separator occurs last. Example: a/b\c.txt has '/' at 1 and '\' at
			// 3, so the result is c.txt. A name without separators is returned unchanged.
			int pos = winSep > unixSep ? winSep : unixSep;
			// 파일 이름 획득
			if (pos != -1) {
				originalFileName = originalFileName.substring(pos + 1);
			}
			return originalFileName;
		}
	}
}
