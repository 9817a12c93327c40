/*
 * A notebook cell: its code and language, the status, message, result or error details of its last
 * run, and its display settings. Cells are made through Builder, either blank or copied from an
 * existing cell with some fields then changed. Builder never lets the error details become null,
 * and build hands back a fresh copy, so later calls on the same builder leave cells already built
 * unchanged.
 */
package com.datastax.studio.notebook.model;

import com.datastax.studio.common.errors.StudioError;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Optional;

/**
 * A cell of a notebook: code in a language, the state of its last run with its result or
 * error, and how it is shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotebookCell {

    public enum Status {
        UNKNOWN,
        ERROR,
        CANCELLED,
        RUNNING,
        SUCCESS,
    }

    public enum DataViewType {
        AREA,
        BAR,
        LINE,
        PIE,
        SCATTER,
        TABLE,
        RAW,
        GRAPH,
        PATH,
        TEXT,
    }

    public enum GremlinExecutionEngine {
        ANALYTIC,
        REALTIME;
    }

    private String id;
    private String code;
    private String language;
    private String msg;
    /**
     * Starts empty and stays non-null, because associatedError turns a null into an empty
     * Optional.
     */
    private Optional<StudioError> errorDetails = Optional.empty();
    private Status status;
    private Result result;
    private DataViewType dataViewType;
    private GremlinExecutionEngine gremlinExecutionEngine;
    private ViewSettings viewSettings;

    private NotebookCell() {
        // for the builder and JSON
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NotebookCell cell) {
        return new Builder(cell);
    }

    public static final class Builder {
        private final NotebookCell cell = new NotebookCell();

        private Builder() {
        }

        /**
         * Copies field by field; the copy shares the result, error and view settings objects with
         * its source.
         */
        private Builder(NotebookCell copyFrom) {
            // A null source is refused with IllegalArgumentException rather than giving a blank
            // cell.
            if (copyFrom == null) {
                throw new IllegalArgumentException("Cannot copy from null cell");
            }
            cell.id = copyFrom.id;
            cell.code = copyFrom.code;
            cell.language = copyFrom.language;
            cell.msg = copyFrom.msg;
            // The Optional itself is shared, which is harmless since an Optional cannot change.
            cell.errorDetails = copyFrom.errorDetails;
            cell.status = copyFrom.status;
            cell.result = copyFrom.result;
            cell.dataViewType = copyFrom.dataViewType;
            cell.gremlinExecutionEngine = copyFrom.gremlinExecutionEngine;
            cell.viewSettings = copyFrom.viewSettings;
        }

        public Builder id(String id) {
            cell.id = id;
            return this;
        }

        public Builder code(String code) {
            cell.code = code;
            return this;
        }

        public Builder language(String language) {
            cell.language = language;
            return this;
        }

        public Builder message(String message) {
            cell.msg = message;
            return this;
        }

        public Builder associatedError(Optional<StudioError> error) {
            // A null Optional becomes an empty one, so getErrorDetails can be used without a null
            // check.
            cell.errorDetails = error != null ? error : Optional.empty();
            return this;
        }

        public Builder status(Status status) {
            cell.status = status;
            return this;
        }

        public Builder result(Result result) {
            cell.result = result;
            return this;
        }

        public Builder dataViewType(DataViewType dataViewType) {
            cell.dataViewType = dataViewType;
            return this;
        }

        public Builder gremlinExecutionEngine(GremlinExecutionEngine engine) {
            cell.gremlinExecutionEngine = engine;
            return this;
        }

        public Builder viewSettings(ViewSettings viewSettings) {
            cell.viewSettings = viewSettings;
            return this;
        }

        public NotebookCell build() {
            // Builds through the copying constructor, so each call returns a new cell; for
            // example, build(), then id("b"), then build() again gives two cells with different
            // ids, the first one untouched.
            return builder(cell).cell;
        }
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getLanguage() {
        return language;
    }

    public String getMsg() {
        return msg;
    }

    public Optional<StudioError> getErrorDetails() {
        return errorDetails;
    }

    public Status getStatus() {
        return status;
    }

    public Result getResult() {
        return result;
    }

    public DataViewType getDataViewType() {
        return dataViewType;
    }

    public GremlinExecutionEngine getGremlinExecutionEngine() {
        return gremlinExecutionEngine;
    }

    public ViewSettings getViewSettings() {
        return viewSettings;
    }
}
