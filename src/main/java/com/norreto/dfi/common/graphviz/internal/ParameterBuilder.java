/*
 * Accumulates command-line arguments in order and hands them out as a String array. Each append
 * method formats one argument, adds it to the list and returns the builder so calls can be
 * chained; toArray snapshots the list in insertion order. The list given to the constructor is
 * used directly, so appends are visible to whoever holds it, and a null list is replaced by an
 * empty LinkedList.
 */
package com.norreto.dfi.common.graphviz.internal;

import java.util.LinkedList;
import java.util.List;

public class ParameterBuilder {
    //================================================================================
    // Properties
    //================================================================================

    private final List<String> parameters;

    //================================================================================
    // Constructor
    //================================================================================

    public ParameterBuilder(List<String> parameters) {
        this.parameters = parameters != null ? parameters : new LinkedList<String>();
    }

    public ParameterBuilder() {
        this(null);
    }

    //================================================================================
    // Methods
    //================================================================================

    public ParameterBuilder appendOption(char option) {
        StringBuilder parameter = new StringBuilder();
        // Produces the flag alone, e.g. 'v' gives "-v".
        parameter.append('-').append(option);
        parameters.add(parameter.toString());
        return this; // Fluent API.
    }

    public ParameterBuilder appendOption(String option) {
        if (option == null)
            throw new IllegalArgumentException("Missing an option.");
        StringBuilder parameter = new StringBuilder();
        // Multi-character options get the same single dash, e.g. "version" gives "-version".
        parameter.append('-').append(option);
        parameters.add(parameter.toString());
        return this; // Fluent API.
    }

    public ParameterBuilder appendOption(char option, String value) {
        StringBuilder parameter = new StringBuilder();
        // The value follows with no separator, e.g. 'T' and "png" give "-Tpng"; a null value
        // leaves just "-T".
        parameter.append('-').append(option);
        if (value != null)
            parameter.append(value);
        parameters.add(parameter.toString());
        return this; // Fluent API.
    }

    public ParameterBuilder appendOption(char option, String key, String value) {
        if (key == null)
            throw new IllegalArgumentException("Missing a key.");
        StringBuilder parameter = new StringBuilder();
        // Builds key=value settings, e.g. 'G', "rankdir", "LR" gives "-Grankdir=LR"; a null value
        // drops the '=' and gives "-Grankdir".
        parameter.append('-').append(option);
        parameter.append(key);
        if (value != null)
            parameter.append('=').append(value);
        parameters.add(parameter.toString());
        return this; // Fluent API.
    }

    public ParameterBuilder appendParameter(String parameter) {
        if (parameter == null)
            throw new IllegalArgumentException("Missing a parameter.");
        // Empty arguments and those containing a space are wrapped in double quotes, e.g. my
        // graph.dot becomes "my graph.dot" with the quotes included, and an empty argument becomes
        // a pair of quotes; only the space character triggers quoting.
        if (parameter.isEmpty() || parameter.indexOf(' ') >= 0) {
            StringBuilder builder = new StringBuilder();
            builder.append('"').append(parameter).append('"');
            parameters.add(builder.toString());
        } else {
            parameters.add(parameter);
        }
        return this; // Fluent API.
    }

    public String[] toArray() {
        // The array is sized to the list and newly created on each call, so later appends do not
        // change an array already returned.
        return parameters.toArray(new String[parameters.size()]);
    }
}
