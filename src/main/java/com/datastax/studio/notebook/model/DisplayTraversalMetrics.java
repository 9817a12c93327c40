/*
 * Holds traversal profiling metrics for display: an insertion-ordered map from step key to
 * Metrics, supplied by the caller, plus one fixed duration. Steps can be looked up by key, by
 * position in insertion order, or as an immutable snapshot list.
 */
package com.datastax.studio.notebook.model;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.tinkerpop.gremlin.process.traversal.util.Metrics;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalMetrics;

/**
 * TraversalMetrics backed by a given ordered map of step metrics and a fixed duration.
 */
public class DisplayTraversalMetrics implements TraversalMetrics {

	/**
	 * The caller's map itself, not a copy, and it stays publicly reachable.
	 */
	public final LinkedHashMap<String, Metrics> metrics;
	private final long duration;

	public DisplayTraversalMetrics(final LinkedHashMap<String, Metrics> metrics, long duration) {
		this.metrics = metrics;
		this.duration = duration;
	}

	@Override
	public long getDuration(final TimeUnit timeUnit) {
		return this.duration;
	}

	/**
	 * Walks the values in insertion order. With three entries, index 2 returns the third. A
	 * negative index or one of 3 or more returns null.
	 */
	public Metrics getMetrics(final int internalStepIndex) {
		int i = 0;
		Iterator<Metrics> iterator = this.metrics.values().iterator();
		while (iterator.hasNext()) {
			final Metrics s = iterator.next();
			if (internalStepIndex == i)
				return s;
			else
				i = i + 1;
		}
		return null;
	}

	public Metrics getMetrics(final String step) {
		return this.metrics.get(step);
	}

	public Collection<? extends Metrics> getMetrics() {
		// Snapshot copy: later changes to the map are not reflected, and the list cannot be
		// modified.
		return ImmutableList.copyOf(metrics.values());
	}

}
