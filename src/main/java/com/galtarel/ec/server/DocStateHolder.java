package com.galtarel.ec.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.galtarel.ec.shared.Manifest;

/**
 * Records, per document UUID, whether the documents created while processing it are recoverable.
 */
public class DocStateHolder {

	private static final DocStateHolder instance = new DocStateHolder();

	private Map<String, Boolean> recoverableByUUID = Collections.synchronizedMap(new HashMap<String, Boolean>());

	public static DocStateHolder getInstance() {
		return instance;
	}

	public void setIsRecoverable(Manifest manifest, boolean recoverable) {
		recoverableByUUID.put(manifest.getUUID(), recoverable);
	}

	/**
	 * True unless the document was marked non-recoverable.
	 */
	public boolean isRecoverable(Manifest manifest) {
		return !Boolean.FALSE.equals(recoverableByUUID.get(manifest.getUUID()));
	}
}
