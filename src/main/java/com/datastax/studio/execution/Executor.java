package com.datastax.studio.execution;

import com.datastax.studio.notebook.CellExecutionManager;
import com.datastax.studio.notebook.model.NotebookCell;

import java.util.Set;
import java.util.concurrent.Future;

/**
 * Runs notebook cells of the languages it supports, reporting each outcome to the
 * {@link CellExecutionManager}.
 */
public interface Executor {

    Set<String> supportedLanguages();

    /**
     * The Future carries no value: outcomes go to manager, and the Future only lets callers wait
     * on or cancel the run.
     */
    Future<Void> executeCell(String notebookId, NotebookCell cell, CellExecutionManager manager);
}
