package com.datastax.studio.common.serialization;

import io.protostuff.JsonIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Used to serialize a class that has a schema specified by a protostuff annotated
 * POJO of type S.  T is the current type that may be different if the domain model
 * has evolved.
 * @param <T> current domain model type
 * @param <S> serialization type
 */
public abstract class ProtocolBuffersJsonSerializer<T, S> implements Serializer<T> {

    /**
     * Derived once from S; reads and writes of this instance all use it.
     */
    private final Schema<S> schema;
    private final Class<S> serializedType;

    public ProtocolBuffersJsonSerializer(Class<S> serializedType) {
        this.serializedType = serializedType;
        this.schema = RuntimeSchema.getSchema(serializedType);
    }

    @Override
    public T deserialize(InputStream inputStream) throws IOException {
        S result = schema.newMessage();
        // The whole stream is read into memory first, because this mergeFrom takes a byte array.
        byte[] contentBytes = IOUtils.toByteArray(inputStream);
        // The numeric flag must match the one passed to writeTo, or the field keys will not line
        // up.
        JsonIOUtil.mergeFrom(contentBytes, result, schema, true);
        return toCurrent(result);
    }

    /**
     * Converts the persisted shape into the current model.
     */
    protected abstract T toCurrent(S serialized);

    /**
     * Converts the current model into the persisted shape before writing.
     */
    protected abstract S toSerialized(T entity);

    @Override
    public void serialize(T entity, OutputStream outputStream) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot serialize a null entity");
        }
        // Exact class match, so subclasses of the serialized type are rejected.
        if (entity.getClass() != serializesType()) {
            throw new IllegalArgumentException(String.format(
                    "Cannot serialize type %s with schema of type %s", entity.getClass().getSimpleName(),
                    serializesType().getSimpleName()));
        }

        JsonIOUtil.writeTo(outputStream, toSerialized(entity), schema, true);
    }
}
