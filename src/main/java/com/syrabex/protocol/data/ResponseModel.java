/*
 * Collects named response values in one map, with a metadata map under METADATA_KEY that holds the
 * success flag written by setMetadata.
 */
package com.syrabex.protocol.data;

import java.util.HashMap;
import java.util.Map;

public class ResponseModel {
	
	public static final String METADATA_KEY = "_METADATA_";

	private Map<String, Object> dataEntry;

	public ResponseModel() {
		dataEntry = new HashMap<String, Object>();
	}
	
	public boolean hasResponse(String name) {
		return dataEntry.containsKey(name);
	}
	
	public void setResponse(String name, Object data) {
		dataEntry.put(name, data);
	}
	
	/**
	 * Merges into any metadata already stored and writes success after the message entries, so it
	 * overrides a success key among them; a non-Map value stored under METADATA_KEY through
	 * setResponse makes the cast fail.
	 */
	public void setMetadata(boolean success, Map<String, Object> message) {
		Map<String, Object> metadata = (Map<String, Object>) dataEntry.get(METADATA_KEY);
		if (metadata == null) {
			metadata = new HashMap<String, Object>();
		}
		if (message != null && message.size() > 0) {
			metadata.putAll(message);
		}
		metadata.put("success", success);
		dataEntry.put(METADATA_KEY, metadata);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Object> getModel() {
		return dataEntry;
	}

}
