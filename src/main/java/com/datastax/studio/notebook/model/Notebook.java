/*
 * Notebook entity with a connection id, created and last-used times, a favorite flag and an
 * ordered list of cells, serialized through Jackson views. Instances are built by the JSON
 * constructor, which exposes cells read-only. Changes go through Builder, which copies the fields,
 * edits its own mutable cell list by position, and makes a new Notebook in build().
 */
package com.datastax.studio.notebook.model;

import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.common.model.Entity;
import com.datastax.studio.common.model.Views;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a list of notebook cells
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notebook extends Entity {

	/**
	 * Fields tagged NotebookSummary appear in summary output, while cells are tagged only with
	 * NotebookDetails.
	 */
	@JsonView(Views.NotebookSummary.class)
	private String connectionId;
	@JsonView(Views.NotebookSummary.class)
	private Instant created;
	@JsonView(Views.NotebookSummary.class)
	private Instant lastUsed;
	@JsonView(Views.NotebookSummary.class)
	private boolean favorite;
	@JsonView(Views.NotebookDetails.class)
	private List<NotebookCell> cells;

	/**
	 * Null cells become an empty list. unmodifiableList wraps the given list as a read-only view
	 * without copying it.
	 */
	@JsonCreator
	public Notebook(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("connectionId") String connectionId,
            @JsonProperty("favorite") boolean favorite,
            @JsonProperty("cells") List<NotebookCell> notebookCells,
            @JsonProperty("created") Instant createdTime,
            @JsonProperty("lastUsed") Instant lastUsedTime) {
		this.id = id;
		this.name = name;
		this.connectionId = connectionId;
		this.favorite = favorite;
		this.cells = Collections.unmodifiableList(notebookCells != null ? notebookCells : new LinkedList<>());
		this.created = createdTime;
		this.lastUsed = lastUsedTime;
	}

	private Notebook() {
		// just for builder
	}

	/**
	 * Create a builder for Notebook
	 */
	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(Notebook notebook) {
		return new Builder(notebook);
	}

	// Builder

	public static final class Builder {
		/**
		 * Scratch instance for the scalar fields. Cells live in the separate list until build().
		 */
		private Notebook notebook = new Notebook();
		private List<NotebookCell> notebookCells = new LinkedList<>();

		private Builder() {

		}

		/**
		 * Cells are copied into the builder's own list, so edits never touch the source notebook's
		 * cells.
		 */
		private Builder(Notebook copyFrom) {
			if (copyFrom == null) {
				throw new IllegalArgumentException("Cannot copy from null entity");
			}
			notebook.id = copyFrom.id;
			notebook.connectionId = copyFrom.connectionId;
			notebook.name = copyFrom.name;
			notebook.favorite = copyFrom.favorite;
			notebookCells.addAll(copyFrom.cells);
			notebook.created = copyFrom.created;
			notebook.lastUsed = copyFrom.lastUsed;
		}

		public Builder addNotebookCell(NotebookCell cell) {
			return addNotebookCell(cell, Optional.ofNullable(null));
		}

		/**
		 * Valid positions run from 0 to the current size. With 3 cells, position 3 appends and
		 * position 4 is an invalid request. Null cells and cells without an id are rejected.
		 */
		public Builder addNotebookCell(NotebookCell cell, Optional<Integer> positionOption) {
			if (cell == null) {
				throw StudioError.invalidRequest("Cannot add null cell to a notebook");
			}
			validateNotebookCell(cell);

			if (positionOption.isPresent()) {
				int position = positionOption.get();
				try {
					notebookCells.add(position, cell);
				} catch (IndexOutOfBoundsException iob) {
					throw StudioError.invalidRequest(String.format("Requested invalid position: %d", position));
				}
			} else {
				notebookCells.add(cell);
			}
			return this;
		}

		public Builder addCells(List<NotebookCell> cells) {
			if (cells != null) {
				// Cells are appended in order. A null list is ignored, and a failing cell throws
				// after the earlier ones have already been added.
				cells.stream().forEach(this::addNotebookCell);
			}
			return this;
		}

		/**
		 * Removes by equals. A null cell passes validation, and a cell not in the list leaves it
		 * unchanged.
		 */
		public Builder removeNotebookCell(NotebookCell cell) {
			validateNotebookCell(cell);
			notebookCells.remove(cell);
			return this;
		}

		/**
		 * The new position indexes the list after removal. For [A,B,C], replacing B with B' at 0
		 * gives [A,C], then [B',A,C]. An out-of-range position such as 5 puts existing back at its
		 * old index before throwing.
		 */
		public Builder replaceNotebookCell(NotebookCell existing, NotebookCell replacement,
				Optional<Integer> positionOption) {
			validateNotebookCell(existing);

			int originalPosition = notebookCells.indexOf(existing);
			int newPosition = originalPosition;
			if (positionOption.isPresent()) {
				newPosition = positionOption.get();
			}
			// remove and re-add it in order to support same cell potentially being moved
			// (position can be rewritten in notebook cell)
			notebookCells.remove(originalPosition);
			try {
				notebookCells.add(newPosition, replacement);
			} catch (IndexOutOfBoundsException iob) {
				// assuming that the new position being out of bounds is the only scenario in
				// which this will occur
				notebookCells.add(originalPosition, existing);
				throw StudioError.invalidRequest(String.format("Requested invalid position: %d", newPosition));
			}

			return this;
		}

		public Builder clearCells() {
			notebookCells.clear();
			return this;
		}

		protected void validateNotebookCell(NotebookCell cell) {
			// Null passes here, which is why addNotebookCell checks for null before calling this.
			if (cell != null && StringUtils.isEmpty(cell.getId())) {
				throw StudioError.invalidRequest("Cannot add a cell to a notebook that doesn't have an id");
			}
		}

		public Builder lastUsedTime(Instant lastUsedTime) {
			notebook.lastUsed = lastUsedTime;
			return this;
		}

		public Builder createdTime(Instant createdTime) {
			notebook.created = createdTime;
			return this;
		}

		public Builder name(String name) {
			notebook.name = name;
			return this;
		}

		public Builder id(String id) {
			notebook.id = id;
			return this;
		}

		public Builder connectionId(String connectionId) {
			notebook.connectionId = connectionId;
			return this;
		}

		public Builder favorite(boolean favorite) {
			notebook.favorite = favorite;
			return this;
		}

		public Notebook build() {
			// The builder's list goes through the JSON constructor, so the result gets the same
			// empty-list and read-only handling.
			return new Notebook(notebook.id, notebook.name, notebook.connectionId, notebook.favorite, notebookCells,
					notebook.created, notebook.lastUsed);
		}

	}

	public List<NotebookCell> getCells() {
		return cells;
	}

	public Optional<NotebookCell> getNotebookCell(String cellId) {
		// Returns empty when no cell has the id. A null id is rejected up front.
		if (cellId == null) {
			throw new IllegalArgumentException("Cannot provide null cell id");
		}
		return cells.stream().filter(cell -> cell.getId().equals(cellId)).findAny();
	}

	public String getConnectionId() {
		return connectionId;
	}

	@Override
	public String getName() {
		return name;
	}

	public Instant getCreated() {
		return created;
	}

	public Instant getLastUsed() {
		return lastUsed;
	}

	public boolean isFavorite() {
		return favorite;
	}

}
