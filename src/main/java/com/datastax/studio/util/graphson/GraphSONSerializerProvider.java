/*
 * A Jackson serializer provider whose fallback for classes with no known serializer writes the
 * value's toString() as a JSON string. Because it overrides createInstance, this fallback also
 * applies in the per-call copies Jackson makes.
 */
package com.datastax.studio.util.graphson;

import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.SerializerFactory;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

final class GraphSONSerializerProvider extends DefaultSerializerProvider {

    private static final long serialVersionUID = 1L;
    private static final ToStringSerializer toStringSerializer = new ToStringSerializer();

    public GraphSONSerializerProvider() {
        super();
    }

    protected GraphSONSerializerProvider(final SerializerProvider src,
                                         final SerializationConfig config,
                                         final SerializerFactory f) {
        super(src, config, f);
    }

    @Override
    public JsonSerializer<Object> getUnknownTypeSerializer(final Class<?> aClass) {
        // Jackson calls this for types it has no serializer for, so those values come out as their
        // toString() text instead of going through the default unknown-type handling.
        return toStringSerializer;
    }

    @Override
    public GraphSONSerializerProvider createInstance(final SerializationConfig config,
                                                     final SerializerFactory jsf) {
        // Jackson serializes through instances made here, so returning this subclass keeps the
        // override above in effect.
        return new GraphSONSerializerProvider(this, config, jsf);
    }
}
