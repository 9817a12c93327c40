/*
 * Stores notebooks as files through the file handling of the FileRepository base class, and edits
 * cells by rebuilding the whole notebook with Notebook.Builder and writing it back. Each public
 * method that reads notebooks takes the shared read lock, and each that changes them takes the
 * write lock, through WorkWithinLockUtil, so a change loads, rebuilds and persists a notebook as
 * one locked step. New notebooks and cells get random UUID ids here, and persistNotebook checks
 * the name and connection id before any write. Listing loads every notebook file and then filters,
 * sorts and limits them in memory.
 */
package com.datastax.studio.notebook.repository;

import com.datastax.studio.common.SortOrder;
import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.common.repository.FileRepository;
import com.datastax.studio.connections.persistence.ConnectionRepository;
import com.datastax.studio.notebook.model.Notebook;
import com.datastax.studio.notebook.model.NotebookCell;
import com.datastax.studio.util.lambdas.WorkWithinLockUtil;

import java.io.File;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * This repository implementation stores notebook content in file system files.
 */
@Repository
public class FileNotebookRepository extends FileRepository<Notebook>
        implements NotebookRepository {

    /**
     * Injected but not read by any method in this class.
     */
    @Inject
    private ConnectionRepository connectionRepository;

    /**
     * The file separator system property is placed before the userData.notebooksDirectory
     * property, so a property value of notebooks gives "/notebooks" on a system whose separator is
     * "/".
     */
    @Value("#{systemProperties['file.separator']}${userData.notebooksDirectory}")
    private String notebooksDataDirectory;

    /**
     * Passes Notebook.class to FileRepository as the entity type it loads and saves.
     */
    public FileNotebookRepository() {
        super(Notebook.class);
    }

    /**
     * Only notebooks without an id are accepted; one that already has an id is rejected as a
     * conflict. The cells are cleared from the copy and added back one by one, so every incoming
     * cell gets a fresh id and any id sent by the caller is dropped.
     */
    @Override
    public Notebook createNotebook(Notebook notebook) {
        if (notebook.getId() != null) {
            throw StudioError.conflict(
                    "Notebook", "Cannot create a notebook that has already been assigned an id");
        }

        return WorkWithinLockUtil.get(
                repoReadWriteLock.writeLock(),
                10000L,
                () -> {
                    Notebook.Builder notebookBuilder =
                            Notebook.builder(notebook)
                                    .clearCells()
                                    .createdTime(Instant.now())
                                    .lastUsedTime(Instant.now())
                                    .id(UUID.randomUUID().toString());
                    if (notebook.getCells() != null) {
                        for (NotebookCell cell : notebook.getCells()) {
                            newNotebookCell(cell, notebookBuilder);
                        }
                    }
                    // The notebook is built only after all cells are added, and the built object
                    // is returned so the caller sees the generated ids.
                    Notebook savedNotebook = notebookBuilder.build();
                    persistNotebook(savedNotebook, false);
                    return savedNotebook;
                });
    }

    /**
     * A caller-supplied last-used time is kept; only a null one is replaced by now. The result is
     * reloaded from storage, so the caller gets what was actually written.
     */
    @Override
    public Notebook editNotebook(Notebook notebook) {
        return WorkWithinLockUtil.get(
                repoReadWriteLock.writeLock(),
                10000L,
                () -> {
                    Notebook.Builder notebookBuilder = Notebook.builder(notebook);
                    if (notebook.getLastUsed() == null) {
                        notebookBuilder.lastUsedTime(Instant.now());
                    }
                    persistNotebook(notebookBuilder.build(), true);
                    return getNotebook(notebook.getId());
                });
    }

    /**
     * An empty or null connection list means no connection filter, and a null limit means no
     * limit. For example, with five notebooks, ASC and limit 2, the two least recently used come
     * back.
     */
    @Override
    public List<Notebook> getNotebooks(
            boolean favoritesFilter,
            List<String> connectionNamesFilter,
            SortOrder lastUsedOrder,
            Integer limit) {
        return WorkWithinLockUtil.get(
                repoReadWriteLock.readLock(),
                10000L,
                () -> {
                    // Names are lowercased once here; each notebook's connection id is then looked
                    // up in this set as it is stored.
                    Set<String> connectionsSet =
                            connectionNamesFilter == null
                                    ? null
                                    : connectionNamesFilter
                                            .stream()
                                            .map(String::toLowerCase)
                                            .collect(Collectors.toSet());

                    return loadAllFromDirectory(getUserDataDirectory())
                            .stream()
                            .filter(notebook -> favoritesFilter == false || notebook.isFavorite())
                            .filter(
                                    notebook ->
                                            connectionsSet == null
                                                    || connectionsSet.size() <= 0
                                                    || connectionsSet.contains(
                                                            notebook.getConnectionId()))
                            .sorted(
                                    (notebook1, notebook2) -> {
                                        // Any order other than ASC sorts by last-used time, newest
                                        // first. With a null order the list is sorted by creation
                                        // time, oldest first.
                                        if (lastUsedOrder != null) {
                                            if (SortOrder.ASC.equals(lastUsedOrder)) {
                                                return notebook1
                                                        .getLastUsed()
                                                        .compareTo(notebook2.getLastUsed());
                                            } else {
                                                // Multiplying by -1 flips the comparison, so a
                                                // notebook used later sorts ahead of one used
                                                // earlier.
                                                return -1
                                                        * notebook1
                                                                .getLastUsed()
                                                                .compareTo(notebook2.getLastUsed());
                                            }
                                        }
                                        return notebook1
                                                .getCreated()
                                                .compareTo(notebook2.getCreated());
                                    })
                            .limit(limit != null ? limit : Integer.MAX_VALUE)
                            .collect(Collectors.toList());
                });
    }

    @Override
    public void deleteNotebook(String notebookId) {
        // Holds the write lock so a delete cannot overlap a read or another write.
        WorkWithinLockUtil.work(
                repoReadWriteLock.writeLock(),
                10000L,
                () -> {
                    deleteEntity(notebookId);
                });
    }

    @Override
    public NotebookCell addCellToNotebook(String notebookId, NotebookCell cell) {
        // An empty position is passed on, leaving placement of the cell to the builder's
        // addNotebookCell.
        return addCellToNotebook(notebookId, cell, Optional.ofNullable(null));
    }

    /**
     * The cell must be new: a null cell or a cell that already has an id is rejected before the
     * lock is taken.
     */
    @Override
    public NotebookCell addCellToNotebook(
            String notebookId, NotebookCell cell, Optional<Integer> position) {
        if (cell == null) {
            throw StudioError.invalidRequest("Cannot add null cell to notebook");
        }

        if (cell.getId() != null) {
            throw StudioError.invalidRequest(
                    "Cannot create a notebook cell that has already been assigned an id");
        }

        return WorkWithinLockUtil.get(
                repoReadWriteLock.writeLock(),
                10000L,
                () -> {
                    Notebook notebook = getNotebook(notebookId);
                    if (notebook == null) {
                        throw StudioError.notFound("Notebook", notebookId);
                    }
                    // Adding a cell also counts as using the notebook, so its last-used time moves
                    // to now.
                    Notebook.Builder notebookBuilder =
                            Notebook.builder(notebook).lastUsedTime(Instant.now());
                    NotebookCell savedNotebookCell = null;
                    // If the notebook has no cell list, no cell is added and null is returned. The
                    // notebook is still saved with its new last-used time.
                    if (notebook.getCells() != null) {
                        savedNotebookCell = newNotebookCell(cell, notebookBuilder, position);
                    }
                    Notebook savedNotebook = notebookBuilder.build();
                    persistNotebook(savedNotebook, true);
                    return savedNotebookCell;
                });
    }

    @Override
    public NotebookCell editNotebookCell(String notebookId, NotebookCell cell) {
        return editNotebookCell(notebookId, cell, Optional.ofNullable(null));
    }

    /**
     * The cell must carry an id. The stored cell with that id is swapped for the given one at the
     * optional position, and the given object is returned as it is, not reloaded.
     */
    @Override
    public NotebookCell editNotebookCell(
            String notebookId, NotebookCell cell, Optional<Integer> position) {
        if (cell == null) {
            throw StudioError.invalidRequest("Cannot add null cell to notebook");
        }

        if (StringUtils.isEmpty(cell.getId())) {
            throw StudioError.invalidRequest("Cannot edit cell with no id");
        }

        return WorkWithinLockUtil.get(
                repoReadWriteLock.writeLock(),
                10000L,
                () -> {
                    Notebook notebook = getNotebook(notebookId);
                    // Throws not found if the notebook has no cell with this id, so nothing is
                    // written in that case.
                    NotebookCell existingNotebookCell =
                            findNotebookCellInNotebook(cell.getId(), notebook);
                    Notebook.Builder notebookBuilder =
                            Notebook.builder(notebook).lastUsedTime(Instant.now());
                    notebookBuilder.replaceNotebookCell(existingNotebookCell, cell, position);
                    persistNotebook(notebookBuilder.build(), true);
                    return cell;
                });
    }

    @Override
    public void deleteNotebookCell(String notebookId, String cellId) {
        WorkWithinLockUtil.work(
                repoReadWriteLock.writeLock(),
                10000L,
                () -> {
                    // The cell is looked up first so that an unknown cell id fails as not found
                    // instead of saving an unchanged notebook.
                    Notebook notebook = getNotebook(notebookId);
                    NotebookCell existingNotebookCell = findNotebookCellInNotebook(cellId, notebook);
                    persistNotebook(
                            Notebook.builder(notebook)
                                    .removeNotebookCell(existingNotebookCell)
                                    .build(),
                            true);
                });
    }

    @Override
    public NotebookCell getNotebookCell(String notebookId, String cellId) {
        // An empty cell id is rejected before the read lock is taken.
        if (StringUtils.isEmpty(cellId)) {
            throw StudioError.invalidRequest("Cannot get cell if empty id provided");
        }
        return WorkWithinLockUtil.get(
                repoReadWriteLock.readLock(),
                10000L,
                () -> {
                    Notebook notebook = getNotebook(notebookId);
                    return findNotebookCellInNotebook(cellId, notebook);
                });
    }

    /**
     * Look for the cell in the specified notebook. Throw a StudioError not found error if
     * no cell in the notebook that matches the specified cellId.
     */
    protected NotebookCell findNotebookCellInNotebook(String cellId, Notebook notebook) {
        // Looks the cell up by id within the notebook's own cells and turns an empty result into a
        // not-found error for the caller.
        Optional<NotebookCell> existing = notebook.getNotebookCell(cellId);
        if (!existing.isPresent()) {
            throw StudioError.notFound("NotebookCell", cellId);
        }
        return existing.get();
    }

    @Override
    public Notebook getNotebook(String notebookId) {
        // Reads the notebook file by id from the user data directory under the read lock.
        return WorkWithinLockUtil.get(
                repoReadWriteLock.readLock(),
                10000L,
                () -> loadEntity(notebookId, getUserDataDirectory()));
    }

    protected NotebookCell newNotebookCell(NotebookCell cell, Notebook.Builder notebookBuilder) {
        return newNotebookCell(cell, notebookBuilder, Optional.ofNullable(null));
    }

    /**
     * Builds a copy of the cell with a new random UUID id and adds it to the builder at the
     * optional position. The copy is returned because the original cell keeps its old id.
     */
    protected NotebookCell newNotebookCell(
            NotebookCell cell, Notebook.Builder notebookBuilder, Optional<Integer> positionOption) {
        NotebookCell newNotebookCell =
                NotebookCell.builder(cell).id(UUID.randomUUID().toString()).build();
        notebookBuilder.addNotebookCell(newNotebookCell, positionOption);
        return newNotebookCell;
    }

    @Override
    public String getRepositoryDataDirectory() {
        return notebooksDataDirectory;
    }

    @Override
    public String getExamplesDirectory() {
        // On a system whose separator is "/" this gives "examples/notebooks".
        return "examples" + System.getProperty("file.separator") + "notebooks";
    }

    /**
     * Runs after an example file has been copied in and resaves that notebook with current
     * timestamps. The one example whose id matches the fixed id gets now, and every other example
     * gets now minus 10 seconds. So if now is 12:00:10, the others show 12:00:00, and a
     * newest-first listing puts that example on top.
     */
    @Override
    protected void postCopyExample(File exampleFile) {
        Notebook notebook = loadEntity(exampleFile.getName());
        if (notebook != null) {
            Instant now = Instant.now();
            // this example gets the newest timestamps, the others are dated slightly earlier
            if (notebook.getId().equals("a1f389c5-fdc2-4c03-a281-453b19d496db")) {
                persistNotebook(
                        Notebook.builder(notebook).createdTime(now).lastUsedTime(now).build(), true);
            } else {
                persistNotebook(
                        Notebook.builder(notebook)
                                .createdTime(now.minusMillis(10 * 1000L))
                                .lastUsedTime(now.minusMillis(10 * 1000L))
                                .build(),
                        true);
            }
        }
    }

    /**
     * Every save in this class goes through here, so an invalid notebook is rejected before
     * anything is written. isUpdate tells persistEntity whether the notebook is new or replaces an
     * existing one.
     */
    private void persistNotebook(Notebook notebook, boolean isUpdate) {
        validateNotebookHasMinimumRequirements(notebook);
        persistEntity(notebook, isUpdate);
    }

    private void validateNotebookHasMinimumRequirements(Notebook notebook) {
        // Only a null name is rejected; an empty name passes. The connection id, by contrast, must
        // be neither null nor empty.
        if (notebook.getName() == null) {
            throw StudioError.invalidRequest("Cannot construct Notebook with no name");
        }

        if (StringUtils.isEmpty(notebook.getConnectionId())) {
            throw StudioError.invalidRequest("Connection id to associate with the notebook is required");
        }
    }
}
