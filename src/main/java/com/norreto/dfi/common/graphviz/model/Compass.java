package com.norreto.dfi.common.graphviz.model;

/**
 * The Compass represents a compass point in graphviz.
 *
 *
 */
public enum Compass {
	/**
	 * Declaration order fixes ordinal() and compareTo(), so reordering these constants changes
	 * those results.
	 */
	NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST, CENTER, FOOBAR;
	

}
