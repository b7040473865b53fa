/*
 * Renders a graph model to an image. renderAsync serializes the graph to DOT text in memory and
 * hands the bytes to the current rendering engine, whose future carries the image; render blocks
 * on that future. The engine can be replaced at any time but never set to null.
 */
package com.norreto.dfi.common.graphviz;

import com.norreto.dfi.common.graphviz.internal.DOTWriter;
import com.norreto.dfi.common.graphviz.internal.SyntaxException;
import com.norreto.dfi.common.graphviz.model.Graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Graphviz {

	private RenderingEngine renderingEngine;


	public Graphviz(final RenderingEngine renderingEngine) {
		if (renderingEngine == null) {
			throw new IllegalArgumentException("Missing a rendering engine.");
		}

		this.renderingEngine = renderingEngine;
	}


	public RenderingEngine getRenderingEngine() {
		return renderingEngine;
	}

	public void setRenderingEngine(final RenderingEngine renderingEngine) {
		if (renderingEngine == null) {
			throw new IllegalArgumentException("Missing a rendering engine.");
		}
		this.renderingEngine = renderingEngine;
	}

	public Image render(final Graph graph) throws RenderingException, InterruptedException {
		try {
			// Waits for the task; a RenderingException thrown inside the task is rethrown
			// unchanged, and any other cause is wrapped in a new one.
			return renderAsync(graph).get();
		} catch (final ExecutionException ex) {
			final Throwable cause = ex.getCause();
			if (cause instanceof RenderingException) {
				throw (RenderingException) cause;
			} else {
				throw new RenderingException("An unexpected error occured during rendering.", cause);
			}
		}
	}


	public Future<Image> renderAsync(final Graph graph) throws RenderingException {
		if (graph == null) {
			throw new IllegalArgumentException("Missing a graph.");
		}

		try (final ByteArrayOutputStream out = new ByteArrayOutputStream(1024)) {
			try (final DOTWriter writer = new DOTWriter(new OutputStreamWriter(out))) {
				writer.write(graph);
				// Flushing pushes buffered characters into the byte buffer; without it toByteArray
				// could miss the end of the graph.
				writer.flush();
				final byte[] graphData = out.toByteArray();
				// The engine reads from a byte-array copy, so closing the writer and buffer
				// afterwards does not affect the submitted task.
				return renderingEngine.renderImage(new ByteArrayInputStream(graphData));
			}
		} catch (final SyntaxException ex) {
			throw new RenderingException("The graph contains syntactial errors.", ex);
		} catch (final IOException ex) {
			throw new RenderingException(ex);
		}
	}

}
