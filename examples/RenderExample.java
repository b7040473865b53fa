/*
 * Writes a two-node directed graph to the image file named by the first argument, "graph.png" when
 * none is given. The file name's extension becomes the subtype of the media type, and that subtype
 * picks dot's output format. The graph, its two nodes and its one edge are small records that
 * implement the model interfaces. A Graphviz wrapping a RenderingEngine renders the graph on a
 * single-thread executor, and the image's stream is then copied over the target file.
 */
import com.norreto.dfi.common.graphviz.DOT;
import com.norreto.dfi.common.graphviz.Graphviz;
import com.norreto.dfi.common.graphviz.Image;
import com.norreto.dfi.common.graphviz.MediaType;
import com.norreto.dfi.common.graphviz.RenderingEngine;
import com.norreto.dfi.common.graphviz.model.Edge;
import com.norreto.dfi.common.graphviz.model.Graph;
import com.norreto.dfi.common.graphviz.model.Node;
import com.norreto.dfi.common.graphviz.model.Port;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders a small model of its own into the file named on the command line, e.g. graph.png. The
 * file's extension is the format that dot renders.
 */
public class RenderExample {

	/**
	 * Each record component is named like an interface getter, so the generated accessor such as
	 * getID() is what implements Node.
	 */
	record ExampleNode(String getID, Port getPort, Map<String, String> getAttributes) implements Node {}

	/**
	 * Origin and destination are typed Object; main passes the Node records themselves as the
	 * edge's endpoints.
	 */
	record ExampleEdge(Object getOrigin, Object getDestination, Map<String, String> getAttributes) implements Edge {}

	record ExampleGraph(Collection<Node> getNodes, Collection<Edge> getEdges) implements Graph {
		public boolean isStrict() { return false; }
		public boolean isDirected() { return true; }
		public boolean isCluster() { return false; }
		public String getID() { return "example"; }
		/**
		 * These three maps are graph-wide defaults, which the writer emits ahead of the nodes as
		 * graph, node and edge attribute statements.
		 */
		public Map<String, String> getGraphAttributes() { return Map.of("rankdir", "LR"); }
		public Map<String, String> getNodeAttributes() { return Map.of("shape", "box"); }
		public Map<String, String> getEdgeAttributes() { return Map.of("color", "blue"); }
		public Collection<Graph> getSubgraphs() { return List.of(); }
	}

	public static void main(final String[] args) throws Exception {
		final Path file = Paths.get(args.length > 0 ? args[0] : "graph.png");
		final String name = file.getFileName().toString();
		// For "graph.png" lastIndexOf gives 5, so the subtype is "png" and the type is image/png;
		// a name with no dot gives -1 + 1 = 0 and the whole name becomes the subtype.
		final MediaType format = new MediaType("image", name.substring(name.lastIndexOf('.') + 1));
		System.out.println("dot version " + new DOT().getVersion());

		// A null port writes the node as its bare ID.
		final Node start = new ExampleNode("start", null, Map.of("style", "filled", "fillcolor", "yellow"));
		final Node end = new ExampleNode("end", null, Map.of("shape", "ellipse"));
		final Graph graph = new ExampleGraph(List.of(start, end), List.of(new ExampleEdge(start, end, Map.of("label", "go"))));

		// The executor's thread is not a daemon, so the finally block must shut it down or the JVM
		// keeps running after main returns.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// render blocks until dot has finished and returns the whole result as an Image.
			final Image image = new Graphviz(new RenderingEngine(executor, format)).render(graph);
			try (InputStream in = image.openInputStream()) {
				// Without REPLACE_EXISTING, Files.copy throws if the file is already there.
				Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			}
			// The content type is the MediaType passed in above, printed through its toString as
			// type/subtype.
			System.out.println("Wrote " + file + " as " + image.getContentType());
		} finally {
			executor.shutdown();
		}
	}

}
