package com.norreto.dfi.common.graphviz;

/**
 * Thrown when a graph cannot be rendered: dot could not be started, failed, or the graph could not
 * be written as DOT text.
 */
public class RenderingException extends Exception {

	public RenderingException(final String message) {
		super(message);
	}

	public RenderingException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public RenderingException(final Throwable cause) {
		super(cause);
	}

}
