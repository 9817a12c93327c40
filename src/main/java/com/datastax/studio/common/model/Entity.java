package com.datastax.studio.common.model;

import java.util.Objects;

/**
 * A stored entity: identified by its id and known to users by its name.
 */
public abstract class Entity {

    protected String id;

    protected String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Equal only for the same concrete class with equal id and name, so an entity renamed under
     * the same id is not equal to its old form.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Entity entity = (Entity) o;
        return Objects.equals(id, entity.id) && Objects.equals(name, entity.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
