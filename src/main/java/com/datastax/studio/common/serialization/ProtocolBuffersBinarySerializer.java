/*
 * Base class for serializers that store a domain type T as protostuff binary, using a schema
 * derived once from the class S in the constructor. deserialize fills a fresh S from the stream
 * and converts it with toCurrent, and serialize converts with toSerialized before writing.
 * Subclasses supply both conversions plus id and serializesType.
 */
package com.datastax.studio.common.serialization;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ProtocolBuffersBinarySerializer<T, S> implements Serializer<T> {

    private final Schema<S> schema;
    private final Class<S> serializedType;

    public ProtocolBuffersBinarySerializer(Class<S> serializedType) {
        this.serializedType = serializedType;
        this.schema = RuntimeSchema.getSchema(serializedType);
    }

    @Override
    public T deserialize(InputStream inputStream) throws IOException {
        S result = schema.newMessage();
        ProtostuffIOUtil.mergeFrom(inputStream, result, schema);
        return toCurrent(result);
    }

    protected abstract T toCurrent(S serialized);

    protected abstract S toSerialized(T entity);

    @Override
    public void serialize(T entity, OutputStream outputStream) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot serialize a null entity");
        }
        // Exact class comparison, so an instance of a subclass of serializesType is rejected as
        // well.
        if (entity.getClass() != serializesType()) {
            throw new IllegalArgumentException(String.format(
                    "Cannot serialize type %s with schema of type %s", entity.getClass().getSimpleName(),
                    serializesType().getSimpleName()));
        }

        // A new LinkedBuffer is allocated on every call, so concurrent calls share no buffer.
        ProtostuffIOUtil.writeTo(outputStream, toSerialized(entity), schema, LinkedBuffer.allocate());
    }
}
