/*
 * Rendered result: its media type plus a stream over its bytes.
 */
package com.norreto.dfi.common.graphviz;

import java.io.IOException;
import java.io.InputStream;

public interface Image {

	public abstract MediaType getContentType();

	public abstract InputStream openInputStream() throws IOException;

}
