package com.datastax.studio.common.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple interface to allow clients to deserialize a stream based on an implementation-specific
 * format. The type being serialized must match the result of {@link #serializesType()}
 *
 */
public interface Serializer<T> {

    /**
     * Key for lookup by id in the registry; must be unique there.
     */
    String id();

    /**
     * The exact runtime class accepted; the abstract serializers reject subclasses.
     */
    Class<T> serializesType();

    T deserialize(InputStream inputStream) throws IOException;

    void serialize(T entity, OutputStream outputStream) throws IOException;

}
