/*
 * Streams response data as tab-separated text. Each named section starts with a line made of the
 * "@d#" prefix plus the name, followed by a header row and one row per record. Unlike the JSON
 * builder, it keeps state across build calls: the shared header list fixes the column order of the
 * current section, and the lazily created UTF-8 writer is reused, so several builds append to one
 * output. Scalars become single "name<TAB>value" lines, and metadata becomes one compact JSON
 * line.
 */
package com.syrabex.protocol.builder;

import org.json.JSONObject;
import com.syrabex.protocol.ProtocolConstants;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataResponse;
import com.syrabex.protocol.data.ResponseModel;
import com.syrabex.protocol.data.TSVEntry;
import com.syrabex.protocol.data.TSVMetadata;
import com.syrabex.type.TypeHandler;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TSVResponseBuilder implements ResponseBuilder {
	private DataResponse dataResponse;
	/**
	 * Column names of the current section. The list is cleared whenever a new section header is
	 * written and filled from the next row's keys while it is empty.
	 */
	private List<String> header = new ArrayList<String>();
	private OutputStreamWriter writer;

	public static final String CONTENT_TYPE = "text/tab-separated-values";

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
		if (data == null) {
			return;
		}
		if (data instanceof ResponseModel) {
			build((ResponseModel) data);
		} else if (data instanceof DataRequest) {
			build((DataRequest) data);
		} else if (data instanceof Map) {
			build((Map<String, Object>) data);
		} else if (data instanceof TSVEntry) {
			build((TSVEntry) data);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public void flush() {
		try {
			OutputStreamWriter writer = getWriter();
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	private void build(DataRequest request) throws IOException {
		ResponseModel responseModel = request.getResponse();
		build(responseModel);

	}

	private void build(ResponseModel responseModel) throws IOException {
		Map<String, Object> model = responseModel.getModel();
		Set<Map.Entry<String, Object>> dataEntrySet = model.entrySet();
		for (Map.Entry<String, Object> entry : dataEntrySet) {
			String name = entry.getKey();
			Object value = entry.getValue();

			accept(name, value);
		}

	}

	private void build(Map<String, Object> data) throws IOException {
		StringBuilder rowdata = new StringBuilder();
		boolean first = true;
		// The first row of a section decides the columns: its key order becomes the header row,
		// and later rows follow that order, with missing keys as empty cells and extra keys
		// ignored. For example, a first row {id=1, name=a} gives "id\tname" then "1\ta", and a
		// later row {id=2} gives "2\t".
		if (header.size() == 0) {
			Set<String> keyset = data.keySet();
			header.addAll(keyset);
			for (String head : header) {
				if (first) {
					first = false;
				} else {
					rowdata.append("\t");
				}
				head = encodeTSV(head);
				rowdata.append(head);
			}
			rowdata.append("\n");
		}
		first = true;
		for (String head : header) {
			if (first) {
				first = false;
			} else {
				rowdata.append("\t");
			}
			String value = encodeTSV(data.get(head));
			rowdata.append(value);
		}
		rowdata.append("\n");
		getWriter().write(rowdata.toString());
	}

	private void build(TSVEntry data) throws IOException {
		if (data instanceof TSVMetadata) {
			writeMetadata(((TSVMetadata) data).getModel());
		} else {
			// A plain entry opens a new section and resets the columns, so the next map writes its
			// own header row.
			writeHeader(data.getName());
			header.clear();
		}
	}

	// ---------------- DATA ACCEPT 함수들 -------------------//
	private void accept(String name, Object data) throws IOException {
		if (data == null) {
			// A null value still emits a section header line, with no rows under it.
			writeHeader(name);
		} else if (data instanceof Map) {
			accept(name, (Map<String, Object>) data);
		} else if (data instanceof Collection) {
			accept(name, (Collection<?>) data);
		} else if ((data instanceof Number) 
				|| (data instanceof CharSequence)
				|| (data instanceof Boolean)
				|| (data instanceof Date)) {
			writePrimitive(name, data);
		} else {
			// Other objects are read into a map through their getters by JSONObject, then written
			// as a one-row section.
			JSONObject tempMap = new JSONObject(data);
			Map<String, Object> mapData = tempMap.toMap();
			accept(name, mapData);
		}
	}

	private void writePrimitive(String name, Object data) throws IOException {
		StringBuilder header = new StringBuilder();
		// Example: name "count" with value 3 produces the line "@d#count\t3".
		header.append(ProtocolConstants.txidParamName).append(name).append("\t").append(encodeTSV(data)).append("\n");
		getWriter().write(header.toString());
	}

	private void accept(String name, Map<String, Object> data) throws IOException {
		// A map stored under the metadata key is written as JSON rather than as a table.
		if (ResponseModel.METADATA_KEY.equals(name)) {
			writeMetadata(data);
		} else {
			writeHeader(name);
			header.clear();
			build(data);
		}

	}

	private void accept(String name, Collection<?> data) throws IOException {
		writeHeader(name);
		header.clear();

		Map<String, Object> mapDataRow = null;
		Object dataRow = null;
		for (Iterator<?> dataIterator = data.iterator(); dataIterator.hasNext();) {
			dataRow = dataIterator.next();
			mapDataRow = null;

			if (dataRow == null) {
				// Null rows are skipped, and non-map rows are read into maps through their
				// getters. Every row goes through build(Map), so the first non-null row sets the
				// columns.
				continue;
			}
			if (dataRow instanceof Map) {
				mapDataRow = (Map<String, Object>) dataRow;
			} else {
				JSONObject tempMap = new JSONObject(dataRow);
				mapDataRow = tempMap.toMap();
			}
			this.build(mapDataRow);
		}
	}

	private void writeHeader(String name) throws IOException {
		StringBuilder header = new StringBuilder();
		header.append(ProtocolConstants.txidParamName).append(name).append("\n");
		getWriter().write(header.toString());
	}

	private OutputStreamWriter getWriter() throws IOException {
		// Created once and kept, so all writes share one encoder; without a DataResponse it stays
		// null.
		if (this.writer == null && this.dataResponse != null) {
			this.writer = new OutputStreamWriter(this.dataResponse.getOutputStream(), "utf-8");
		}
		return this.writer;
	}

	private void writeMetadata(Map<String, Object> data) throws IOException {
		writeHeader("_METADATA_;CONTENT-TYPE=JSON");
		this.header.clear();
		OutputStreamWriter writer = getWriter();
		JSONObject json = new JSONObject(data);
		// An indent factor of 0 keeps the JSON on one line, so the newline that follows ends the
		// metadata entry.
		json.write(writer, 0, 0);
		writer.write("\n");
	}

	private String encodeTSV(Object value) {
		if (value == null) {
			return "";
		}
		String strValue = TypeHandler.toString(value);
		StringBuilder encodedValue = new StringBuilder();

		char ch = 0;
		int length = strValue.length();
		for (int i = 0; i < length; i++) {
			ch = strValue.charAt(i);
			// Tab, newline, carriage return, backspace and backslash become backslash sequences so
			// a value cannot split a cell or row. For example, a<TAB>b becomes the four characters
			// a, \, t, b. The backslash itself is doubled so the escapes stay unambiguous.
			if (ch == '\t' || ch == '\n' || ch == '\r' || ch == '\b' || ch == '\\') {
				encodedValue.append('\\');
				if (ch == '\t') {
					encodedValue.append('t');
				} else if (ch == '\n') {
					encodedValue.append('n');
				} else if (ch == '\r') {
					encodedValue.append('r');
				} else if (ch == '\b') {
					encodedValue.append('b');
				} else {
					encodedValue.append('\\');
				}
			} else {
				encodedValue.append(ch);
			}
		}
		return encodedValue.toString();
	}
}
