package com.norreto.dfi.common.graphviz;

/**
 * A media type given as type and subtype, e.g. "image/png". The subtype names the Graphviz output
 * format.
 */
public class MediaType {

	private final String type;

	private final String subtype;


	public MediaType(final String type, final String subtype) {
		this.type = type;
		this.subtype = subtype;
	}


	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	@Override
	public String toString() {
		return type + "/" + subtype;
	}

}
