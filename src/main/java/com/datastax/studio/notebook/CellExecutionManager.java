/*
 * Tracks and controls the asynchronous execution of notebook cells. Requests arrive through
 * modifyCellExecution, which dispatches to execute or cancel. execute validates the cell, cancels
 * any earlier run of the same cell, hands the cell and this manager to the Executor, caches the
 * returned Future under the cell id, and stores the cell as RUNNING. setNotebookCellResult is
 * where an outcome is recorded. Each step runs under the notebook's write lock from LockCache,
 * saves the cell through NotebookRepository and publishes lifecycle events on the EventBus, while
 * cache entries left untouched for 24 hours are evicted and their futures cancelled.
 */
package com.datastax.studio.notebook;

import com.datastax.studio.application.Event;
import com.datastax.studio.application.EventBus;
import com.datastax.studio.application.events.NotebookCellExecutionCancelled;
import com.datastax.studio.application.events.NotebookCellExecutionCompleted;
import com.datastax.studio.application.events.NotebookCellExecutionFailed;
import com.datastax.studio.application.events.NotebookCellExecutionStarted;
import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.execution.Executor;
import com.datastax.studio.notebook.model.NotebookCell;
import com.datastax.studio.notebook.model.NotebookCell.Status;
import com.datastax.studio.notebook.model.Result;
import com.datastax.studio.notebook.repository.NotebookRepository;
import com.datastax.studio.util.LockCache;
import com.datastax.studio.util.lambdas.WorkWithinLockUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalListeners;
import com.google.common.cache.RemovalNotification;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class CellExecutionManager {
	private static final Logger logger = LoggerFactory.getLogger(CellExecutionManager.class);
	
	/**
	 * Action strings matched case-sensitively in modifyCellExecution, so "Execute" or any other
	 * value is rejected as an invalid request.
	 */
	public final static String EXECUTE = "execute";
	public final static String CANCEL = "cancel";
	
	/**
	 * Runs the removal listener off the thread that triggered eviction, because
	 * RemovalListeners.asynchronous hands each notification to this pool.
	 */
	private ExecutorService expirationPool = Executors.newCachedThreadPool();
	/**
	 * Guava calls the handler for every removal from the cache below, including explicit
	 * invalidations, but it only acts on entries that expired after 24 hours without a read or
	 * write.
	 */
	private ExpiredFutureHandler expiredFutureHandler = new ExpiredFutureHandler();
	// TODO: configure these cache values
	private final Cache<String, Future> executingNotebookCells = CacheBuilder.newBuilder()
			.expireAfterAccess(24, TimeUnit.HOURS).removalListener(RemovalListeners.asynchronous(expiredFutureHandler, expirationPool)).build();

	// TODO: use a generic internal ExecutionService rather than a language specific tool
	@Inject
	private Executor executor;
	
	@Inject
	private NotebookRepository notebookRepository;

	@Inject
	private EventBus eventBus;
	
	/**
	 * Returns the cell as stored after the action: the RUNNING copy for "execute", or the
	 * repository's current cell for "cancel".
	 */
	public NotebookCell modifyCellExecution(String notebookId, NotebookCell cell, String action) {

		return WorkWithinLockUtil.get(LockCache.get(notebookId).writeLock(), 10000, () -> {

			NotebookCell notebookCell = cell;
			if (EXECUTE.equals(action)) {
				notebookCell = execute(notebookId, cell);
			} else if (CANCEL.equals(action)) {
				notebookCell = cancel(notebookId, cell.getId());
			} else {
				throw StudioError.invalidRequest(String.format("Unsupported action %s", action));
			}

			return notebookCell;
		});
	}
	

	/**
	 * The language and code checks all throw before anything starts. The saved copy clears message
	 * and associatedError so output from an earlier run is not shown next to RUNNING.
	 */
	private NotebookCell execute(String notebookId, NotebookCell cell) {

		return WorkWithinLockUtil.get(LockCache.get(notebookId).writeLock(), 10000, () -> {

			if (cell.getLanguage() == null) {
				throw StudioError.invalidRequest("NotebookCell must specify language for execution.");
			}

			if (!executor.supportedLanguages().contains(cell.getLanguage())) {
				throw StudioError.invalidRequest(String.format("%s is not a supported language.", cell.getLanguage()));
			}

			if (cell.getCode() == null) {
				throw StudioError.invalidRequest("NotebookCell must specify code for execution.");
			}

			// Runs before the RUNNING edit, so if the Executor throws the stored cell is never
			// marked as running.
			createNewCellExecution(notebookId, cell);

			return notebookRepository.editNotebookCell(notebookId,
					NotebookCell.builder(cell).message(null).associatedError(null).status(Status.RUNNING).build());

		});
	}
	
	/**
	 * Cancelling first keeps at most one tracked Future per cell id. The started event is
	 * published before the Future is cached.
	 */
	private void createNewCellExecution(String notebookId, NotebookCell cell) {
		// cancel the execution if running
		cancelInternal(notebookId, cell.getId());
		Future<Void> execution = executor.executeCell(notebookId, cell, this);
		eventBus.publish(new NotebookCellExecutionStarted(notebookId, cell.getId()));
		executingNotebookCells.put(cell.getId(), execution);
	}
	
	/**
	 * When nothing is running for the cell, nothing is written and the unchanged stored cell is
	 * returned.
	 */
	public NotebookCell cancel(String notebookId, String cellId) {
		return WorkWithinLockUtil.get(LockCache.get(notebookId).writeLock(), 10000, () -> {
			cancelInternal(notebookId, cellId);
			return notebookRepository.getNotebookCell(notebookId, cellId);
		});		
	}
	
	/**
	 * Invalidating first removes the Future with an explicit cause, so ExpiredFutureHandler leaves
	 * it alone. If the cell was deleted meanwhile, nothing is stored or published. A status other
	 * than SUCCESS or ERROR saves the cell unchanged with no event. The ERROR path reads
	 * cause.getMessage(), so cause must be non-null there.
	 */
	public void setNotebookCellResult(String notebookId, String cellId, Result result, NotebookCell.Status status,
			Optional<StudioError> studioError, Throwable cause) {
		WorkWithinLockUtil.work(LockCache.get(notebookId).writeLock(), 10000, () -> {

			// first make sure we aren't running an execution still and clear out cache
			invalidateCell(cellId);
			
			NotebookCell cell = notebookRepository.getNotebookCell(notebookId, cellId);
			if (cell != null) {
				Event event = null;
				if (status == Status.SUCCESS) {
					logger.trace("NotebookCell " + cellId + " execution succeeded.");
					event = new NotebookCellExecutionCompleted(notebookId, cellId, result);
	
					cell = NotebookCell.builder(cell).status(status).result(result).message(null)
							.associatedError(null).build();
				} else if (status == Status.ERROR) {
					logger.trace("NotebookCell " + cellId + " execution failed with error: ", cause);
					event = new NotebookCellExecutionFailed(notebookId, cellId, cause);
	
					cell = NotebookCell.builder(cell).status(status).associatedError(studioError).result(null)
							.message(cause.getMessage()).build();
				}
				notebookRepository.editNotebookCell(notebookId, cell);
				if (event != null) {
					eventBus.publish(event);
				}
	
			}			
			
		});
	}

	/**
	 * Returns true only if Future.cancel succeeded. With no cached Future, nothing happens. A
	 * pending Future that cancels leads to CANCELLED plus a cancelled event. A finished Future
	 * whose stored status is RUNNING leads to UNKNOWN. Either way, result, message and error are
	 * cleared and the cache entry is dropped.
	 */
	boolean cancelInternal(String notebookId, String cellId) {
		
		return WorkWithinLockUtil.get(LockCache.get(notebookId).writeLock(), 10000, () -> {

			boolean canceled = false;
	
			Future execution = getRunningCellExecution(cellId);

			if (execution != null) {
				if (getRunningCellExecution(cellId) != null) {
					NotebookCell existing = notebookRepository.getNotebookCell(notebookId, cellId);
					if (existing == null) {
						// The exception leaves before invalidateCell, so the cache entry stays
						// until it is invalidated or expires.
						throw StudioError.notFound("NotebookCell", cellId);
					}

					NotebookCell.Builder builder = NotebookCell.builder(existing).result(null).message(null).associatedError(null);
					// True here means the Future is neither done nor cancelled, so cancellation
					// can still take effect.
					if (notRunning(execution)) {
						canceled = execution.cancel(true);
						if (!canceled) {
							// A cancel that failed only because the run finished in between falls
							// through. One that failed while the run is still pending is an error.
							if (notRunning(execution)) {
								throw new RuntimeException(String.format(
										"Failed to cancel cell execution for cell %s notebook %s", cellId, notebookId));
							}
						} else {
							builder.status(Status.CANCELLED);
						}
					}
	
					if (!canceled && Status.RUNNING.equals(existing.getStatus())) {
						// not running, but not canceled it should be unknown
						builder.status(Status.UNKNOWN);
	
					}
					notebookRepository.editNotebookCell(notebookId, builder.build());
					if (canceled) {
						eventBus.publish(new NotebookCellExecutionCancelled(notebookId, cellId));
					}
	
				}
				// cleanup cache (TODO: only do if canceled?)
				invalidateCell(cellId);
			}
	
			return canceled;
		});
		
	}
	
	// util method to help handle cancelling
	private boolean notRunning(Future execution) {
		// True while the future has neither completed nor been cancelled.
		return !execution.isDone() && !execution.isCancelled();
	}
	
	void invalidateCell(String cellId) {
		// The removal cause is EXPLICIT, which ExpiredFutureHandler ignores.
		executingNotebookCells.invalidate(cellId);
	}
	
	NotebookRepository getNotebookRepository () {
		return notebookRepository;
	}
	
	void setNotebookRepository(NotebookRepository repository) {
		this.notebookRepository = repository;
	}
		
	Future getRunningCellExecution(String cellId) {
		// getIfPresent counts as an access, so each lookup resets the 24-hour expiry for that
		// cell.
		return executingNotebookCells.getIfPresent(cellId);
	}
	
	void setExecutor(Executor executor) {
		this.executor = executor;
	}
	
	void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}
	
	/**
	 * Support the scenario where a user creates a cell execution but somehow the process notifying the cell (asynchronously)
	 * of a result fails. The point of this class is, even in this scenario, we don't leak memory of cell ids that not only
	 * won't give any results, but also won't get cleaned up. So when we forcibly have to remove a future from the cache due
	 * to its hitting the access timeout--take it as sign to attempt to cancel the future (at least by asking the underlying
	 * driver object).
	 */
	private class ExpiredFutureHandler implements RemovalListener<String, Future> {

		@Override
		public void onRemoval(RemovalNotification removalNotification) {
			// EXPLICIT and REPLACED removals come from normal completion or re-execution, and only
			// EXPIRED ones are handled.
			if (removalNotification.getCause().equals(RemovalCause.EXPIRED)) {
				logger.warn(String.format("%s Execution Future is having to be forcibly removed by cache expiration", removalNotification.getKey()));
				Future execution = (Future) removalNotification.getValue();
				if (execution != null) {
					logger.warn(String.format("Expiring future state:  canceled: %b, isDone: %b", execution.isCancelled(), execution.isDone()));
					// Logging the state before and after shows whether cancel(true) took effect. A
					// future that is already done is left alone.
					if (!execution.isDone()) {
						execution.cancel(true);
					}
					logger.warn(String.format("Future state after attempting cancel: canceled: %b, isDone: %b", execution.isCancelled(), execution.isDone()));
				}
			}
		}
		
	}
	
}
