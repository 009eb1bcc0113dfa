package com.syrabex.example;

import com.syrabex.protocol.builder.TSVResponseBuilder;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.ParameterGroup;
import com.syrabex.protocol.data.ParameterRow;
import com.syrabex.protocol.data.UploadFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sits behind ProtocolFilter: answers with what the DataRequest received, in TSV when the
 * parameter "format" is "tsv". The filter writes the answer after this servlet returns.
 */
public class EchoServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) {
		// Set by ProtocolFilter, so this servlet only works behind that filter.
		DataRequest dataRequest = (DataRequest) request.getAttribute(DataRequest.DATAREQUEST_ATTRNM);
		// Written with the constant first so an absent "format" gives false instead of a
		// NullPointerException.
		if ("tsv".equals(dataRequest.getParameter("format"))) {
			response.setContentType(TSVResponseBuilder.CONTENT_TYPE + "; charset=utf-8");
		}
		echo(dataRequest);
	}

	/**
	 * Puts the parameters, the request object, each parameter group's rows with their row states
	 * and the uploaded files' names into the request's response model.
	 */
	static void echo(DataRequest dataRequest) {
		dataRequest.setResponse("params", dataRequest.getSingleValueMap());
		if (dataRequest.getRequestObject() != null) {
			dataRequest.setResponse("reqObj", dataRequest.getRequestObject().toMap());
		}
		for (ParameterGroup group : dataRequest.getParameterGroups()) {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Iterator<ParameterRow> iterator = group.getAllRows(); iterator.hasNext();) {
				ParameterRow row = iterator.next();
				// Copied so that rowState is put into a new map, after the row's own columns; a
				// column named "rowState" is replaced.
				Map<String, String> values = new LinkedHashMap<String, String>(row.toMap());
				values.put("rowState", row.getState().toString());
				rows.add(values);
			}
			dataRequest.setResponse(group.getId(), rows);
		}
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, UploadFile[]> entry : dataRequest.getUploadFiles().entrySet()) {
			// One entry per file, so a parameter with several files gives several entries with the
			// same "parameter".
			for (UploadFile file : entry.getValue()) {
				Map<String, String> uploaded = new LinkedHashMap<String, String>();
				uploaded.put("parameter", entry.getKey());
				uploaded.put("fileName", file.getFileName());
				uploaded.put("storedAs", file.getFile().getAbsolutePath());
				files.add(uploaded);
			}
		}
		// The answer has a "files" key only when at least one file was uploaded.
		if (!files.isEmpty()) {
			dataRequest.setResponse("files", files);
		}
	}
}
