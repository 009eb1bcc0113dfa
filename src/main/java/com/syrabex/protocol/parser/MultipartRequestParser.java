/*
 * A second multipart/form-data parser that runs commons-fileupload directly inside its request
 * object. MultipartDataRequest.init reads the upload configuration, sets the memory, temp
 * directory and size limits, resolves a FileConvertor, and parses the body into FileItems.
 * processFileItemList sorts those items into string parameters and UploadFiles, attaching the
 * files with putFile before init hands the parameters to initParams. String input is parsed as
 * URL-encoded data, and stream input is refused.
 */
package com.syrabex.protocol.parser;

import com.syrabex.FileUploadConfig;
import com.syrabex.XBConfig;
import org.json.JSONObject;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.UploadFile;
import com.syrabex.util.Util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MultipartRequestParser  implements RequestParser{
	public static final String CONTENT_TYPE = "multipart/form-data"; 

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public boolean isSupport(HttpServletRequest request, String contentType) {
		if(! CONTENT_TYPE.equals(contentType)){
			return false;
		}
		
		// Beyond the exact content type, commons-fileupload must also see the request as
		// multipart, which includes it being a POST.
		return ServletFileUpload.isMultipartContent(request);
	}
	

	@Override
	public DataRequest parse(InputStream in) {
		throw new UnsupportedOperationException("parse(InputStream) is not supported");
	}

	@Override
	public DataRequest parse(HttpServletRequest request) {
		return new MultipartDataRequest(request);
	}
	@Override
	public DataRequest parse(String data) {
		return new UrlEncodedRequestParser.UrlEncodedDataRequest(data);
	}

	private class MultipartDataRequest extends UrlEncodedRequestParser.UrlEncodedDataRequest {
		/**
		 * init sets exactly one of these two: the default when no convertor class is configured,
		 * otherwise the loaded one.
		 */
		private DefaultFileConvertor defaultFileConvertor;
		private FileConvertor<?> fileConvertor;
		
		MultipartDataRequest(HttpServletRequest request) {
			super(request);
		}
		
		protected void init(HttpServletRequest request) {					
			XBConfig config = XBConfig.getInstance();
			// The file upload configuration must be present here, because its values drive every
			// limit below.
			FileUploadConfig fileupload = config.getFileUploadConfig();
			
			DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
			// Items up to the threshold stay in memory, and larger ones are buffered in the temp
			// directory.
			diskFileItemFactory.setSizeThreshold(fileupload.getThresholdSize());
			diskFileItemFactory.setRepository(new File(fileupload.getTempDir()));
			 
			ServletFileUpload upload = new ServletFileUpload(diskFileItemFactory);     
			// sizeMax caps the whole request body and fileSizeMax caps each file. Exceeding either
			// makes parseRequest fail, and that failure is wrapped below.
			upload.setSizeMax(fileupload.getMaxBodySize());
			upload.setFileSizeMax(fileupload.getMaxFileSize());
			
			String fileConvertor = fileupload.getFileConvertor();
			if(fileConvertor == null || "".equals(fileConvertor)){
				defaultFileConvertor = new DefaultFileConvertor();
			} else {
				try {
					ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
					// The class is loaded through the thread's context class loader and needs an
					// accessible no-argument constructor. Any failure becomes a RuntimeException.
					Class<?> fileConvertorClass = classLoader.loadClass(fileConvertor);
					this.fileConvertor = (FileConvertor<?>)fileConvertorClass.newInstance();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			
			try {
				List<FileItem> fileItemList = upload.parseRequest(request);
				Map<String, List<String>> params = processFileItemList(fileItemList, fileupload);
				Map<String, String[]> parameterGroup = Util.convertStringParamMap(params);
				initParams(parameterGroup);
			} catch (Exception e) {
				System.err.println(e.getMessage());
		
				throw new RuntimeException(e);
			} 		
		}
	
		  private Map<String, List<String>> processFileItemList(List<FileItem> fileItemList, FileUploadConfig fileupload) throws Exception {
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			Map<String, List<UploadFile>> files = new HashMap<String, List<UploadFile>>();
			Iterator<FileItem> fileItemIter = fileItemList.iterator();
			while (fileItemIter.hasNext()) {
				FileItem fileItem = fileItemIter.next();
				if (fileItem.isFormField()) {
					String name = fileItem.getFieldName();
					String value = fileItem.getString("utf-8");
					// A _JSONOBJ_ value of two characters or fewer, such as {}, is not parsed and
					// falls through to be stored as an ordinary parameter.
					if ("_JSONOBJ_".equals(name) && value.length() > 2) {
						JSONObject reqObj = new JSONObject(value);
						if (reqObj != null) {
							setRequestObject(reqObj);
						}

						continue;
					}

					List<String> values = params.get(name);
					if (values == null) {
						values = new ArrayList<String>();
						params.put(name, values);
					}
					values.add(value);
				} else {
					// name -> fieldName
					// param_name -> name -> clientFileName
					// upload_name -> originalFileName -> serverFileName
					String name = fileItem.getFieldName();
					String clientFileName = fileItem.getName();
					List<String> values = params.get(name);
					if (values == null) {
						values = new ArrayList<String>();
						params.put(name, values);
					}
					// The client file name, path included, is stored as a parameter under the
					// field name, next to the file.
					values.add(clientFileName);

					String originalFileName = fileItem.getName();
					originalFileName = getOriginalFileName(originalFileName);

					UploadFile newFile = null;
					// A null fileConvertor means init chose the default convertor.
					if (fileConvertor == null) {
						File uploadFile = defaultFileConvertor.convert(fileupload, fileItem);
						newFile = new UploadFile(originalFileName, uploadFile);
					} else {
						Object uploadFile = fileConvertor.convert(fileupload, fileItem);
						newFile = new UploadFile(originalFileName, uploadFile);
					}

					List<UploadFile> fileValues = files.get(name);
					if (fileValues == null) {
						fileValues = new ArrayList<UploadFile>();
						files.put(name, fileValues);
					}
					fileValues.add(newFile);
				}
			}
			
			// Files are attached only after every item is processed, grouped into arrays per field
			// name.
			Map<String, UploadFile[]> fileParams = Util.convertFileParamMap(files);
			Set<Map.Entry<String, UploadFile[]>> fileEntries = fileParams.entrySet(); 
			for(Map.Entry<String, UploadFile[]>entry: fileEntries){
				putFile(entry.getKey(), entry.getValue());
			}
			
			return params;
		}
		
		private String getOriginalFileName(String originalFileName) {
			if(originalFileName == null){
				return "";
			}
			// UNIX
			int unixSep = originalFileName.lastIndexOf("/");
			// Windows
			int winSep = originalFileName.lastIndexOf("\\");
			// Cuts after whichever separator occurs last. For C:\dir/x\a.txt that is the final
			// backslash, giving a.txt.
			int pos = (winSep > unixSep) ? winSep : unixSep;
			// 파일 이름 획득
			if (pos != -1){
				originalFileName = originalFileName.substring(pos + 1);
			}
			return originalFileName;
		}
	}
}
