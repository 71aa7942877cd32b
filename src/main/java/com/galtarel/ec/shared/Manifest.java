package com.galtarel.ec.shared;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manifest of one document: a set of named string items.
 */
public class Manifest {

	private Map<String, String> items = new LinkedHashMap<String, String>();

	public synchronized String getItem(String key) {
		return items.get(key);
	}

	public synchronized void putItem(String key, String value) {
		items.put(key, value);
	}

	/**
	 * Returns a copy of all items, in the order they were first put.
	 */
	public synchronized Map<String, String> getItems() {
		return new LinkedHashMap<String, String>(items);
	}

	public String getUUID() {
		return getItem(ManifestConstants.CMN_UUID);
	}
}
