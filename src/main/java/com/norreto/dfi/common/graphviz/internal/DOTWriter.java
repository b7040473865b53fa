/*
 * Serializes a Graph model into Graphviz DOT text, writing through to the wrapped Writer. The
 * public write(Graph) emits the strict/digraph/graph keywords and hands off to writeGraph, which
 * writes the optional ID and then a braced body: default graph, node and edge attribute
 * statements, node statements, edge statements and finally nested subgraphs, recursing through
 * writeSubgraph. The mutable depth counter is shared across that recursion: opening braces raise
 * it, closing braces lower it, and statements are indented by depth copies of the tab unit. A
 * completed write leaves depth where it began; a write aborted by an exception leaves it raised.
 */
package com.norreto.dfi.common.graphviz.internal;

import com.norreto.dfi.common.graphviz.model.Compass;
import com.norreto.dfi.common.graphviz.model.Edge;
import com.norreto.dfi.common.graphviz.model.Graph;
import com.norreto.dfi.common.graphviz.model.Node;
import com.norreto.dfi.common.graphviz.model.Port;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DOTWriter extends FilterWriter {
    //================================================================================
    // Properties
    //================================================================================

    /**
     * To optionally indent the generated DOT.
     */
    private final char[] tab;

    /**
     * Current brace nesting level; writeOpeningBraces increments it, writeClosingBraces decrements
     * it, and writeTabs uses it as the indentation count.
     */
    private int depth =0;

    //================================================================================
    // Constructor
    //================================================================================

    public DOTWriter(Writer out, int tabWidth) {
        super(out);
        // A negative width selects a single tab character; zero gives an empty unit and so no
        // indentation, and a width of 4 gives four spaces per level.
        if (tabWidth < 0)
            this.tab = new char[]{'\t'};
        else {
            this.tab = new char[tabWidth];
            Arrays.fill(tab, ' ');
        }
    }

    public DOTWriter(Writer out) {
        // Delegates with -1, so indentation defaults to one tab per level.
        this(out, -1);
    }

    //================================================================================
    // Methods
    //================================================================================

    public void write(Graph graph) throws IOException {
        // Keywords carry their trailing space so the ID or opening brace can follow directly, e.g.
        // a strict directed graph starts with "strict digraph ".
        if (graph.isStrict()) write("strict ");
        if (graph.isDirected()) write("digraph ");
        else write("graph ");
        // The directed flag is taken from the root graph and passed down, so every subgraph and
        // edge uses the root's edge operator whatever its own isDirected says.
        writeGraph(graph, graph.isDirected());
    }

    private void writeGraph(Graph graph, boolean directed) throws IOException {
        // Graph ID.
        {
            String id = graph.getID();
            if (id != null) {
                // The cluster_ prefix is only applied when an ID exists, so a cluster without an
                // ID is written with no prefix at all.
                if (graph.isCluster())
                    id = "cluster_"+id;
                writeID(id);
                write(' ');
            }
        }
        // Graph body.
        writeOpeningBraces();
        // Default attribute statements come before nodes and edges in the body; a null or empty
        // map writes nothing for that kind.
        writeAttributes("graph", graph.getGraphAttributes());
        writeAttributes("node", graph.getNodeAttributes());
        writeAttributes("edge", graph.getEdgeAttributes());
        {
            Collection<? extends Node> nodes = graph.getNodes();
            // Null and empty collections are both treated as having no statements to write.
            if (nodes != null && !nodes.isEmpty()) {
                for (Node node : nodes) {
                    writeTabs(depth);
                    writeNode(node);
                    writeNewLine();
                }
            }
        }
        {
            Collection<? extends Edge> edges = graph.getEdges();
            if (edges != null && !edges.isEmpty()) {
                for (Edge edge : edges) {
                    writeTabs(depth);
                    writeEdge(edge, directed);
                    writeNewLine();
                }
            }
        }
        {
            Collection<? extends Graph> subgraphs = graph.getSubgraphs();
            // Each subgraph starts on its own indented line via writeSubgraph and its body nests
            // one level deeper.
            if (subgraphs != null && !subgraphs.isEmpty())
                for (Graph subgraph : subgraphs) writeSubgraph(subgraph, directed);
        }
        // The opening brace already raised depth, so depth-1 is the indentation of the line that
        // opened this body; the root closes at depth 0 with no indentation.
        writeTabs(depth-1);
        writeClosingBraces();
    }

    private void writeSubgraph(Graph subgraph, boolean directed) throws IOException {
        writeTabs(depth);
        write("subgraph ");
        writeGraph(subgraph, directed);
    }

    private void writeAttributes(String name, Map<String,String> attributes) throws IOException {
        if (attributes != null && !attributes.isEmpty()) {
            writeTabs(depth);
            write(name);
            writeAttributeList(attributes);
        }
    }

    private void writeAttributeList(Map<String,String> attributes) throws IOException {
        // Produces a space-prefixed bracketed list in the map's iteration order, e.g. {color=red,
        // bold=""} becomes " [color=red, bold]".
        write(' ');
        write('[');
        Iterator<Map.Entry<String,String>> it = attributes.entrySet().iterator();
        if (it.hasNext()) {
            writeAttribute(it.next());
            while (it.hasNext()) {
                write(", ");
                writeAttribute(it.next());
            }
        }
        write(']');
    }

    private void writeAttribute(Map.Entry<String,String> attribute) throws IOException {
        String key = attribute.getKey();
        assert key != null && !key.isEmpty();
        writeID(key);
        String value = attribute.getValue();
        // A null or empty value writes only the key, with no '='.
        if (value != null && !value.isEmpty()) {
            write('=');
            writeID(value);
        }
    }

    /**
     * Writes ID, optional port, optional attribute list and a terminating semicolon; the caller
     * supplies the indentation and newline.
     */
    private void writeNode(Node node) throws IOException {
        writeID(node.getID());
        Port port = node.getPort();
        if (port != null)
            writePort(port);
        Map<String,String> attributes = node.getAttributes();
        if (attributes != null && !attributes.isEmpty())
            writeAttributeList(attributes);
        write(';');
    }

    private void writePort(Port port) throws IOException {
        String id = port.getID();
        Compass compass = port.getCompass();
        // A port with neither part is rejected; with both, e.g. id p and NORTH, the output after
        // the node ID is ":p:n".
        if (id == null && compass == null)
            throw new SyntaxException("A port requires at least an id or a compass.");
        if (id != null) {
            write(':');
            writeID(id);
        }
        if (compass != null) {
            write(':');
            writeCompass(compass);
        }
    }

    private void writeCompass(Compass compass) throws IOException {
        // Maps each Compass constant to its DOT compass-point text; FOOBAR writes an underscore,
        // and any constant not listed throws.
        switch (compass) {
            case NORTH:
                write('n');
                break;
            case NORTH_EAST:
                write("ne");
                break;
            case EAST:
                write('e');
                break;
            case SOUTH_EAST:
                write("se");
                break;
            case SOUTH:
                write('s');
                break;
            case SOUTH_WEST:
                write("sw");
                break;
            case WEST:
                write('w');
                break;
            case NORTH_WEST:
                write("nw");
                break;
            case CENTER:
                write('c');
                break;
            case FOOBAR:
                write('_');
                break;
            default:
                throw new SyntaxException(String.format("Unknown compass '%s'.", compass));
        }
    }

    private void writeEdge(Edge edge, boolean directed) throws IOException {
        // Get nodes.
        Object origin = edge.getOrigin();
        Object destination = edge.getDestination();
        // Validate nodes.
        if (origin == null)
            throw new SyntaxException(String.format("Edge '%s' has no origin.", edge));
        if (destination == null)
            throw new SyntaxException(String.format("Edge '%s' has no destination.", edge));
        // Write nodes.
        writeVertex(origin, directed);
        writeEdgeOp(directed);
        writeVertex(destination, directed);
        // Write attributes.
        Map<String, String> attributes = edge.getAttributes();
        if (attributes != null && !attributes.isEmpty())
            writeAttributeList(attributes);
        write(';');
    }

    private void writeVertex(Object vertex, boolean directed) throws IOException {
        // A vertex may be a raw ID string, a Node (only its ID is used, not its port or
        // attributes), or a Graph written inline as a subgraph; anything else throws.
        if (vertex instanceof String)
            writeID((String) vertex);
        else if (vertex instanceof Node)
            writeID(((Node) vertex).getID());
        else if (vertex instanceof Graph)
            writeSubgraph((Graph) vertex, directed);
        else
            throw new SyntaxException(String.format("Vertex of edge '%s' is neither a node nor a subgraph.", vertex));
    }

    private void writeEdgeOp(boolean directed) throws IOException {
        // Spaces around the operator are written here, so vertices are emitted without padding.
        if (directed) write(" -> ");
        else write(" -- ");
    }

    private void writeID(String id) throws IOException {
        // IDs are written verbatim, with no quoting or escaping, so callers must pass values that
        // are already valid DOT IDs.
        write(id);
    }

    private void writeOpeningBraces() throws IOException {
        write('{');
        writeNewLine();
        // Depth rises after the brace line, so statements inside the body are indented one level
        // deeper than the line that opened it.
        ++depth;
    }

    private void writeClosingBraces() throws IOException {
        write('}');
        writeNewLine();
        // Depth falls only after the brace is written, which is why writeGraph indents the closing
        // brace itself with depth-1.
        --depth;
    }

    private void writeNewLine() throws IOException {
        write('\n');
    }

    private void writeTabs(int n) throws IOException {
        // Writes the tab unit n times; n of zero or less writes nothing.
        for (int i=0; i<n; ++i) this.write(tab);
    }
}
