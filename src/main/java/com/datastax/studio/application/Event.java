/*
 * Marker interface for application events, plus Type, a registry that ties each of the twenty
 * event classes to one enum constant. A static map built from all constants lets forClass find a
 * constant from an event class. getName supplies the dotted, lower-case name that Jackson writes
 * when a Type is serialized.
 */
package com.datastax.studio.application;

import com.datastax.studio.application.events.ConnectionClosed;
import com.datastax.studio.application.events.ConnectionCreated;
import com.datastax.studio.application.events.ConnectionDeleted;
import com.datastax.studio.application.events.ConnectionError;
import com.datastax.studio.application.events.ConnectionOpened;
import com.datastax.studio.application.events.ConnectionStarted;
import com.datastax.studio.application.events.ConnectionUpdated;
import com.datastax.studio.application.events.NotebookCellCreated;
import com.datastax.studio.application.events.NotebookCellDeleted;
import com.datastax.studio.application.events.NotebookCellExecutionCancelled;
import com.datastax.studio.application.events.NotebookCellExecutionCompleted;
import com.datastax.studio.application.events.NotebookCellExecutionFailed;
import com.datastax.studio.application.events.NotebookCellExecutionStarted;
import com.datastax.studio.application.events.NotebookCellMoved;
import com.datastax.studio.application.events.NotebookCellUpdated;
import com.datastax.studio.application.events.NotebookCreated;
import com.datastax.studio.application.events.NotebookDeleted;
import com.datastax.studio.application.events.NotebookUpdated;
import com.datastax.studio.application.events.RequestError;
import com.datastax.studio.application.events.SchemaChanged;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public interface Event {

    /**
     * Each constant must name a distinct class, because a duplicate would overwrite the earlier
     * map entry and forClass would return the later constant.
     */
    enum Type {
        CONNECTION_CLOSED(ConnectionClosed.class),
        CONNECTION_CREATED(ConnectionCreated.class),
        CONNECTION_DELETED(ConnectionDeleted.class),
        CONNECTION_ERROR(ConnectionError.class),
        CONNECTION_OPENED(ConnectionOpened.class),
        CONNECTION_STARTED(ConnectionStarted.class),
        CONNECTION_UPDATED(ConnectionUpdated.class),
        NOTEBOOK_CELL_CREATED(NotebookCellCreated.class),
        NOTEBOOK_CELL_DELETED(NotebookCellDeleted.class),
        NOTEBOOK_CELL_EXECUTION_CANCELLED(NotebookCellExecutionCancelled.class),
        NOTEBOOK_CELL_EXECUTION_COMPLETED(NotebookCellExecutionCompleted.class),
        NOTEBOOK_CELL_EXECUTION_FAILED(NotebookCellExecutionFailed.class),
        NOTEBOOK_CELL_EXECUTION_STARTED(NotebookCellExecutionStarted.class),
        NOTEBOOK_CELL_MOVED(NotebookCellMoved.class),
        NOTEBOOK_CELL_UPDATED(NotebookCellUpdated.class),
        NOTEBOOK_CREATED(NotebookCreated.class),
        NOTEBOOK_DELETED(NotebookDeleted.class),
        NOTEBOOK_UPDATED(NotebookUpdated.class),
        REQUEST_ERROR(RequestError.class),
        SCHEMA_CHANGED(SchemaChanged.class);

        /**
         * Keyed by exact class, so a subclass of a listed event has no entry. It is filled in the
         * static block below, which runs after every constant has been constructed because enum
         * constants are initialised first.
         */
        private static final Map<Class<? extends Event>, Type> eventClassToEventType = new HashMap<>();
        static {
            EnumSet.allOf(Type.class).forEach(type -> {
                eventClassToEventType.put(type.eventClass, type);
            });
        }

        /**
         * Rejects both null and unmapped classes with NullPointerException, each with its own
         * message, so callers never get a null result.
         */
        public static Type forClass(final Class<? extends Event> eventClass) {
            if (eventClass == null) {
                throw new NullPointerException("Event class cannot be null");
            }

            final Type type = eventClassToEventType.get(eventClass);
            if (type == null) {
                throw new NullPointerException(String.format("Unsupported event class %s", eventClass));
            }
            return type;
        }

        /**
         * Kept out of JSON output; the enum serializes through getName instead.
         */
        @JsonIgnore
        public final Class<? extends Event> eventClass;

        Type(final Class<? extends Event> eventClass) {
            this.eventClass = eventClass;
        }

        /**
         * Lower-cases the constant name and swaps underscores for dots; for example,
         * NOTEBOOK_CELL_EXECUTION_FAILED becomes notebook.cell.execution.failed.
         */
        @JsonValue
        public String getName() {
            return name().toLowerCase().replace('_', '.');
        }
    }
}
