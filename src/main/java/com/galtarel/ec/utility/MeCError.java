package com.galtarel.ec.utility;

/**
 * Unchecked error raised by mapping code, e.g. when an API call fails.
 */
public class MeCError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MeCError(String message) {
		super(message);
	}

	public MeCError(String message, Throwable cause) {
		super(message, cause);
	}
}
