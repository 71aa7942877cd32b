package com.galtarel.ec.mapper;

/**
 * Thrown when the processing of a message is aborted by the mapping.
 */
public class MappingCancelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MappingCancelException(String message) {
		super(message);
	}

	public MappingCancelException(String message, Throwable cause) {
		super(message, cause);
	}
}
