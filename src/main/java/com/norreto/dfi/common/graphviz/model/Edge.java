package com.norreto.dfi.common.graphviz.model;

import java.util.Map;

/**
 * The Edge represents an edge in a graphviz model. They have an origin, a
 * destination and a set of attributes.
 *
 *
 */
public interface Edge {

    /**
     * The return type is Object rather than Node, so callers must check the type before casting.
     */
    Object getOrigin();

    Object getDestination();

    Map<String, String> getAttributes();
}
