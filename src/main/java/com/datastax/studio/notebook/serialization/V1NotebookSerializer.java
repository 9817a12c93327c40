/*
 * Converts notebooks in both directions between the in-memory Notebook model and the
 * V1NotebookModel form. The toCurrent* methods read a V1 model into Notebook, NotebookCell,
 * ViewSettings and Result objects, and the toSerialized* methods do the reverse. Cell results are
 * arbitrary objects, so toCurrentResultValue and toSerializedResultValue dispatch on runtime type
 * and recurse through lists, maps, map entries, paths and traversal metrics, passing java.* values
 * through unchanged. Graph elements are rebuilt inside TinkerGraph instances, either one shared
 * graph passed down or a temporary one opened per element. Most conversion failures are logged and
 * the value dropped rather than thrown.
 */
package com.datastax.studio.notebook.serialization;

import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.common.serialization.ProtocolBuffersJsonSerializer;
import com.datastax.studio.notebook.model.DisplayTraversalMetrics;
import com.datastax.studio.notebook.model.Notebook;
import com.datastax.studio.notebook.model.NotebookCell;
import com.datastax.studio.notebook.model.Result;
import com.datastax.studio.notebook.model.ViewSettings;
import com.datastax.studio.notebook.serialization.model.ListWithNulls;
import com.datastax.studio.notebook.serialization.model.V1NotebookModel;
import com.datastax.studio.util.graphson.DSEGraphIdUtil;
import com.google.common.collect.Lists;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.process.traversal.Path;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.MutablePath;
import org.apache.tinkerpop.gremlin.process.traversal.util.Metrics;
import org.apache.tinkerpop.gremlin.process.traversal.util.MutableMetrics;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalMetrics;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.detached.DetachedProperty;
import org.apache.tinkerpop.gremlin.structure.util.detached.DetachedVertexProperty;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ProtocolBuffersJsonSerializer} for {@link Notebook}
 */
public final class V1NotebookSerializer
        extends ProtocolBuffersJsonSerializer<Notebook, V1NotebookModel.Notebook> {

    /**
     * Shared by every conversion method; most bad input is reported here instead of being thrown.
     */
    final static Logger logger = LoggerFactory.getLogger(V1NotebookSerializer.class);

    public V1NotebookSerializer() {
        // Hands the serialized model class to the base serializer, which pairs it with toCurrent
        // and toSerialized.
        super(V1NotebookModel.Notebook.class);
    }

    /**
     * Returns the unique identifier for this version of the notebook serializer
     * @return "json_notebook_v1"
     */
    @Override
    public String id() {
        return "json_notebook_v1";
    }

    /**
     * Reports the in-memory type this serializer produces and accepts, matching the first generic
     * parameter of the base class.
     */
    @Override
    public Class serializesType() {
        return Notebook.class;
    }

    /**
     * Builds a Notebook from the V1 model by copying scalar fields through the builder, then
     * converting cells; a null model yields null rather than an empty notebook.
     */
    @Override
    protected Notebook toCurrent(V1NotebookModel.Notebook _notebook) {
        if (_notebook == null) {
            return null;
        }
        Notebook.Builder builder = Notebook.builder();
        builder.connectionId(_notebook.connectionId).favorite(_notebook.favorite)
                .lastUsedTime(_notebook.lastUsed).createdTime(_notebook.created).id(_notebook.id)
                .name(_notebook.name);
        // toCurrentCells rejects null, so the guard here lets a notebook with no cell list load
        // with no cells instead of failing.
        if (_notebook.cells != null) {
            builder.addCells(toCurrentCells(_notebook.cells));
        }
        return builder.build();
    }

    /**
     * Mirror of toCurrent: copies the scalar fields onto a fresh V1 model and converts each cell
     * in its existing order.
     */
    @Override
    protected V1NotebookModel.Notebook toSerialized(Notebook notebook) {
        if (notebook == null) {
            return null;
        }
        V1NotebookModel.Notebook _notebook = new V1NotebookModel.Notebook();
        _notebook.connectionId = notebook.getConnectionId();
        _notebook.created = notebook.getCreated();
        _notebook.lastUsed = notebook.getLastUsed();
        _notebook.favorite = notebook.isFavorite();
        _notebook.name = notebook.getName();
        _notebook.id = notebook.getId();
        if (notebook.getCells() != null) {
            // Collecting into a LinkedList keeps cell order, so cell N in memory is cell N in the
            // written notebook.
            _notebook.cells = notebook.getCells().stream()
                    .map(this::toSerializedCell)
                    .collect(Collectors.toCollection(LinkedList::new));
        }
        return _notebook;
    }

    /**
     * Converts every cell in order; unlike toCurrent this throws on a null list, so callers must
     * check first.
     */
    List<NotebookCell> toCurrentCells(List<V1NotebookModel.Notebook.NotebookCell> _cells) {
        if (_cells == null) {
            throw new IllegalArgumentException("Cannot convert null cells");
        }
        return _cells.stream().map(this::toCurrentCell)
                     .collect(Collectors.toCollection(LinkedList::new));
    }

    /**
     * Rebuilds one cell: copies identity and code fields, maps enums by constant name, assembles
     * ViewSettings from flat V1 fields, then converts the result last so a result failure can
     * override status and error.
     */
    NotebookCell toCurrentCell(V1NotebookModel.Notebook.NotebookCell _cell) {
        NotebookCell.Builder builder = NotebookCell.builder();
        builder.id(_cell.id)
               .code(_cell.code)
               .language(_cell.language)
               .message(_cell.msg);
        // Set before the result is converted on purpose; if that conversion throws, the catch
        // below replaces this error with a server error.
        builder.associatedError(toCurrentErrorDetails(_cell.errorDetails));

        if (_cell.gremlinExecutionEngine != null) {
            // Enums are matched by constant name, so valueOf throws IllegalArgumentException if
            // the V1 and current enums ever differ; these calls sit outside the try, so such a
            // mismatch fails the whole cell.
            builder.gremlinExecutionEngine(
                    NotebookCell.GremlinExecutionEngine.valueOf(_cell.gremlinExecutionEngine.name())
            );
        }
        if (_cell.status != null) {
            builder.status(NotebookCell.Status.valueOf(_cell.status.name()));
        }
        if (_cell.dataViewType != null) {
            builder.dataViewType(NotebookCell.DataViewType.valueOf(_cell.dataViewType.name()));

        }
        // The V1 cell stores view settings as flat fields; they are regrouped here into the nested
        // ViewSettings object that toSerializedViewSettings later flattens again.
        ViewSettings.CodeSettings codeSettings = new ViewSettings.CodeSettings(_cell.cellCodeHidden);
        ViewSettings.ValidationSettings validationSettings =
                new ViewSettings.ValidationSettings(_cell.validationsEnabled);
        ViewSettings.ChartSettings chartSettings = toCurrentChartSettings(_cell.chartSettings);
        ViewSettings.GraphSettings graphSettings = toCurrentGraphSettings(_cell.graphSettings);
        ViewSettings viewSettings = new ViewSettings(
                chartSettings,
                graphSettings,
                codeSettings,
                validationSettings,
                _cell.cellHeight,
                _cell.editorHeight
        );
        builder.viewSettings(viewSettings);
        // Only the result conversion is guarded: a malformed stored result degrades this one cell
        // to ERROR status with no result, instead of aborting the load of the whole notebook.
        try {
            builder.result(toCurrentResult(_cell.result));
        } catch (Exception ex) {
            logger.error("Error de-serializing cell result: ", ex);
            builder.status(NotebookCell.Status.ERROR);
            builder.associatedError(Optional.of(StudioError.serverError(
                    String.format("Studio encountered an error when attempting to handle the result: %s",
                            ex.getMessage()))
            ));
            builder.result(null);
        }
        return builder.build();
    }

    /**
     * Maps a stored error to an Optional, so a cell with no error gets Optional.empty() rather
     * than null.
     */
    Optional<StudioError> toCurrentErrorDetails(V1NotebookModel.StudioError _errorDetails) {
        if (_errorDetails == null) {
            return Optional.empty();
        }
        StudioError errorDetails =
                new StudioError(_errorDetails.httpStatusCode, _errorDetails.errorCode,
                        _errorDetails.message);

        return Optional.of(errorDetails);
    }

    /**
     * Converts stored graph view settings; a missing positions map becomes an empty map while a
     * missing single position stays null.
     */
    ViewSettings.GraphSettings toCurrentGraphSettings(
            V1NotebookModel.Notebook.NotebookCell.GraphSettings _graphSettings) {
        if (_graphSettings == null) {
            return null;
        }
        Map<String, ViewSettings.GraphSettings.XYPosition> positions = new HashMap<>();
        if (_graphSettings.positions != null) {
            _graphSettings.positions.forEach((key, _coordinate) -> {
                ViewSettings.GraphSettings.XYPosition coordinate =
                        new ViewSettings.GraphSettings.XYPosition(_coordinate.x, _coordinate.y);
                positions.put(key, coordinate);
            });
        }
        ViewSettings.GraphSettings.XYPosition position = null;
        if (_graphSettings.position != null) {
            position = new ViewSettings.GraphSettings.XYPosition(_graphSettings.position.x,
                    _graphSettings.position.y);
        }
        return new ViewSettings.GraphSettings(
                _graphSettings.defaultLabelTemplate,
                _graphSettings.labelTemplates,
                positions,
                position,
                _graphSettings.requestId,
                _graphSettings.scale
        );
    }

    /**
     * Converts a stored result; a NULL-typed result becomes a one-element list holding null, and
     * any stored value is ignored in that case, so a query that returned null still displays one
     * row.
     */
    Result toCurrentResult(V1NotebookModel.Notebook.NotebookCell.Result _result) {
        if (_result == null) {
            return null;
        }
        Object result = null;
        if (V1NotebookModel.Notebook.NotebookCell.Result.Type.NULL.equals(_result.type)) {
            List listWithNull = Lists.newArrayList();
            listWithNull.add(null);
            result = listWithNull;
        } else {
            // Non-NULL results go through the generic type dispatch, so nested graphs, lists and
            // maps are rebuilt recursively.
            result = toCurrentResultValue(_result.value);
        }
        return new Result(
                result,
                _result.type != null ? Result.Type.valueOf(_result.type.name()) : null,
                _result.truncated,
                _result.duration,
                toCurrentSubGraphResult(_result.graph),
                _result.id
        );
    }

    /**
     * Converts both axis lists; note the ChartSettings constructor takes x first, though y is
     * converted first here.
     */
    ViewSettings.ChartSettings toCurrentChartSettings(
            V1NotebookModel.Notebook.NotebookCell.ChartSettings _chartSettings) {
        if (_chartSettings == null) {
            return null;
        }
        List<ViewSettings.ChartSettings.AxisSetting> yAxisSettings =
                toCurrentAxisSettings(_chartSettings.yAxisSettings);
        List<ViewSettings.ChartSettings.AxisSetting> xAxisSettings =
                toCurrentAxisSettings(_chartSettings.xAxisSettings);
        return new ViewSettings.ChartSettings(xAxisSettings, yAxisSettings);
    }

    /**
     * Always returns a list, never null: a missing V1 list yields an empty LinkedList, and order
     * is kept.
     */
    List<ViewSettings.ChartSettings.AxisSetting> toCurrentAxisSettings(
            List<V1NotebookModel.Notebook.NotebookCell.ChartSettings.AxisSetting> _axisSettings) {
        List<ViewSettings.ChartSettings.AxisSetting> axisSettings = new LinkedList<>();
        if (_axisSettings != null) {
            _axisSettings.stream().forEach(_axisSetting -> {
                ViewSettings.ChartSettings.AxisSetting axisSetting =
                        new ViewSettings.ChartSettings.AxisSetting(_axisSetting.id, _axisSetting.key,
                                _axisSetting.label);
                axisSettings.add(axisSetting);
            });
        }
        return axisSettings;
    }

    /**
     * Rebuilds the result's sub-graph into a temporary TinkerGraph, then copies its elements into
     * two sets keyed "vertices" and "edges", the same keys toSerializedGraph(Map) reads back.
     */
    Map<String, Set> toCurrentSubGraphResult(V1NotebookModel.Graph _graph) {
        if (_graph == null) {
            return null;
        }
        Map<String, Set> subGraphMap = new HashMap<>();
        // try-with-resources closes the TinkerGraph once the element sets are filled, so callers
        // get element objects from a graph that is already closed.
        try (Graph graph = TinkerGraph.open()) {
            if (_graph.vertices != null) {
                // Vertices are added before edges so that edges find their endpoints already in
                // the graph instead of creating them again.
                toCurrentVertices(_graph, graph);
            }
            if (_graph.edges != null) {
                toCurrentEdges(_graph, graph);
            }
            Set<Vertex> vertices = new HashSet<>();
            graph.vertices().forEachRemaining(vertices::add);
            subGraphMap.put("vertices", vertices);
            Set<Edge> edges = new HashSet<>();
            graph.edges().forEachRemaining(edges::add);
            subGraphMap.put("edges", edges);
        } catch (Exception e) {
            logger.error("Error converting graph to serialized graph", e);
        }
        return subGraphMap;
    }

    /**
     * Adds each stored edge to the shared graph, skipping any edge whose out vertex is missing.
     */
    void toCurrentEdges(V1NotebookModel.Graph _graph, Graph graph) {
        _graph.edges.values().stream().forEach(_edge -> {
            if (_edge.outVertex != null) {
                // Only convert edges that have an out vertex
                toCurrentEdge(graph, _edge);
            }
        });
    }

    /**
     * Adds one edge: each endpoint is looked up in the graph by id, created from the embedded
     * vertex data if absent, and the edge is added only if both endpoints resolve; with a null
     * graph a temporary TinkerGraph is opened and closed before returning.
     */
    Edge toCurrentEdge(Graph graph, V1NotebookModel.Graph.Edge _edge) {
        Edge edge = null;
        Vertex inV = null;
        Vertex outV = null;
        boolean createdGraph = false;
        try {
            if (graph == null) {
                graph = TinkerGraph.open();
                createdGraph = true;
            }
            if (_edge.inVertex != null && _edge.inVertex.id != null) {
                // Looking the vertex up first avoids adding a second vertex with the same id,
                // which is what happens when several edges share an endpoint.
                Iterator<Vertex> it = graph.vertices(_edge.inVertex.id);
                if (it.hasNext()) {
                    inV = it.next();
                }
                if (inV == null && _edge.inVertex != null) {
                    inV = toCurrentVertex(graph, _edge.inVertex);
                }
            }
            if (_edge.outVertex != null && _edge.outVertex.id != null) {
                Iterator<Vertex> it = graph.vertices(_edge.outVertex.id);
                if (it.hasNext()) {
                    outV = it.next();
                }
                if (outV == null && _edge.outVertex != null) {
                    outV = toCurrentVertex(graph, _edge.outVertex);
                }
            }
            if (outV != null && inV != null) {
                // The stored edge id is passed as T.id so that the rebuilt edge keeps the same
                // identifier as before.
                edge = outV.addEdge(_edge.label, inV, T.id, _edge.id);
                if (_edge.properties != null) {
                    Edge finalEdge = edge;
                    _edge.properties.values().stream()
                            .forEach(_property -> finalEdge.property(_property.key, _property.value));
                }
            }
            // Reached when either endpoint is missing or lacks an id; the edge is then dropped and
            // null returned.
            if (edge == null) {
                logger.error(String.format("Missing vertices to associate with edge with id: %s", _edge));
            }
        } finally {
            // Only a graph opened by this method is closed; a caller's graph stays open for
            // further edges.
            if (createdGraph && graph != null) {
                try {
                    graph.close();
                } catch (Exception e) {
                    logger.error("Unexpected exception closing graph", e);
                }
            }
        }
        return edge;
    }

    /**
     * Adds every stored vertex to the given graph, in the iteration order of the V1 vertex map.
     */
    void toCurrentVertices(V1NotebookModel.Graph _graph, Graph graph) {
        _graph.vertices.values().stream()
                .forEach(_vertex -> toCurrentVertex(graph, _vertex));
    }

    /**
     * Adds one vertex with its stored label and id, then its properties with their ids and
     * meta-properties; with a null graph a temporary TinkerGraph is opened and closed before the
     * vertex is returned.
     */
    Vertex toCurrentVertex(Graph graph, V1NotebookModel.Graph.Vertex _vertex) {
        Vertex vertex = null;
        boolean createdGraph = false;
        try {
            if (graph == null) {
                graph = TinkerGraph.open();
                createdGraph = true;
            }
            vertex = graph.addVertex(T.label, _vertex.label, T.id, _vertex.id);
            Vertex finalVertex = vertex;
            // _vertex.properties is iterated without a null check, so a stored vertex must carry a
            // non-null (possibly empty) property list.
            _vertex.properties.stream().forEach(_vertexProperty -> {
                VertexProperty vertexProperty =
                        finalVertex.property(VertexProperty.Cardinality.list, _vertexProperty.key,
                                _vertexProperty.value, T.id, _vertexProperty.id);
                if (_vertexProperty.properties != null) {
                    List<V1NotebookModel.Graph.Property> properties = _vertexProperty.properties;
                    properties.stream().forEach(
                            property -> vertexProperty.property(property.key, property.value));
                }
            });
        } finally {
            if (graph != null && createdGraph) {
                try {
                    graph.close();
                } catch (Exception e) {
                    logger.warn("Unexpected error closing graph", e);
                }
            }
        }
        return vertex;
    }

    /**
     * Flattens one cell into the V1 form; enums are matched by constant name, and error details,
     * view settings and result are written only when present.
     */
    V1NotebookModel.Notebook.NotebookCell toSerializedCell(NotebookCell cell) {
        V1NotebookModel.Notebook.NotebookCell _cell = new V1NotebookModel.Notebook.NotebookCell();
        _cell.code = cell.getCode();
        _cell.id = cell.getId();
        _cell.language = cell.getLanguage();
        _cell.msg = cell.getMsg();
        // Only a present Optional is written, so an absent error is stored as a missing field, not
        // an empty object.
        if (cell.getErrorDetails() != null && cell.getErrorDetails().isPresent()) {
            _cell.errorDetails = toSerializedErrorDetails(cell.getErrorDetails());
        }
        if (cell.getGremlinExecutionEngine() != null) {
            _cell.gremlinExecutionEngine = V1NotebookModel.Notebook.NotebookCell.GremlinExecutionEngine
                    .valueOf(cell.getGremlinExecutionEngine().name());
        }
        if (cell.getDataViewType() != null) {
            _cell.dataViewType = V1NotebookModel.Notebook.NotebookCell.DataViewType.valueOf(cell.getDataViewType().name());
        }
        if (cell.getStatus() != null) {
            _cell.status = V1NotebookModel.Notebook.NotebookCell.Status.valueOf(cell.getStatus().name());
        }
        if (cell.getViewSettings() != null) {
            // Writes the view settings straight onto _cell rather than returning a new object,
            // because V1 keeps them as cell fields.
            toSerializedViewSettings(cell.getViewSettings(), _cell);
        }
        if (cell.getResult() != null) {
            _cell.result = toSerializedResult(cell.getResult());
        }
        return _cell;
    }

    /**
     * Maps a present error to the V1 error fields; a null or empty Optional yields null.
     */
    V1NotebookModel.StudioError toSerializedErrorDetails(Optional<StudioError> maybeErrorDetails) {
        if (maybeErrorDetails != null && maybeErrorDetails.isPresent()) {
            StudioError errorDetails = maybeErrorDetails.get();
            V1NotebookModel.StudioError _errorDetails = new V1NotebookModel.StudioError();
            _errorDetails.errorCode = errorDetails.code;
            _errorDetails.httpStatusCode = errorDetails.status;
            _errorDetails.message = errorDetails.getMessage();
            return _errorDetails;
        }
        return null;
    }

    /**
     * Builds the stored result; a null value is left unset, and the sub-graph is always passed on
     * since toSerializedGraph(Map) turns null into null.
     */
    V1NotebookModel.Notebook.NotebookCell.Result toSerializedResult(Result result) {
        if (result == null) {
            return null;
        }
        V1NotebookModel.Notebook.NotebookCell.Result _result =
                new V1NotebookModel.Notebook.NotebookCell.Result();
        if (result.getType() != null) {
            _result.type = V1NotebookModel.Notebook.NotebookCell.Result.Type
                    .valueOf(result.getType().name());
        }
        _result.truncated = result.isTruncated();
        if (result.getValue() != null) {
            _result.value = toSerializedResultValue(result.getValue());
        }
        _result.id = result.getId();
        _result.graph = toSerializedGraph(result.getGraph());
        _result.duration = result.getDuration();
        return _result;
    }

    /**
     * Rebuilds a stored value by runtime type, recursing into containers; values whose class name
     * starts with "java" pass through unchanged, and any other type is logged and becomes null.
     */
    Object toCurrentResultValue(Object _resultValue) {
        if (_resultValue == null) {
            return null;
        }

        Object resultValue = null;
        if (_resultValue instanceof V1NotebookModel.Graph) {
            resultValue = toCurrentGraph((V1NotebookModel.Graph) _resultValue);
        } else if (_resultValue instanceof V1NotebookModel.Graph.Vertex) {
            resultValue = toCurrentVertex(null, (V1NotebookModel.Graph.Vertex) _resultValue);
        } else if (_resultValue instanceof V1NotebookModel.Graph.Edge) {
            resultValue = toCurrentEdge(null, (V1NotebookModel.Graph.Edge) _resultValue);
        } else if (_resultValue instanceof V1NotebookModel.Graph.Property) {
            resultValue = toCurrentProperty((V1NotebookModel.Graph.Property) _resultValue);
        } else if (_resultValue instanceof Map) {
            resultValue = toCurrentMap((Map) _resultValue);
        } else if (_resultValue instanceof Map.Entry) {
            resultValue = toCurrentMapEntry((Map.Entry) _resultValue);
        } else if (_resultValue instanceof List) {
            resultValue = toCurrentList((List) _resultValue);
        } else if (_resultValue instanceof ListWithNulls) {
            // ListWithNulls is the wrapper toSerializedList writes; it is unwrapped to a plain
            // list here and then converted element by element.
            resultValue = toCurrentList(((ListWithNulls) _resultValue).toListWithNulls());
        } else if (_resultValue instanceof V1NotebookModel.Notebook.TraversalMetrics) {
            resultValue = toCurrentTraversalMetrics((V1NotebookModel.Notebook.TraversalMetrics) _resultValue);
        } else if (_resultValue instanceof V1NotebookModel.Notebook.Path) {
            resultValue = toCurrentPath((V1NotebookModel.Notebook.Path) _resultValue);
        } else if (_resultValue.getClass().getName().startsWith("java")) {
            resultValue = _resultValue;
        } else {
            logger.error(String.format("Received unsupported _result value type %s",
                    _resultValue.getClass().getName()));
        }
        return resultValue;
    }

    /**
     * Rebuilds metrics in a LinkedHashMap keyed by metric id so step order from the stored map is
     * kept; metrics that convert to null are skipped.
     */
    TraversalMetrics toCurrentTraversalMetrics(V1NotebookModel.Notebook.TraversalMetrics _traversalMetrics) {
        if (_traversalMetrics == null) {
            return null;
        }
        LinkedHashMap<String, Metrics> metricsMap = new LinkedHashMap<>();
        for (V1NotebookModel.Notebook.TraversalMetrics.Metrics _metric : _traversalMetrics.metrics.values()) {
            Metrics metrics = toCurrentMetrics(_metric);
            if (metrics != null) {
                metricsMap.put(metrics.getId(), metrics);
            }
        }
        // totalDuration is handed over as stored; toSerializedTraversalMetrics writes it in
        // nanoseconds.
        return new DisplayTraversalMetrics(metricsMap, _traversalMetrics.totalDuration);
    }

    /**
     * Recursively rebuilds one metric with its duration in nanoseconds, its counts, its nested
     * metrics and its annotations; counts, nested and annotations are read without null checks, so
     * all three maps must be present.
     */
    MutableMetrics toCurrentMetrics(V1NotebookModel.Notebook.TraversalMetrics.Metrics _metric) {
        if (_metric == null) {
            return null;
        }
        MutableMetrics metrics = new MutableMetrics(_metric.id, _metric.name);
        metrics.setDuration(_metric.duration, TimeUnit.NANOSECONDS);
        _metric.counts.forEach((_key, _count) -> metrics.setCount(_key, _count));
        _metric.nested.forEach((_key, _nestedMetrics) -> metrics.addNested(toCurrentMetrics(_nestedMetrics)));
        _metric.annotations.forEach((_key, o) -> {
            // Annotation values go through the generic dispatch; a value that converts to null is
            // logged and left off the metric.
            Object annotationValue = toCurrentResultValue(o);
            if (annotationValue != null) {
                metrics.setAnnotation(_key, annotationValue);
            } else {
                logger.error(String.format("Could not convert metric annotation value: %s", o));
            }
        });
        return metrics;
    }

    /**
     * Rebuilds a path by pairing each object with the label set at the same index, so labels must
     * have at least as many entries as objects.
     */
    Path toCurrentPath(V1NotebookModel.Notebook.Path _path) {
        MutablePath path = (MutablePath) MutablePath.make();
        for (int index = 0; index < _path.objects.size(); index++) {
            path.extend(toCurrentResultValue(_path.objects.get(index)), _path.labels.get(index));
        }
        return path;
    }

    /**
     * Converts each element in order; an element that fails to convert is kept as null, so the
     * list length is preserved.
     */
    List toCurrentList(List _list) {
        List list = new LinkedList();
        _list.stream().forEach(_o -> {
            Object listElement = toCurrentResultValue(_o);
            list.add(listElement);
        });
        return list;
    }

    /**
     * Converts key and value independently; either may come out null, and the entry is kept
     * anyway.
     */
    Object toCurrentMapEntry(Map.Entry _mapEntry) {
        Object key = toCurrentResultValue(_mapEntry.getKey());
        Object value = toCurrentResultValue(_mapEntry.getValue());
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    /**
     * Rebuilds a map into a HashMap, so entry order is not kept; entries with a key that converts
     * to null are dropped and logged.
     */
    Map toCurrentMap(Map _map) {
        Map map = new HashMap();
        _map.forEach((_key, _value) -> {
            Object key = toCurrentResultValue(_key);
            Object value = toCurrentResultValue(_value);
            if (key != null) {
                // A null original value is dropped silently, while a non-null value that failed to
                // convert is logged; for {"a": null, "b": x} with x unconvertible, both entries
                // vanish but only "b" is logged.
                if (value != null) {
                    map.put(key, value);
                } else if (_value != null) {
                    logger.error(String.format("Could not convert Map serialized resultValue value type: %s", _value));
                }
            } else {
                logger.error(String.format("Could not convert Map serialized resultValue key type: %s", _key));
            }
        });
        return map;
    }

    /**
     * Converts a stored property to a detached one; vertex properties are checked first so they
     * keep their id and meta-properties.
     */
    Property toCurrentProperty(V1NotebookModel.Graph.Property _property) {
        if (_property == null) {
            return null;
        } else if (_property instanceof V1NotebookModel.Graph.VertexProperty) {
            Map<String, Object> metaProperties = new HashMap<>();
            V1NotebookModel.Graph.VertexProperty _vertexProperty = (V1NotebookModel.Graph.VertexProperty) _property;
            if (_vertexProperty.properties != null) {
                _vertexProperty.properties.stream().forEach(o -> {
                    V1NotebookModel.Graph.Property _prop = (V1NotebookModel.Graph.Property) o;
                    // Meta-properties with a null key are skipped; for a repeated key the last one
                    // read wins.
                    if (_prop.key != null) {
                        metaProperties.put(_prop.key, _prop.value);
                    }
                });
            }
            return new DetachedVertexProperty(_vertexProperty.id, _vertexProperty.key, _vertexProperty.value,
                    metaProperties);
        }
        return new DetachedProperty(_property.key, _property.value);
    }

    /**
     * Rebuilds a whole stored graph into a new TinkerGraph that stays open; unlike toCurrentEdges
     * every edge is passed on, and edges without usable endpoints are logged and dropped by
     * toCurrentEdge.
     */
    Graph toCurrentGraph(V1NotebookModel.Graph _graph) {
        if (_graph == null) {
            return null;
        }
        Graph graph = TinkerGraph.open();
        if (_graph.vertices != null) {
            _graph.vertices.values().stream().forEach(_vertex -> toCurrentVertex(graph, _vertex));
        }
        if (_graph.edges != null) {
            _graph.edges.values().stream().forEach(_edge -> toCurrentEdge(graph, _edge));
        }
        return graph;
    }

    /**
     * Inverse of toCurrentResultValue: dispatches on runtime type and recurses, passing java.*
     * values through and logging other types as unsupported with null in their place.
     */
    Object toSerializedResultValue(Object resultValue) {
        if (resultValue == null) {
            return null;
        }

        Object _resultValue = null;
        if (resultValue instanceof Graph) {
            _resultValue = toSerializedGraph((Graph) resultValue);
        } else if (resultValue instanceof Vertex) {
            _resultValue = toSerializedVertex((Vertex) resultValue);
        } else if (resultValue instanceof Edge) {
            // With no model graph, the edge's endpoint vertices are serialized inline instead of
            // being looked up.
            _resultValue = toSerializedEdge(null, (Edge) resultValue);
        } else if (resultValue instanceof Property) {
            // VertexProperty is a Property, so it must be tested first or its id and
            // meta-properties would be lost.
            if (resultValue instanceof VertexProperty) {
                _resultValue = toSerializedVertexProperty((VertexProperty) resultValue);
            } else {
                _resultValue = toSerializedProperty((Property) resultValue);
            }
        } else if (resultValue instanceof Map) {
            _resultValue = toSerializedMap((Map) resultValue);
        } else if (resultValue instanceof List) {
            // Lists are wrapped in ListWithNulls, the form toCurrentResultValue unwraps on the way
            // back.
            _resultValue = toSerializedList((List) resultValue);
        } else if (resultValue instanceof TraversalMetrics) {
            _resultValue = toSerializedTraversalMetrics((TraversalMetrics) resultValue);
        } else if (resultValue instanceof Map.Entry) {
            _resultValue = toSerializedMapEntry((Map.Entry) resultValue);
        } else if (resultValue instanceof Path) {
            _resultValue = toSerializedPath((Path) resultValue);
        } else if (resultValue.getClass().getName().startsWith("java")) {
            _resultValue = resultValue;
        } else {
            logger.error(String.format("Received unsupported result value type %s",
                    resultValue.getClass().getName()));
        }
        return _resultValue;
    }

    /**
     * Serializes total and per-step durations in nanoseconds and stores each metric under its id,
     * so two metrics with the same id keep only the later one.
     */
    V1NotebookModel.Notebook.TraversalMetrics toSerializedTraversalMetrics(TraversalMetrics traversalMetrics) {
        if (traversalMetrics == null) {
            return null;
        }
        V1NotebookModel.Notebook.TraversalMetrics _traversalMetrics =
                new V1NotebookModel.Notebook.TraversalMetrics();
        _traversalMetrics.totalDuration = traversalMetrics.getDuration(TimeUnit.NANOSECONDS);
        if (traversalMetrics.getMetrics() != null) {
            for (int index = 0; index < traversalMetrics.getMetrics().size(); index++) {
                Metrics metrics = traversalMetrics.getMetrics(index);
                V1NotebookModel.Notebook.TraversalMetrics.Metrics _metrics = toSerializedMetrics(metrics);
                _traversalMetrics.metrics.put(_metrics.id, _metrics);
            }
        }
        return _traversalMetrics;
    }

    /**
     * Copies id, counts, nanosecond duration and name, then recurses into nested metrics;
     * annotation values are copied as they are without type conversion.
     */
    V1NotebookModel.Notebook.TraversalMetrics.Metrics toSerializedMetrics(Metrics metrics) {
        if (metrics == null) {
            return null;
        }
        V1NotebookModel.Notebook.TraversalMetrics.Metrics _metrics =
                new V1NotebookModel.Notebook.TraversalMetrics.Metrics();
        _metrics.id = metrics.getId();
        _metrics.counts.putAll(metrics.getCounts());
        _metrics.duration = metrics.getDuration(TimeUnit.NANOSECONDS);
        _metrics.name = metrics.getName();
        if (metrics.getAnnotations() != null) {
            metrics.getAnnotations().forEach((key, value) -> {
                _metrics.annotations.put(key, value);
            });
        }
        if (metrics.getNested() != null) {
            for (Metrics nested : metrics.getNested()) {
                V1NotebookModel.Notebook.TraversalMetrics.Metrics _nested = toSerializedMetrics(nested);
                _metrics.nested.put(_nested.id, _nested);
            }
        }
        return _metrics;
    }

    /**
     * Serializes a path, skipping null objects and objects that fail to convert while keeping each
     * kept object paired with the label set of its original index.
     */
    V1NotebookModel.Notebook.Path toSerializedPath(Path path) {
        if (path == null) {
            return null;
        }
        V1NotebookModel.Notebook.Path _path = new V1NotebookModel.Notebook.Path();
        if (path.objects() != null) {
            for (int index = 0; index < path.objects().size(); index++) {
                Object o = path.objects().get(index);
                if (o != null) {
                    Object _o = toSerializedResultValue(path.objects().get(index));
                    if (_o != null) {
                        // Returns the objects gathered so far when labels run short; with three
                        // objects and two label sets, at most two pairs are written.
                        if (path.labels().size() <= index) {
                            logger.error("There are not as many path label lists as there are path objects");
                            return _path;
                        }
                        // Labels and objects are appended together, so the two stored lists always
                        // have equal length; for objects [a, null, b] the stored pairs are a and b
                        // with labels 0 and 2.
                        _path.labels.add(path.labels().get(index));
                        _path.objects.add(_o);
                    } else {
                        logger.error(String.format("Could not map Path object %s to a serialized representation", o));
                    }
                } else {
                    logger.warn("Came across null path element");
                }
            }
        }
        return _path;
    }

    /**
     * Serializes key and value separately; either may come out null, and the entry is still
     * returned.
     */
    Map.Entry toSerializedMapEntry(Map.Entry mapEntry) {
        Object _key = toSerializedResultValue(mapEntry.getKey());
        Object _value = toSerializedResultValue(mapEntry.getValue());
        return new AbstractMap.SimpleEntry<>(_key, _value);
    }

    /**
     * Serializes each element in order and keeps nulls, so positions line up on reading back.
     */
    ListWithNulls toSerializedList(List list) {
        List _list = new LinkedList();
        list.stream().forEach(o -> {
            Object listElement = toSerializedResultValue(o);
            _list.add(listElement);
        });
        return new ListWithNulls(_list);
    }

    /**
     * Same rules as toCurrentMap: HashMap order, null-key results dropped and logged, null values
     * dropped and logged only when the original value was non-null.
     */
    Map toSerializedMap(Map map) {
        Map _map = new HashMap();
        map.forEach((key, value) -> {
            Object _key = toSerializedResultValue(key);
            Object _value = toSerializedResultValue(value);
            if (_key != null) {
                if (_value != null) {
                    _map.put(_key, _value);
                } else if (value != null) {
                    logger.error(String.format("Could not convert Map _resultValue value type: %s",
                            value.getClass().getName()));
                }
            } else {
                logger.error(String.format("Could not convert Map _resultValue key type: %s",
                        key != null ? key.getClass().getName() : null));
            }
        });
        return _map;
    }

    /**
     * Serializes a full graph; vertices are done first because toSerializedEdges looks endpoints
     * up in _graph.vertices.
     */
    V1NotebookModel.Graph toSerializedGraph(Graph graph) {
        if (graph == null) {
            return null;
        }
        V1NotebookModel.Graph _graph = new V1NotebookModel.Graph();
        _graph.vertices = toSerializedVertices(graph.vertices());
        _graph.edges = toSerializedEdges(_graph, graph.edges());
        return _graph;
    }

    /**
     * Keys edges by their string id, so two edges with the same id keep only the later one.
     */
    Map<String, V1NotebookModel.Graph.Edge> toSerializedEdges(V1NotebookModel.Graph _graph, Iterator<Edge> edges) {
        if (edges == null) {
            return null;
        }
        Map<String, V1NotebookModel.Graph.Edge> _edges = new HashMap<>();
        while (edges.hasNext()) {
            V1NotebookModel.Graph.Edge _edge = toSerializedEdge(_graph, edges.next());
            _edges.put(_edge.id, _edge);
        }
        return _edges;
    }

    /**
     * Keys vertices by the formatted id from toSerializedVertex, the same key toSerializedEdge
     * uses to find endpoints.
     */
    Map<String, V1NotebookModel.Graph.Vertex> toSerializedVertices(Iterator<Vertex> vertices) {
        if (vertices == null) {
            return null;
        }
        Map<String, V1NotebookModel.Graph.Vertex> _vertices = new HashMap<>();
        while (vertices.hasNext()) {
            Vertex vertex = vertices.next();
            V1NotebookModel.Graph.Vertex _vertex = toSerializedVertex(vertex);
            _vertices.put(_vertex.id, _vertex);
        }
        return _vertices;
    }

    /**
     * Writes view settings onto the flat cell fields; code and validations are read without null
     * checks, so both must be set on any non-null ViewSettings.
     */
    void toSerializedViewSettings(ViewSettings viewSettings,
            V1NotebookModel.Notebook.NotebookCell _cell) {
        if (viewSettings != null) {
            _cell.cellCodeHidden = viewSettings.code.hidden;
            _cell.validationsEnabled = viewSettings.validations.enabled;
            _cell.chartSettings = toSerializedChartSettings(viewSettings.chart);
            _cell.graphSettings = toSerializedGraphSettings(viewSettings.graph);
            _cell.cellHeight = viewSettings.cellHeight;
            _cell.editorHeight = viewSettings.editorHeight;
        }
    }

    /**
     * Copies label templates, scale and request id directly, and copies positions point by point
     * into new V1 coordinate objects.
     */
    V1NotebookModel.Notebook.NotebookCell.GraphSettings toSerializedGraphSettings(ViewSettings.GraphSettings graphSettings) {
        if (graphSettings == null) {
            return null;
        }
        V1NotebookModel.Notebook.NotebookCell.GraphSettings _graphSettings =
                new V1NotebookModel.Notebook.NotebookCell.GraphSettings();
        _graphSettings.defaultLabelTemplate = graphSettings.defaultLabelTemplate;
        _graphSettings.labelTemplates = graphSettings.labelTemplates;
        _graphSettings.scale = graphSettings.scale;
        _graphSettings.requestId = graphSettings.requestId;
        ViewSettings.GraphSettings.XYPosition position = null;
        if (graphSettings.position != null) {
            _graphSettings.position = new V1NotebookModel.Notebook.NotebookCell.GraphSettings.XYPosition();
            _graphSettings.position.x = graphSettings.position.x;
            _graphSettings.position.y = graphSettings.position.y;
        }
        if (graphSettings.positions != null) {
            // Null coordinates are skipped, so a key mapped to null is simply absent after a round
            // trip.
            graphSettings.positions.forEach((key, coordinate) -> {
                if (coordinate != null) {
                    V1NotebookModel.Notebook.NotebookCell.GraphSettings.XYPosition _coordinate = new V1NotebookModel.Notebook.NotebookCell.GraphSettings.XYPosition();
                    _coordinate.x = coordinate.x;
                    _coordinate.y = coordinate.y;
                    _graphSettings.positions.put(key, _coordinate);
                }
            });
        }
        return _graphSettings;
    }

    /**
     * Converts both axis lists; a missing list becomes an empty one through
     * toSerializedAxisSettings.
     */
    V1NotebookModel.Notebook.NotebookCell.ChartSettings toSerializedChartSettings(ViewSettings.ChartSettings chartSettings) {
        if (chartSettings == null) {
            return null;
        }
        List<V1NotebookModel.Notebook.NotebookCell.ChartSettings.AxisSetting> _yAxisSettings =
                toSerializedAxisSettings(chartSettings.yAxisSettings);
        List<V1NotebookModel.Notebook.NotebookCell.ChartSettings.AxisSetting> _xAxisSettings =
                toSerializedAxisSettings(chartSettings.xAxisSettings);
        V1NotebookModel.Notebook.NotebookCell.ChartSettings _chartSettings =
                new V1NotebookModel.Notebook.NotebookCell.ChartSettings();
        _chartSettings.yAxisSettings = _yAxisSettings;
        _chartSettings.xAxisSettings = _xAxisSettings;
        return _chartSettings;
    }

    /**
     * Always returns a list, empty when the input is null, copying id, key and label for each axis
     * in order.
     */
    List<V1NotebookModel.Notebook.NotebookCell.ChartSettings.AxisSetting> toSerializedAxisSettings(
            List<ViewSettings.ChartSettings.AxisSetting> axisSettings) {
        List<V1NotebookModel.Notebook.NotebookCell.ChartSettings.AxisSetting> _axisSettings =
                new LinkedList<>();
        if (axisSettings != null) {
            axisSettings.stream().forEach(axisSetting -> {
                V1NotebookModel.Notebook.NotebookCell.ChartSettings.AxisSetting _axisSetting =
                        new V1NotebookModel.Notebook.NotebookCell.ChartSettings.AxisSetting();
                _axisSetting.id = axisSetting.id;
                _axisSetting.key = axisSetting.key;
                _axisSetting.label = axisSetting.label;
                _axisSettings.add(_axisSetting);
            });
        }
        return _axisSettings;
    }

    /**
     * Serializes the "vertices"/"edges" map built by toCurrentSubGraphResult; elements of any
     * other type in the sets are skipped.
     */
    V1NotebookModel.Graph toSerializedGraph(Map<String, Set> graph) {
        if (graph == null) {
            return null;
        }
        V1NotebookModel.Graph _graph = new V1NotebookModel.Graph();
        if (graph.get("vertices") != null) {
            graph.get("vertices").stream().forEach(o -> {
                if (o instanceof Vertex) {
                    V1NotebookModel.Graph.Vertex _vertex = toSerializedVertex((Vertex) o);
                    _graph.vertices.put(_vertex.id, _vertex);
                }
            });
        }
        if (graph.get("edges") != null) {
            // Runs after all vertices are in _graph, so each edge finds its endpoints by formatted
            // id.
            graph.get("edges").stream().forEach(o -> {
                if (o instanceof Edge) {
                    V1NotebookModel.Graph.Edge _edge = toSerializedEdge(_graph, (Edge) o);
                    _graph.edges.put(_edge.id, _edge);
                }
            });
        }
        return _graph;
    }

    /**
     * Serializes an edge with its properties; with a model graph the endpoints are looked up by
     * formatted id, otherwise they are serialized inline, and an endpoint not found is left unset.
     */
    V1NotebookModel.Graph.Edge toSerializedEdge(V1NotebookModel.Graph _graph, Edge edge) {
        V1NotebookModel.Graph.Edge _edge = new V1NotebookModel.Graph.Edge();
        _edge.id = edge.id().toString();
        _edge.label = edge.label();
        if (edge.keys() != null) {
            toSerializedEdgeProperties(edge, _edge);
        }
        if (edge.inVertex() != null) {
            V1NotebookModel.Graph.Vertex _vertex = null;
            if (_graph != null) {
                // The lookup key is built with the same DSEGraphIdUtil.format call as
                // toSerializedVertex, which is what makes this match work.
                _vertex = _graph.vertices.get(DSEGraphIdUtil.format(edge.inVertex()));
            } else {
                _vertex = toSerializedVertex(edge.inVertex());
            }
            if (_vertex != null) {
                _edge.inVertex = _vertex;
            }
        }
        if (edge.outVertex() != null) {
            V1NotebookModel.Graph.Vertex _vertex = null;
            if (_graph != null) {
                _vertex = _graph.vertices.get(DSEGraphIdUtil.format(edge.outVertex()));
            } else {
                _vertex = toSerializedVertex(edge.outVertex());
            }
            if (_vertex != null) {
                _edge.outVertex = _vertex;
            }
        }
        return _edge;
    }

    @SuppressWarnings("unchecked")
    void toSerializedEdgeProperties(Edge edge, V1NotebookModel.Graph.Edge _edge) {
        Iterator<Property<Object>> it = edge.properties();
        while (it.hasNext()) {
            Property<Object> edgeProperty = it.next();
            if (edgeProperty.isPresent()) {
                V1NotebookModel.Graph.Property _edgeProperty =
                        new V1NotebookModel.Graph.Property();
                _edgeProperty.key = edgeProperty.key();
                _edgeProperty.value = edgeProperty.value();
                _edge.properties.put(_edgeProperty.key, _edgeProperty);
            }
        }
    }

    /**
     * Builds the stored vertex with its formatted id, its properties and its label.
     */
    V1NotebookModel.Graph.Vertex toSerializedVertex(Vertex vertex) {
        V1NotebookModel.Graph.Vertex _vertex = new V1NotebookModel.Graph.Vertex();
        _vertex.id = DSEGraphIdUtil.format(vertex);
        toSerializedVertexProperties(vertex, _vertex);
        _vertex.label = vertex.label();
        return _vertex;
    }

    @SuppressWarnings("unchecked")
    void toSerializedVertexProperties(Vertex vertex, V1NotebookModel.Graph.Vertex _vertex) {
        Set<String> propertyKeys = vertex.keys();
        if (propertyKeys != null) {
            Iterator<VertexProperty<Object>> it =
                    vertex.properties(propertyKeys.toArray(new String[propertyKeys.size()]));
            while (it.hasNext()) {
                VertexProperty<Object> vertexProperty = it.next();
                if (vertexProperty.isPresent()) {
                    V1NotebookModel.Graph.VertexProperty _vertexProperty =
                            toSerializedVertexProperty(vertexProperty);
                    _vertex.properties.add(_vertexProperty);
                }
            }
        }
    }

    /**
     * Copies id as a string, key, value and label, then each present meta-property; absent
     * meta-properties convert to null and are skipped.
     */
    V1NotebookModel.Graph.VertexProperty<Object> toSerializedVertexProperty(
            VertexProperty<Object> vertexProperty) {
        if (vertexProperty == null) {
            return null;
        }
        V1NotebookModel.Graph.VertexProperty<Object> _vertexProperty =
                new V1NotebookModel.Graph.VertexProperty<>();
        _vertexProperty.id = vertexProperty.id().toString();
        _vertexProperty.key = vertexProperty.key();
        _vertexProperty.value = vertexProperty.value();
        _vertexProperty.label = vertexProperty.label();
        if (vertexProperty.keys() != null) {
            Iterator<Property<Object>> it = vertexProperty.properties(
                    vertexProperty.keys().toArray(new String[vertexProperty.keys().size()]));
            while (it.hasNext()) {
                Property property = it.next();
                V1NotebookModel.Graph.Property _property = toSerializedProperty(property);
                if (_property != null) {
                    _vertexProperty.properties.add(_property);
                }
            }
        }
        return _vertexProperty;
    }

    @SuppressWarnings("unchecked")
    V1NotebookModel.Graph.Property toSerializedProperty(Property property) {
        V1NotebookModel.Graph.Property _property = null;
        if (property.isPresent()) {
            _property = new V1NotebookModel.Graph.Property();
            _property.key = property.key();
            _property.value = property.value();
        }
        return _property;
    }
}
