package com.norreto.dfi.common.graphviz;

/**
 * Thrown when an external process cannot be created.
 */
public class ProcessException extends Exception {

	public ProcessException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
