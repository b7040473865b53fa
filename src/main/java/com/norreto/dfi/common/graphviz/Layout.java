/*
 * Names a Graphviz layout engine as an immutable, serializable value. It equals, hashes, orders
 * and prints by its name alone, and the default layout is named dot.
 */
package com.norreto.dfi.common.graphviz;

import java.io.Serializable;

public class Layout implements Comparable<Layout>, Serializable {

	private static final long serialVersionUID = -1198756815666829281L;

	public static final Layout DEFAULT_LAYOUT = new Layout("dot");


	private final String name;


	public Layout(final String name) {
		this.name = name;
	}


	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof Layout) && equals((Layout) obj);
	}

	public boolean equals(final Layout other) {
		return (other != null)
				&& name.equals(other.name);
	}

	@Override
	public int compareTo(final Layout other) {
		// A null argument compares as -1, so this layout orders before null.
		return (other != null) ? name.compareTo(other.name) : -1;
	}

	@Override
	public String toString() {
		return name;
	}

}
