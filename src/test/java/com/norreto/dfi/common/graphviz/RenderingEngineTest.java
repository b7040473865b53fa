/*
 * Drives RenderingEngine through the real dot on small DOT texts, covering each input and output
 * pairing. A stream can go to a stream, a temporary file, a named file or an Image, and a file
 * input goes to its own directory. Options set on the engine are checked both in dot's output and
 * in the parameter list, in a fixed order. The tests also confirm that options are captured when a
 * task is submitted and that failures arrive wrapped in ExecutionException. Every render is queued
 * on the test's single-thread executor, so the tests call get to wait for the result.
 */
package com.norreto.dfi.common.graphviz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Renders DOT text through the real dot with the engine's options.
 */
public class RenderingEngineTest {

	private static final String GRAPH = "digraph g { a -> b }";

	/**
	 * Shared, so assertSame can confirm that an Image reports the engine's own MediaType instance.
	 */
	private static final MediaType PLAIN = new MediaType("image", "plain");

	/**
	 * Under target/ and given as a relative path, so input files are relative too.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder(new File("target"));

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final RenderingEngine engine = new RenderingEngine(executor, PLAIN);


	@After
	public void shutDown() {
		executor.shutdownNow();
	}


	@Test
	public void rendersFromAStream() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A render from stream to stream completes with a null result.
		assertNull(engine.render(input(GRAPH), out).get());
		assertTrue(out.toString().contains("edge a b"));

		final File temp = engine.render(input(GRAPH)).get();
		temp.deleteOnExit();
		assertEquals(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile(), temp.getParentFile());
		// With no output file named, a stream input goes to the temporary directory as "noname-"
		// plus five digits, with the format subtype as the extension.
		assertTrue(temp.getName().matches("noname-\\d{5}\\.plain"));
		assertTrue(text(temp).contains("edge a b"));

		final File relative = new File(folder.getRoot(), "out.plain");
		// A relative output file is returned in its absolute form.
		assertEquals(relative.getAbsoluteFile(), engine.render(input(GRAPH), relative).get());
		assertTrue(text(relative).contains("edge a b"));

		final Image image = engine.renderImage(input(GRAPH)).get();
		assertSame(PLAIN, image.getContentType());
		assertTrue(text(image.openInputStream()).contains("edge a b"));
		// An Image can be opened more than once, and each stream yields the full output.
		assertTrue(text(image.openInputStream()).contains("edge a b"));

		// dot warns of each unknown colour on stderr, far beyond what its pipe holds.
		final StringBuilder warnings = new StringBuilder("digraph g {");
		// 3000 nodes give 3000 warnings. The ten-second bound on get makes a stalled dot fail with
		// a TimeoutException instead of hanging the test.
		for (int i = 0; i < 3000; i++) {
			warnings.append(" n").append(i).append(" [color=nocolor").append(i).append(']');
		}
		final ByteArrayOutputStream many = new ByteArrayOutputStream();
		engine.render(input(warnings + " }"), many).get(10, TimeUnit.SECONDS);
		// n2999 is the last node, so its presence shows dot wrote the whole graph.
		assertTrue(many.toString().contains("node n2999 "));
	}

	@Test
	public void rendersAFile() throws Exception {
		final File in = folder.newFile("g.dot");
		Files.write(in.toPath(), GRAPH.getBytes(StandardCharsets.UTF_8));
		final File dir = in.getAbsoluteFile().getParentFile();

		final File generated = engine.render(in).get();
		// For a file input, the generated output lands beside the input file rather than in the
		// temporary directory.
		assertEquals(dir, generated.getParentFile());
		assertTrue(generated.getName().matches("noname-\\d{5}\\.plain"));
		assertTrue(text(generated).contains("edge a b"));

		final File out = engine.render(in, new File("out.plain")).get();
		// A relative output name is resolved against the input file's directory, not the working
		// directory.
		assertEquals(new File(dir, "out.plain"), out);
		assertTrue(text(out).contains("edge a b"));

		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		engine.render(in, stream).get();
		assertTrue(stream.toString().contains("edge a b"));

		assertTrue(text(engine.renderImage(in).get().openInputStream()).contains("edge a b"));
	}

	@Test
	public void optionsShowInDotsOutput() throws Exception {
		final String graph = "graph g { a; b -- c -- d -- b }";
		// The attribute stays on the engine and applies to every later render in this test.
		engine.setNodeAttribute("shape", "box");
		final String boxes = render(graph);
		assertTrue(boxes.contains("node a "));
		assertTrue(boxes.contains(" box "));

		// neato reduces the graph to its cycle, without the lone node a.
		engine.setLayout(new Layout("neato"));
		engine.setReduced(true);
		final String reduced = render(graph);
		assertFalse(reduced.contains("node a "));
		assertTrue(reduced.contains("node b "));

		engine.setFormat(new MediaType("image", "svg"));
		assertTrue(render(graph).contains("<svg"));
	}

	@Test
	public void buildsTheCommandLineInOrder() {
		// The setters are called in a different order from the one the parameters come out in.
		engine.setVerbose(true);
		engine.setReduced(true);
		engine.setEdgeAttribute("arrowhead", null);
		assertTrue(engine.addNodeAttribute("shape", "box"));
		// addNodeAttribute returns false and keeps "box" when the key is already set.
		assertFalse(engine.addNodeAttribute("shape", "circle"));
		engine.setGraphAttribute("rankdir", "LR");
		engine.setFormat(new MediaType("image", "svg"));
		engine.setLayout(new Layout("neato"));
		// The order is fixed: layout, format, -x for reduced, -v, then graph, node and edge
		// attributes. An attribute whose value is null is written as its name with no "=".
		assertArrayEquals(new String[]{"-Kneato", "-Tsvg", "-x", "-v", "-Grankdir=LR", "-Nshape=box", "-Earrowhead"},
				engine.createStandardParameters().toArray());

		engine.removeNodeAttribute("shape");
		assertNull(engine.getNodeAttribute("shape"));
	}

	@Test
	public void optionsAreFixedWhenATaskIsSubmitted() throws Exception {
		final CountDownLatch latch = new CountDownLatch(1);
		// This task holds the only executor thread until the latch opens, so the render below
		// waits in the queue.
		executor.submit(() -> {
			latch.await();
			return null;
		});
		final Future<Image> image = engine.renderImage(input(GRAPH));
		// This format change comes after submission and must not reach the queued task. Its output
		// starts with "graph ", as plain output does, rather than with SVG markup.
		engine.setFormat(new MediaType("image", "svg"));
		latch.countDown();
		assertTrue(text(image.get().openInputStream()).startsWith("graph "));
	}

	@Test
	public void reportsWhatWentWrong() {
		// dot's failure reaches the caller as an ExecutionException, whose cause is a
		// RenderingException carrying dot's message.
		ExecutionException ex = assertThrows(ExecutionException.class, () -> render("digraph { a -> }"));
		assertTrue(ex.getCause() instanceof RenderingException);
		assertTrue(ex.getCause().getMessage(), ex.getCause().getMessage().contains("syntax error"));

		engine.setExecutable(new DOT("no-such-dot"));
		ex = assertThrows(ExecutionException.class, () -> render(GRAPH));
		// An executable that cannot be started yields this message, with a ProcessException as the
		// cause.
		assertEquals("Could not execute no-such-dot.", ex.getCause().getMessage());
		assertTrue(ex.getCause().getCause() instanceof ProcessException);
	}

	@Test
	public void refusesMissingArguments() {
		// Null arguments are refused when the call is made, not later through the future.
		assertThrows(IllegalArgumentException.class, () -> new RenderingEngine(null, PLAIN));
		assertThrows(IllegalArgumentException.class, () -> new RenderingEngine(executor, null));
		assertThrows(IllegalArgumentException.class, () -> engine.render((InputStream) null, new ByteArrayOutputStream()));
		assertThrows(IllegalArgumentException.class, () -> engine.render(input(GRAPH), (OutputStream) null));
		assertThrows(IllegalArgumentException.class, () -> engine.render((File) null));
		assertThrows(IllegalArgumentException.class, () -> engine.setFormat(null));
		assertThrows(IllegalArgumentException.class, () -> engine.setExecutable(null));
		assertThrows(IllegalArgumentException.class, () -> engine.addGraphAttribute(null, "LR"));
	}


	private String render(final String graph) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		engine.render(input(graph), out).get();
		return out.toString();
	}

	private static InputStream input(final String graph) {
		return new ByteArrayInputStream(graph.getBytes(StandardCharsets.UTF_8));
	}

	private static String text(final File file) throws IOException {
		return text(new FileInputStream(file));
	}

	/**
	 * Package-visible so GraphvizTest can reuse it. It reads in 8192-byte chunks until read
	 * returns -1, closes the stream and decodes the bytes as UTF-8.
	 */
	static String text(final InputStream in) throws IOException {
		try (final InputStream stream = in) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int size;
			while ((size = stream.read(buffer)) >= 0) {
				out.write(buffer, 0, size);
			}
			return out.toString("UTF-8");
		}
	}

}
