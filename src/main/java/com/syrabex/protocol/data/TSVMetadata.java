/*
 * Response entry named by ResponseModel.METADATA_KEY whose map gets a success flag at
 * construction; put adds further metadata entries.
 */
package com.syrabex.protocol.data;

import java.util.HashMap;
import java.util.Map;

public class TSVMetadata extends TSVEntry {

	private Map<String, Object> dataEntry;

	public TSVMetadata(boolean success) {
		super(ResponseModel.METADATA_KEY);
		this.dataEntry = new HashMap<String, Object>();
		setSuccess(success);
	}

	/**
	 * Keeps and writes into the given map itself, so success is added to the caller's map.
	 */
	public TSVMetadata(boolean success, Map<String, Object> dataEntry) {
		super(ResponseModel.METADATA_KEY);
		this.dataEntry = dataEntry;
		setSuccess(success);
	}

	public void setSuccess(boolean success) {
		this.dataEntry.put("success", success);
	}

	public Map<String, Object> getModel() {
		return dataEntry;
	}

	public void put(String name, Object value) {
		this.dataEntry.put(name, value);
	}

}
