/*
 * Assembles a Jackson ObjectMapper in which each listed TinkerPop type goes to one serializer that
 * wraps TinkerPop's own shaded mapper, set to GraphSON 1.0 with TinkerGraph's IO registry. The
 * wrapper writes the shaded mapper's output as a raw value, so the two Jackson copies never
 * exchange serializers. Instances come from build().create(), and each createMapper call makes a
 * new pair of mappers.
 */
package com.datastax.studio.util.graphson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.apache.tinkerpop.gremlin.process.traversal.Path;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalMetrics;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONVersion;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerIoRegistry;

/**
 * Builds the JSON mapper of the REST API. TinkerPop values are written as GraphSON 1.0 by
 * TinkerPop's own GraphSON mapper, which writes a TinkerGraph (such as a schema) whole; unknown
 * types are written as their string form.
 */
public final class GraphSONMapper {

    /**
     * SimpleModule also matches subclasses and implementations of these types, so any concrete
     * vertex or graph class is covered by its interface here.
     */
    private static final Class<?>[] TINKERPOP_TYPES = {
            Vertex.class, Edge.class, VertexProperty.class, Property.class, Graph.class, Path.class,
            TraversalMetrics.class};

    private GraphSONMapper() {
    }

    public static Builder build() {
        return new Builder();
    }

    public ObjectMapper createMapper() {
        final GraphSONSerializer graphSON = new GraphSONSerializer(
                org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONMapper.build()
                        .version(GraphSONVersion.V1_0)
                        .addRegistry(TinkerIoRegistry.getInstance())
                        .create()
                        .createMapper());
        final SimpleModule module = new SimpleModule();
        // One serializer instance serves every type, since it only forwards the value.
        for (Class<?> type : TINKERPOP_TYPES) {
            module.addSerializer(type, graphSON);
        }
        final ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializerProvider(new GraphSONSerializerProvider());
        mapper.registerModule(module);
        return mapper;
    }

    public static final class Builder {

        private Builder() {
        }

        /**
         * The builder takes no options, so each create gives a new, identical factory.
         */
        public GraphSONMapper create() {
            return new GraphSONMapper();
        }
    }

    /**
     * Hands a TinkerPop value to TinkerPop's GraphSON mapper and writes what it wrote.
     */
    private static final class GraphSONSerializer extends StdSerializer<Object> {

        private final org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper graphSON;

        GraphSONSerializer(org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper graphSON) {
            // Declared for Object because the same instance is registered for several unrelated
            // types.
            super(Object.class);
            this.graphSON = graphSON;
        }

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // The GraphSON text is inserted unparsed; a failure in the shaded mapper surfaces here
            // as an IOException.
            gen.writeRawValue(graphSON.writeValueAsString(value));
        }
    }
}
