/*
 * Builds Graph models from anonymous Node, Port and Edge objects and the mutable TestGraph. Some
 * tests compare DOTWriter's text exactly; others pass the model through Graphviz to the real dot
 * with the "plain" format. Plain output lists lines such as "node a ..." and "edge a b ...", so
 * the assertions only search that text for substrings. Malformed models must fail as a
 * RenderingException that wraps the writer's SyntaxException, while bad DOT that dot itself
 * rejects must carry dot's message.
 */
package com.norreto.dfi.common.graphviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norreto.dfi.common.graphviz.internal.DOTWriter;
import com.norreto.dfi.common.graphviz.internal.SyntaxException;
import com.norreto.dfi.common.graphviz.model.Compass;
import com.norreto.dfi.common.graphviz.model.Edge;
import com.norreto.dfi.common.graphviz.model.Graph;
import com.norreto.dfi.common.graphviz.model.Node;
import com.norreto.dfi.common.graphviz.model.Port;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

/**
 * Writes a caller's Graph model as DOT and renders it through the real dot.
 */
public class GraphvizTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets its own executor,
	 * which shutDown stops afterwards.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final Graphviz graphviz = new Graphviz(new RenderingEngine(executor, new MediaType("image", "plain")));


	@After
	public void shutDown() {
		executor.shutdownNow();
	}


	@Test
	public void rendersAModel() throws Exception {
		final TestGraph graph = new TestGraph(false, false, false, "g");
		graph.nodes.add(node("a", null, "shape", "box"));
		graph.nodes.add(node("b", null));
		graph.edges.add(edge("a", "b"));

		final String plain = text(graphviz.render(graph));
		assertTrue(plain, plain.contains("node a ") && plain.contains(" box ") && plain.contains("node b ") && plain.contains("edge a b "));
		// The asynchronous path must produce byte-for-byte the same output as the blocking one.
		assertEquals(plain, text(graphviz.renderAsync(graph).get()));
	}

	@Test
	public void writesNestedGraphsAsSubgraphs() throws Exception {
		// The constructor arguments are strict, directed, cluster and id; a cluster with id "s" is
		// written as "subgraph cluster_s".
		final TestGraph cluster = new TestGraph(false, true, true, "s");
		cluster.nodes.add(node("c", null));
		// A non-cluster subgraph with a null id is written as an anonymous "subgraph {".
		final TestGraph target = new TestGraph(false, true, false, null);
		target.nodes.add(node("d", null));
		final TestGraph graph = new TestGraph(true, true, false, "g");
		graph.graphAttributes.put("rankdir", "LR");
		graph.nodeAttributes.put("shape", "box");
		graph.edgeAttributes.put("color", "red");
		final Node a = node("a", port("p1", Compass.NORTH_EAST), "label", "A");
		graph.nodes.add(a);
		// The destination is a graph, so the edge is written with that subgraph inline and its
		// attributes after the closing brace; dot then expands it into an edge to each member,
		// which is why "edge a d" appears.
		graph.edges.add(edge(a, target, "style", "dashed"));
		graph.subgraphs.add(cluster);

		// With a tab width of 2, each nesting level indents two spaces. The defaults are written
		// on one line, and the node's port prints as id then compass, "a:p1:ne".
		assertEquals("strict digraph g {\n"
				+ "  graph [rankdir=LR]  node [shape=box]  edge [color=red]  a:p1:ne [label=A];\n"
				+ "  a ->   subgraph {\n"
				+ "    d;\n"
				+ "  }\n"
				+ " [style=dashed];\n"
				+ "  subgraph cluster_s {\n"
				+ "    c;\n"
				+ "  }\n"
				+ "}\n", dot(graph, 2));

		final String plain = text(graphviz.render(graph));
		assertTrue(plain, plain.contains("node c ") && plain.contains("edge a d "));
	}

	@Test
	public void writesEveryCompassPoint() throws Exception {
		final TestGraph graph = new TestGraph(false, false, false, null);
		for (final Compass compass : Compass.values()) {
			graph.nodes.add(node("a", port(null, compass)));
		}
		// A tab width of 0 gives no indentation, and an undirected, non-strict graph with no id
		// opens with "graph {". A port with no id writes only the compass, and each of the ten
		// compass values gets its own line, in declaration order, even though every line repeats
		// node a.
		assertEquals("graph {\na:n;\na:ne;\na:e;\na:se;\na:s;\na:sw;\na:w;\na:nw;\na:c;\na:_;\n}\n", dot(graph, 0));
	}

	@Test
	public void reportsWhatWentWrong() {
		final TestGraph graph = new TestGraph(false, true, false, "g");
		// The writer accepts the ID "->" but dot refuses it, so render must report dot's own
		// "syntax error" text.
		graph.nodes.add(node("->", null));
		final RenderingException rejected = assertThrows(RenderingException.class, () -> graphviz.render(graph));
		assertTrue(rejected.getMessage(), rejected.getMessage().contains("syntax error"));

		final TestGraph badPort = new TestGraph(false, true, false, "g");
		// A port with neither id nor compass cannot be written.
		badPort.nodes.add(node("a", port(null, null)));
		assertSyntaxFault(badPort);
		// A null origin, a null destination and an endpoint that is an Integer are each refused by
		// the writer.
		for (final Edge edge : Arrays.asList(edge(null, "b"), edge("a", null), edge("a", 1))) {
			final TestGraph badEdge = new TestGraph(false, true, false, "g");
			badEdge.edges.add(edge);
			assertSyntaxFault(badEdge);
		}

		// A null graph is an argument error, not a RenderingException.
		assertThrows(IllegalArgumentException.class, () -> graphviz.renderAsync(null));
	}


	/**
	 * The fault surfaces from renderAsync itself, before any task is submitted.
	 */
	private void assertSyntaxFault(final Graph graph) {
		// The writer's SyntaxException arrives as the cause of the RenderingException.
		final RenderingException ex = assertThrows(RenderingException.class, () -> graphviz.renderAsync(graph));
		assertTrue(ex.getCause() instanceof SyntaxException);
	}

	/**
	 * Writes the model without dot, and reads the text only after the writer has been closed.
	 */
	private static String dot(final Graph graph, final int tabWidth) throws IOException {
		final StringWriter out = new StringWriter();
		try (final DOTWriter writer = new DOTWriter(out, tabWidth)) {
			writer.write(graph);
		}
		return out.toString();
	}

	private static String text(final Image image) throws IOException {
		// The shared reader consumes the whole stream and closes it.
		return RenderingEngineTest.text(image.openInputStream());
	}

	private static Map<String, String> attributes(final String... keysAndValues) {
		final Map<String, String> attributes = new LinkedHashMap<>();
		// Arguments are taken as key-value pairs, so an odd count fails on keysAndValues[i + 1].
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// LinkedHashMap keeps insertion order, so the attributes are written in the order
			// given, which the exact-text comparisons depend on.
			attributes.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return attributes;
	}

	private static Node node(final String id, final Port port, final String... attributes) {
		return new Node() {
			public String getID() { return id; }
			public Port getPort() { return port; }
			// Each call builds a fresh map from the captured varargs.
			public Map<String, String> getAttributes() { return attributes(attributes); }
		};
	}

	private static Port port(final String id, final Compass compass) {
		return new Port() {
			public String getID() { return id; }
			public Compass getCompass() { return compass; }
		};
	}

	private static Edge edge(final Object origin, final Object destination, final String... attributes) {
		return new Edge() {
			public Object getOrigin() { return origin; }
			public Object getDestination() { return destination; }
			public Map<String, String> getAttributes() { return attributes(attributes); }
		};
	}

	/**
	 * The caller's side of the model, as small as the tests need.
	 */
	private static class TestGraph implements Graph {

		private final boolean strict, directed, cluster;

		private final String id;

		/**
		 * These fields are left package-visible so tests can fill them directly; insertion order
		 * fixes the written order.
		 */
		final Map<String, String> graphAttributes = new LinkedHashMap<>(), nodeAttributes = new LinkedHashMap<>(), edgeAttributes = new LinkedHashMap<>();

		final List<Node> nodes = new ArrayList<>();

		final List<Edge> edges = new ArrayList<>();

		final List<Graph> subgraphs = new ArrayList<>();

		TestGraph(final boolean strict, final boolean directed, final boolean cluster, final String id) {
			this.strict = strict;
			this.directed = directed;
			this.cluster = cluster;
			this.id = id;
		}

		public boolean isStrict() { return strict; }
		public boolean isDirected() { return directed; }
		public boolean isCluster() { return cluster; }
		public String getID() { return id; }
		public Map<String, String> getGraphAttributes() { return graphAttributes; }
		public Map<String, String> getNodeAttributes() { return nodeAttributes; }
		public Map<String, String> getEdgeAttributes() { return edgeAttributes; }
		public Collection<Node> getNodes() { return nodes; }
		public Collection<Edge> getEdges() { return edges; }
		public Collection<Graph> getSubgraphs() { return subgraphs; }
	}

}
