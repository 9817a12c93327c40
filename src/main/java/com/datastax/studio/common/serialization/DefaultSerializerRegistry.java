/*
 * Keeps serializers in two concurrent maps: one keyed by serializer id, holding both read-only and
 * read-write serializers, and one keyed by the serialized type, holding only read-write ones.
 * After injection, init registers the notebook and connection-configuration serializers as
 * read-write. Writers look up by type, which throws when nothing is registered, while readers look
 * up by id, which returns null when the id is unknown.
 */
package com.datastax.studio.common.serialization;

import com.datastax.studio.connections.serialization.V1ConnectionConfigurationSerializer;
import com.datastax.studio.notebook.serialization.V1NotebookSerializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.springframework.stereotype.Component;

/**
 * Provides {@link Serializer} registration and lookup services
 */
@Component
@Singleton
public class DefaultSerializerRegistry implements SerializerRegistry {

    // Map of ID to serializer.
    // ID may be of older serializable formats
    private Map<String, Serializer> serializeIDToSerializerMap = new ConcurrentHashMap<>();

    // Map of Type to serializer.
    // Only one read-write serializer may be registered per type
    // TODO consider if we want both maps
    private Map<Class<?>, Serializer> currentTypeSerializers = new ConcurrentHashMap<>();

    /**
     * Runs once after the container constructs the bean; calling it again would throw, because
     * both types would already have read-write serializers.
     */
    @PostConstruct
    public void init() {
        registerReadWriteSerializer(new V1NotebookSerializer());
        registerReadWriteSerializer(new V1ConnectionConfigurationSerializer());
    }

    @Override
    public <T> Serializer<T> getSerializerForType(Class<T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Cannot request serializer will null class");
        }
        Serializer<T> entitySerializer = currentTypeSerializers.get(clazz);
        if (entitySerializer == null) {
            throw new IllegalStateException(String.format("Could not find serializer for class: %s", clazz));
        }
        return entitySerializer;
    }

    @Override
    public <T> Serializer<T> getSerializerByID(String serializerID) {
        if (serializerID == null) {
            throw new IllegalStateException("Cannot get Serializer for null formatID");
        }
        // An unknown id gives null rather than an exception, so callers must check the result.
        return serializeIDToSerializerMap.get(serializerID);
    }

    @Override
    public <T> void registerReadOnlySerializer(Serializer<T> serializer) {
        // Checks only the id map, so an id already taken by a read-write serializer is rejected
        // here too.
        if (serializeIDToSerializerMap.get(serializer.id()) != null) {
            throw new IllegalStateException(String.format("Multiple read-only serializers for id %s are not allowed", serializer.id()));
        }

        serializeIDToSerializerMap.put(serializer.id(), serializer);
    }

    @Override
    public void registerReadWriteSerializer(Serializer serializer) {
        Class<?> type = serializer.serializesType();

        if (currentTypeSerializers.get(type) != null) {
            throw new IllegalStateException(String.format(
                    "Cannot have multiple writing serializers associated with type %s", serializer.serializesType()));
        }
        currentTypeSerializers.put(type, serializer);
        // The id entry is put without a check, so it replaces any serializer already registered
        // under the same id, read-only ones included.
        serializeIDToSerializerMap.put(serializer.id(), serializer);
    }

}
