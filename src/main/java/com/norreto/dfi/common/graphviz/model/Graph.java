/*
 * Describes a graphviz graph through getters for its strict, directed and cluster flags, an ID,
 * graph-, node- and edge-level attribute maps, its nodes and edges, and nested subgraphs.
 */
package com.norreto.dfi.common.graphviz.model;

import java.util.Collection;
import java.util.Map;

/**
 * The Graph represents a graph structure within a model.
 *
 *
 */
public interface Graph {

    boolean isStrict();

    boolean isDirected();

    boolean isCluster();

    String getID();

    Map<String, String> getGraphAttributes();

    Map<String, String> getNodeAttributes();

    Map<String, String> getEdgeAttributes();

    Collection<? extends Node> getNodes();

    Collection<? extends Edge> getEdges();

    /**
     * Each subgraph is itself a Graph, so graphs can nest to any depth.
     */
    Collection<? extends Graph> getSubgraphs();
}
