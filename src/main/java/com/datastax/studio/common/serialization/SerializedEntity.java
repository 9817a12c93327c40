package com.datastax.studio.common.serialization;

import io.protostuff.Tag;

/**
 * Base of the protostuff serialization models: the entity id. Subclasses tag their fields from 10.
 */
public abstract class SerializedEntity {

    /**
     * Tag 1 is the id in every subclass; tags must not change once data is stored.
     */
    @Tag(1)
    public String id;
}
