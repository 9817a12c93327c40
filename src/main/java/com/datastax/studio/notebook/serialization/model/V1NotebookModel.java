/*
 * Defines the plain objects that notebooks are written to and read from with protostuff: a
 * notebook holds its cells, each cell holds its code, view settings, run status and result, and a
 * result may carry a graph of vertices and edges. Each persisted field's @Tag number fixes its
 * field number in the serialized form. Tags must therefore stay unique across a class and its
 * superclasses, and must not be renumbered once data has been stored. Several classes extend
 * SerializedEntity, which is where the id read by Vertex, Edge and VertexProperty comes from. The
 * classes hold no logic beyond toString, equals, hashCode and default values.
 */
package com.datastax.studio.notebook.serialization.model;

import com.datastax.studio.common.serialization.SerializedEntity;
import com.google.common.collect.Lists;

import io.protostuff.Tag;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// store POJOs for serialization
public final class V1NotebookModel {
  public static final class Notebook extends SerializedEntity {
    @Tag(10)
    public String connectionId;
    @Tag(11)
    public String name;
    @Tag(12)
    public Instant created;
    @Tag(13)
    public Instant lastUsed;
    @Tag(14)
    public boolean favorite;
    /**
     * Starts as an empty list rather than null, so code that walks the cells of a newly built
     * notebook needs no null check.
     */
    @Tag(15)
    public List<NotebookCell> cells = new LinkedList<>();

    public static final class NotebookCell extends SerializedEntity {

      /**
       * Unlike the cell itself, this does not extend SerializedEntity, so it carries no id of its
       * own and is stored only as part of the cell's chartSettings field.
       */
      public static final class ChartSettings {

        @Override
        public String toString() {
          return "ChartSettings{" + "xAxisSettings=" + xAxisSettings + ", yAxisSettings="
              + yAxisSettings + '}';
        }

        public static final class AxisSetting extends SerializedEntity {
          @Tag(10)
          public String key;
          @Tag(11)
          public String label;

          @Override
          public String toString() {
            return "AxisSetting{" + "key='" + key + '\'' + ", label='" + label + '\'' + '}';
          }
        }

        @Tag(100)
        public List<AxisSetting> xAxisSettings = new LinkedList<>();
        @Tag(101)
        public List<AxisSetting> yAxisSettings = new LinkedList<>();
      }

      public static final class GraphSettings {

        @Override
        public String toString() {
          return "GraphSettings{" + "defaultLabelTemplate='" + defaultLabelTemplate + '\''
              + ", labelTemplates=" + labelTemplates + ", positions=" + positions + ", requestId='"
              + requestId + '\'' + ", position=" + position + ", scale=" + scale + '}';
        }

        /**
         * Integer coordinate pair used both as the values of the positions map and as the single
         * position field; unset coordinates are 0.
         */
        public static final class XYPosition {
          @Tag(10)
          public int x;
          @Tag(11)
          public int y;
        }

        @Tag(10)
        public String defaultLabelTemplate;
        /**
         * HashMap, so the iteration order, and the order toString prints, is not fixed.
         */
        @Tag(11)
        public Map<String, String> labelTemplates = new HashMap<>();
        @Tag(12)
        public Map<String, XYPosition> positions = new HashMap<>();
        @Tag(13)
        public String requestId;
        @Tag(14)
        public XYPosition position;
        /**
         * Boxed so it can be null when no scale was recorded, which is distinct from a stored 0.0.
         */
        @Tag(15)
        public Double scale;
      }

      public static final class Result extends SerializedEntity {

        @Override
        public String toString() {
          return "Result{" + "value=" + value + ", type=" + type + ", truncated=" + truncated
              + ", graph=" + graph + ", duration=" + duration + '}';
        }

        /**
         * Protostuff writes enums by ordinal by default, so new constants belong at the end;
         * reordering would change what stored values read back as.
         */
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

        /**
         * Declared as Object so a result can hold a payload of any shape; type records which shape
         * it is.
         */
        @Tag(10)
        public Object value;
        @Tag(11)
        public Type type;
        @Tag(12)
        public boolean truncated;
        @Tag(13)
        public Graph graph;
        /**
         * Boxed, so null stands for no recorded duration rather than zero.
         */
        @Tag(14)
        public Long duration;
      }

      public enum Status {
        UNKNOWN,
        ERROR,

        CANCELLED,
        RUNNING,
        SUCCESS,
      }

      public enum DataViewType {
        AREA,
        BAR,
        LINE,
        PIE,
        SCATTER,
        TABLE,
        RAW,
        GRAPH,
        PATH,
        TEXT,
      }

      public enum GremlinExecutionEngine {
        ANALYTIC,
        REALTIME;
      }

      /**
       * New cells start with validations on and code shown; these are the only fields given
       * non-default values.
       */
      public NotebookCell() {
        validationsEnabled = true;
        cellCodeHidden = false;
      }

      @Override
      public String toString() {
        return "NotebookCell{" + "status=" + status + ", code='" + code + '\'' + ", language='"
            + language + '\'' + ", result=" + result + ", msg='" + msg + '\'' + ", dataViewType="
            + dataViewType + ", validationsEnabled=" + validationsEnabled + ", cellCodeHidden="
            + cellCodeHidden + ", chartSettings=" + chartSettings + ", graphSettings="
            + graphSettings + ", gremlinExecutionEngine=" + gremlinExecutionEngine
            + ", errorDetails=" + errorDetails + ", cellHeight=" + cellHeight + ", editorHeight="
            + editorHeight + '}';
      }

      @Tag(10)
      public Status status;
      @Tag(11)
      public String code;
      @Tag(12)
      public String language;
      @Tag(13)
      public Result result;
      @Tag(14)
      public String msg;
      @Tag(15)
      public DataViewType dataViewType;
      @Tag(16)
      public boolean validationsEnabled;
      @Tag(17)
      public boolean cellCodeHidden;
      @Tag(18)
      public ChartSettings chartSettings;
      @Tag(19)
      public GraphSettings graphSettings;
      @Tag(20)
      public GremlinExecutionEngine gremlinExecutionEngine;
      @Tag(21)
      public StudioError errorDetails;
      @Tag(22)
      public Integer cellHeight;
      @Tag(23)
      public Integer editorHeight;
    }

    /**
     * Metrics nest through their own nested map, so metrics and each Metrics' nested map form a
     * tree keyed by name, and LinkedHashMap keeps each level in insertion order.
     */
    public static final class TraversalMetrics {
      public TraversalMetrics() {

      }

      @Override
      public String toString() {
        return "TraversalMetrics{" + "metrics=" + metrics + ", totalDuration=" + totalDuration + '}';
      }

      public static final class Metrics extends SerializedEntity {
        public Metrics() {
          // Same value a long field already defaults to; the assignment only makes the starting
          // duration explicit.
          duration = 0;
        }

        @Override
        public String toString() {
          return "Metrics{" + "duration=" + duration + ", name='" + name + '\'' + ", counts="
              + counts + ", nested=" + nested + ", annotations=" + annotations + '}';
        }

        @Tag(10)
        public long duration;
        @Tag(11)
        public String name;
        /**
         * The three maps are final: they can be filled after construction but never replaced. A
         * serializer must therefore populate them in place.
         */
        @Tag(12)
        public final Map<String, Long> counts = new LinkedHashMap<>();
        @Tag(13)
        public final Map<String, Metrics> nested = new LinkedHashMap<>();
        @Tag(14)
        public final Map<String, Object> annotations = new LinkedHashMap<>();
      }

      @Tag(10)
      public final Map<String, Metrics> metrics = new LinkedHashMap<String, Metrics>();
      @Tag(11)
      public long totalDuration;
    }

    public static final class Path {
      @Override
      public String toString() {
        return "Path{" + "objects=" + objects + ", labels=" + labels + '}';
      }

      public Path() {

      }

      @Tag(10)
      public final List<Object> objects;
      @Tag(11)
      public final List<Set<String>> labels;

      {
        // An instance initializer runs before the body of every constructor, so both final lists
        // are assigned exactly once however the object is created.
        objects = Lists.newArrayList();
        labels = Lists.newArrayList();
      }
    }
  }

  public static final class Graph {
    public enum Direction {
      OUT,
      IN,
      BOTH,
    }

    public Graph() {

    }

    /**
     * Base for vertices, edges and properties; its label uses tag 10, and the subclasses number
     * their tags from 100 up so they do not collide with it.
     */
    public abstract static class GraphElement extends SerializedEntity {
      public GraphElement() {

      }

      @Override
      public String toString() {
        return "GraphElement{" + "label='" + label + '\'' + '}';
      }

      @Tag(10)
      public String label;
    }

    public static final class Vertex extends GraphElement {

      @Tag(100)
      public List<VertexProperty> properties = new LinkedList<>();

      @Override
      public String toString() {
        return "Vertex{" + "id ='" + id + '\'' + ",label='" + label + '\'' + ",properties="
            + properties + '}';
      }
    }

    public static final class Edge extends GraphElement {

      /**
       * Each edge holds whole Vertex objects for both ends, not just their ids.
       */
      @Tag(101)
      public Vertex inVertex;
      @Tag(102)
      public Vertex outVertex;

      @Tag(103)
      public Map<String, Property> properties = new HashMap<>();

      @Override
      public String toString() {
        return "Edge{" + "id ='" + id + '\'' + ",label='" + label + '\'' + ", inVertex=" + inVertex
            + ", outVertex=" + outVertex + ", properties=" + properties + '}';
      }
    }

    /**
     * Equality here depends only on the inherited id and overrides Property's key-and-value rule.
     */
    public static final class VertexProperty<V> extends Property<V> {

      @Override
      public boolean equals(Object o) {
        if (this == o)
          return true;
        if (o == null || getClass() != o.getClass())
          return false;
        VertexProperty<?> that = (VertexProperty<?>) o;
        // Two vertex properties with the same id are equal even when their keys or values differ,
        // and two with null ids are equal.
        return id != null ? id.equals(that.id) : that.id == null;
      }

      @Override
      public int hashCode() {
        return id != null ? id.hashCode() : 0;
      }

      @Override
      public String toString() {
        return "VertexProperty{" + "key='" + key + '\'' + ", value=" + value + ", properties="
            + properties + '}';
      }

      /**
       * Tag 200 keeps clear of Property's 100 and 101 and GraphElement's 10, all of which this
       * class inherits.
       */
      @Tag(200)
      public List<Property> properties = new LinkedList<>();
    }

    public static class Property<V> extends GraphElement {

      @Override
      public boolean equals(Object o) {
        if (this == o)
          return true;
        // getClass must match exactly, so a Property is never equal to a VertexProperty with the
        // same key and value.
        if (o == null || getClass() != o.getClass())
          return false;

        Property<?> property = (Property<?>) o;

        if (key != null ? !key.equals(property.key) : property.key != null)
          return false;

        return value != null ? value.equals(property.value) : property.value == null;
      }

      @Override
      public int hashCode() {
        // Combines key and value hashes the usual way: a null key and null value give 0, and a
        // null key with value hash 5 gives 31*0+5=5.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
      }

      @Override
      public String toString() {
        return "Property{" + "key='" + key + '\'' + ", value=" + value + '}';
      }

      @Tag(100)
      public String key;

      @Tag(101)
      public V value;
    }

    @Tag(100)
    public Map<String, Vertex> vertices = new HashMap<>();

    @Tag(101)
    public Map<String, Edge> edges = new HashMap<>();
  }

  /**
   * A serializable record of an error kept on a cell; it is a separate class from
   * com.datastax.studio.common.errors.StudioError, which the services throw.
   */
  public static final class StudioError {
    @Override
    public String toString() {
      return "ErrorDetails{" + "errorCode=" + errorCode + ", httpStatusCode=" + httpStatusCode
          + ", message='" + message + '\'' + '}';
    }

    public StudioError() {

    }

    @Tag(100)
    public int errorCode;
    @Tag(101)
    public int httpStatusCode;
    @Tag(102)
    public String message;
  }
}
