/*
 * The outcome of running a cell: a value with its Type and a truncated flag, plus a duration, a
 * graph and an id that may each be null. The three-argument constructor leaves those three null,
 * while Jackson uses the six-argument one. Duration and graph can be set after construction; the
 * other fields are fixed.
 */
package com.datastax.studio.notebook.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

/**
 * The result of a cell run: its values, their type, whether they were truncated, how long the
 * run took and, for vertices and edges, the subgraph around them.
 */
public class Result {

    public enum Type {
        EDGE,
        EMPTY,
        GRAPH,
        HETEROGENEOUS,
        HTML,
        LIST,
        MAP,
        MISC,
        NULL,
        NUMBER,
        PROFILE,
        PROPERTY,
        STRING,
        VERTEX,
        PATH,
        MAP_ENTRY,
    }

    private final Object value;
    private final Type type;
    private final boolean truncated;
    /**
     * Boxed so that an unknown duration stays null; setDuration fills it in later.
     */
    private Long duration;
    /**
     * Not final, so the graph around vertices and edges can be attached after the result is made,
     * through setGraph.
     */
    private Map<String, Set> graph;
    private final String id;

    public Result(Object value, Type type, boolean truncated) {
        this(value, type, truncated, null, null, null);
    }

    @JsonCreator
    public Result(
            @JsonProperty("value") Object value,
            @JsonProperty("type") Type type,
            @JsonProperty("truncated") boolean truncated,
            @JsonProperty("duration") Long duration,
            @JsonProperty("graph") Map<String, Set> graph,
            @JsonProperty("id") String id) {
        this.value = value;
        this.type = type;
        this.truncated = truncated;
        this.duration = duration;
        this.graph = graph;
        this.id = id;
    }

    /**
     * Returns this for chaining; for example, new Result(v, Type.NUMBER, false).setDuration(12)
     * yields that result with duration 12.
     */
    public Result setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void setGraph(Map<String, Set> graph) {
        this.graph = graph;
    }

    public Object getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public Long getDuration() {
        return duration;
    }

    public Map<String, Set> getGraph() {
        return graph;
    }

    public String getId() {
        return id;
    }
}
