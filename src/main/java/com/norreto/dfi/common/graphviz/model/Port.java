package com.norreto.dfi.common.graphviz.model;

/**
 * The Port represents a port of a graphviz node. A port has an ID and a
 * {@link Compass}.
 *
 *
 */
public interface Port {

	String getID();

	/**
	 * Because Compass is an enum, only its declared constants or null can be returned.
	 */
	Compass getCompass();
}
