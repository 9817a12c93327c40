package com.datastax.studio.common.serialization;

/**
 *
 *  Provides registration & lookup services for {@link Serializer} s.
 */
public interface SerializerRegistry {

    /**
     * Retrieve a serializer for a specific class type
     * @param clazz of type to retrieve serializer for
     */
    <T> Serializer<T> getSerializerForType(Class<T> clazz);

    /**
     * Retrieve a serializer with the specified serializerID
     * @param serializerID of serializer
     */
    <T> Serializer<T> getSerializerByID(String serializerID);

    /**
     * Registers a Read-only serializer whose associated type is not being written
     * @param serializer to register
     */
    <T> void registerReadOnlySerializer(Serializer<T> serializer);


    /**
     * Registers a read-write serializer whose associated type is being serialized and deserialized
     * by the serializers that are registered herein.
     * @param serializer to register
     */
    <T> void registerReadWriteSerializer(Serializer<T> serializer);
}
