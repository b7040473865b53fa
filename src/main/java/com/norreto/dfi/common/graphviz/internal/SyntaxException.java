package com.norreto.dfi.common.graphviz.internal;

import java.io.IOException;

/**
 * Thrown by DOTWriter when a part of the model cannot be expressed in DOT.
 */
public class SyntaxException extends IOException {
    //================================================================================
    // Constructor
    //================================================================================

    public SyntaxException(String message) {
        super(message);
    }
}
