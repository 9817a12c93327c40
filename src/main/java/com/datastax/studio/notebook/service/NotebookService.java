/*
 * Serves notebooks and their cells as JSON over REST under /notebooks, with NotebookRepository
 * doing the storage. Every endpoint that changes an existing notebook runs its repository calls
 * inside that notebook's write lock from LockCache, passing 10000L to WorkWithinLockUtil. It then
 * publishes an event tagged with the X-Request-ID header after the locked work returns. Read
 * endpoints take no lock. Cell and notebook edits first lay the raw request JSON over the stored
 * object with JacksonUtil.overlayJson. The id check from AbstractService then runs on the result.
 */
package com.datastax.studio.notebook.service;

import com.datastax.studio.application.EventBus;
import com.datastax.studio.application.events.NotebookCellCreated;
import com.datastax.studio.application.events.NotebookCellDeleted;
import com.datastax.studio.application.events.NotebookCellUpdated;
import com.datastax.studio.application.events.NotebookCreated;
import com.datastax.studio.application.events.NotebookDeleted;
import com.datastax.studio.application.events.NotebookUpdated;
import com.datastax.studio.common.SortOrder;
import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.common.model.Views;
import com.datastax.studio.graph.GremlinClientFacade;
import com.datastax.studio.notebook.CellExecutionManager;
import com.datastax.studio.notebook.model.Notebook;
import com.datastax.studio.notebook.model.NotebookCell;
import com.datastax.studio.notebook.repository.NotebookRepository;
import com.datastax.studio.util.JacksonUtil;
import com.datastax.studio.util.LockCache;
import com.datastax.studio.util.lambdas.WorkWithinLockUtil;
import com.fasterxml.jackson.annotation.JsonView;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Path("/notebooks")
public class NotebookService extends AbstractService {
  private static final Logger logger = LoggerFactory.getLogger(NotebookService.class);

  @Inject
  private NotebookRepository notebookRepository;
  @Inject
  private CellExecutionManager cellExecutionManager;
  @Inject
  private EventBus eventBus;
  @Inject
  private GremlinClientFacade gremlinClientFacade;

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes({MediaType.APPLICATION_JSON})
  public Response addNotebook(
      @HeaderParam("X-Request-ID") String requestId,
      Notebook notebook) {
    // The repository's returned copy replaces the request object, so the id used for the default
    // cell is the stored one.
    notebook = notebookRepository.createNotebook(notebook);
    String notebookId = notebook.getId();
    // load notebook with an empty cell
    NotebookCell notebookCell = NotebookCell.builder().code("").language("gremlin").build();
    // Runs without the notebook lock, unlike the endpoints below that change an existing notebook.
    notebookRepository.addCellToNotebook(notebookId, notebookCell);
    // Re-read so that the response and the NotebookCreated event both include the empty cell just
    // added.
    notebook = notebookRepository.getNotebook(notebookId);
    eventBus.publish(new NotebookCreated(requestId, notebook));
    return Response.ok(notebook).build();
  }

  @DELETE
  @Path("/{notebookId}")
  public Response deleteNotebook(
      @HeaderParam("X-Request-ID") String requestId,
      @PathParam("notebookId") String notebookId) {
    // Uses the same per-notebook write lock as every cell change, so a delete cannot interleave
    // with an edit of that notebook.
    WorkWithinLockUtil.work(
        LockCache.get(notebookId).writeLock(),
        10000L,
        () -> {
          notebookRepository.deleteNotebook(notebookId);
        });
    eventBus.publish(new NotebookDeleted(requestId, notebookId));
    return Response.noContent().build();
  }

  /**
   * This method should be used with some care. Specifically, clients should make sure that other
   * concurrent operations on the notebook will not be clobbered by this one.
   */
  @PUT
  @Path("/{notebookId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes({MediaType.APPLICATION_JSON})
  public Response editNotebook(
      @HeaderParam("X-Request-ID") String requestId,
      @PathParam("notebookId") String notebookId,
      String notebookJson) throws IOException {

    Notebook overlaidNotebook =
        WorkWithinLockUtil.get(
            LockCache.get(notebookId).writeLock(),
            10000L,
            () -> {
              Notebook originalVersionedNotebook = notebookRepository.getNotebook(notebookId);
              if (originalVersionedNotebook == null) {
                throw StudioError.notFound("Notebook", notebookId);
              }
              // Read from the stored notebook before the overlay and put back below, so this
              // endpoint never adds, removes or reorders cells even if the JSON carries a cells
              // array.
              List<NotebookCell> originalCells = originalVersionedNotebook.getCells();
              Notebook newVersionedNotebook =
                  JacksonUtil.overlayJson(notebookJson, originalVersionedNotebook);
              // Checked after the overlay, so a payload without an id keeps the stored id and
              // passes. A payload id that differs from the path id is rejected as an invalid
              // request.
              validateNoMismatchBetweenPathAndId(notebookId, newVersionedNotebook.getId());
              // keep the stored cells; the payload does not replace them
              newVersionedNotebook =
                  Notebook.builder(newVersionedNotebook)
                      .clearCells()
                      .addCells(originalCells)
                      .build();
              // The repository's saved version is what the response and the NotebookUpdated event
              // carry.
              return notebookRepository.editNotebook(newVersionedNotebook);
            });
    eventBus.publish(new NotebookUpdated(requestId, overlaidNotebook));
    return Response.ok(overlaidNotebook).build();
  }

  /**
   * The NotebookSummary view limits which notebook properties Jackson writes per entry. A missing
   * favorites parameter reads as false, and repeated connections parameters are collected into one
   * list.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @JsonView(Views.NotebookSummary.class)
  public Response getNotebookSummaries(
      @QueryParam("favorites") boolean favoritesFilter,
      @QueryParam("connections") List<String> connectionNamesFilter,
      @QueryParam("lastUsed") SortOrder lastUsedOrder,
      @QueryParam("limit") Integer limit) {

    // Only zero is rejected here; null, meaning no limit, and negative values are passed to the
    // repository unchanged.
    if (limit != null && limit == 0) {
      throw StudioError.invalidRequest("Limit of zero is invalid");
    }

    List<Notebook> notebooks = notebookRepository.getNotebooks(favoritesFilter, connectionNamesFilter, lastUsedOrder, limit);
    return Response.ok(notebooks).build();
  }

  @GET
  @Path("/{notebookId}/cells/{cellId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getCell(
      @PathParam("notebookId") String notebookId,
      @PathParam("cellId") String cellId) {
    // Reads without taking the notebook lock; whatever the repository returns, including null, is
    // sent as the body.
    logger.debug(String.format("Getting cell %s ", cellId));
    return Response.ok(notebookRepository.getNotebookCell(notebookId, cellId)).build();
  }

  @GET
  @Path("/{notebookId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getNotebook(
      @PathParam("notebookId") String notebookId) {
    Notebook notebook = notebookRepository.getNotebook(notebookId);

    // we bootstrap the connection separately from the notebook so that a failure
    // to connect does not fail opening the notebook.
    if (notebook.getConnectionId() != null) {
      try {
        gremlinClientFacade.startConnection(notebook.getConnectionId());
      } catch (Exception e) {
        logger.warn("Unable to bootstrap connection for notebook {}:", notebook.getId(), e);
      }
    }

    return Response.ok(notebook).build();
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes({MediaType.APPLICATION_JSON})
  @Path("/{notebookId}/cells")
  public Response addNotebookCell(
      @HeaderParam("X-Request-ID") String requestId,
      @PathParam("notebookId") String notebookId,
      NotebookCell cell,
      @QueryParam("position") Integer position) {
    Notebook notebook =
        WorkWithinLockUtil.get(
            LockCache.get(notebookId).writeLock(),
            10000L,
            () -> {
              // The notebook is re-read inside the lock, so the cell list used below already
              // contains this insert.
              notebookRepository.addCellToNotebook(notebookId, cell, Optional.ofNullable(position));
              return notebookRepository.getNotebook(notebookId);
            });
    int savedPosition;
    // With no position the cell was appended and sits at the last index, so with 3 cells after the
    // add, savedPosition is 2.
    if (position == null) {
      savedPosition = notebook.getCells().size() - 1;
    } else {
      // A given position is used as-is to look the new cell up in the returned list.
      savedPosition = position;
    }
    NotebookCell createdCell = notebook.getCells().get(savedPosition);
    eventBus.publish(new NotebookCellCreated(requestId, notebookId, createdCell, savedPosition));
    return Response.ok(createdCell).build();
  }

  @DELETE
  @Path("/{notebookId}/cells/{cellId}")
  public Response removeCell(
      @HeaderParam("X-Request-ID") String requestId,
      @PathParam("notebookId") String notebookId,
      @PathParam("cellId") String cellId) {
    // Deletion happens under the write lock; the NotebookCellDeleted event follows once the locked
    // work has returned.
    WorkWithinLockUtil.work(
        LockCache.get(notebookId).writeLock(),
        10000L,
        () -> {
          notebookRepository.deleteNotebookCell(notebookId, cellId);
        });
    eventBus.publish(new NotebookCellDeleted(requestId, notebookId, cellId));
    return Response.noContent().build();
  }

  /**
   * This method should be used with some care. Specifically, clients should make sure that other
   * concurrent operations on the notebook cell will not be clobbered by this one.
   */
  @PUT
  @Path("/{notebookId}/cells/{cellId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes({MediaType.APPLICATION_JSON})
  public Response updateCell(
      @HeaderParam("X-Request-ID") String requestId,
      @PathParam("notebookId") String notebookId,
      @PathParam("cellId") String cellId,
      String cellJson,
      @QueryParam("action") String action,
      @QueryParam("position") Integer position) throws IOException {

    // The fetch, overlay and save all happen under one write lock, so no other locked write to
    // this notebook can land between reading and saving the cell.
    NotebookCell savedCell = WorkWithinLockUtil.get(LockCache.get(notebookId).writeLock(), 10000L, () -> {
      NotebookCell originalVersion = notebookRepository.getNotebookCell(notebookId, cellId);
      if (originalVersion != null) {
        // Fields present in the JSON replace those of the stored cell; fields absent from it keep
        // their stored values.
        NotebookCell newVersion = JacksonUtil.overlayJson(cellJson, originalVersion);
        validateNoMismatchBetweenPathAndId(cellId, newVersion.getId());
        // When an action is given, the cell goes to CellExecutionManager and position is not used.
        // Otherwise the repository saves it, with position wrapped in an Optional that is empty
        // when the parameter is absent.
        if (action != null) {
          newVersion = cellExecutionManager.modifyCellExecution(notebookId, newVersion, action);
        } else {
          newVersion = notebookRepository.editNotebookCell(notebookId, newVersion, Optional.ofNullable(position));
        }
        return newVersion;
      } else {
        // A missing cell fails inside the locked work, before any event is built.
        throw StudioError.notFound("NotebookCell", cellId);
      }
    });

    // The event carries position exactly as received, which may be null, and is published on both
    // the action and the plain-save paths.
    eventBus.publish(new NotebookCellUpdated(requestId, notebookId, savedCell, position));
    return Response.ok(savedCell).build();
  }
}
