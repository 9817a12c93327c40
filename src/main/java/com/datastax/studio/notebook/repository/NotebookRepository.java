/*
 * Storage operations for notebooks and for the cells of a notebook named by its id: create, edit,
 * list, fetch and delete both. Adding and editing a cell each come in two forms, one of which also
 * takes an Optional position.
 */
package com.datastax.studio.notebook.repository;

import com.datastax.studio.common.SortOrder;
import com.datastax.studio.notebook.model.Notebook;
import com.datastax.studio.notebook.model.NotebookCell;

import java.util.List;
import java.util.Optional;

/**
 * Stores notebooks and their cells.
 */
public interface NotebookRepository {

    Notebook createNotebook(Notebook notebook);

    Notebook editNotebook(Notebook notebook);

    /**
     * Combines a favorites flag, a list of connection names, an order by last use and a boxed
     * limit that may be null.
     */
    List<Notebook> getNotebooks(boolean favoritesFilter, List<String> connectionNamesFilter,
            SortOrder lastUsedOrder, Integer limit);

    void deleteNotebook(String notebookId);

    Notebook getNotebook(String notebookId);

    NotebookCell addCellToNotebook(String notebookId, NotebookCell cell);

    NotebookCell addCellToNotebook(String notebookId, NotebookCell cell, Optional<Integer> position);

    NotebookCell editNotebookCell(String notebookId, NotebookCell cell);

    NotebookCell editNotebookCell(String notebookId, NotebookCell cell, Optional<Integer> position);

    void deleteNotebookCell(String notebookId, String cellId);

    NotebookCell getNotebookCell(String notebookId, String cellId);
}
