package com.galtarel.ec.utility;

/**
 * Checked exception for failures that the caller of a mapping is expected to handle.
 */
public class MecException extends Exception {

	private static final long serialVersionUID = 1L;

	public MecException(String message) {
		super(message);
	}

	public MecException(String message, Throwable cause) {
		super(message, cause);
	}
}
