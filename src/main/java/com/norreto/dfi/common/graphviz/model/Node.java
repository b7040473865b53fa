package com.norreto.dfi.common.graphviz.model;

import java.util.Map;

/**
 * The Node represents a node in a graphviz model.
 *
 *
 */
public interface Node {

    String getID();

    Port getPort();

    /**
     * Attribute values are Strings, so any other value must be converted before it is stored.
     */
    Map<String, String> getAttributes();
}
