/*
 * Keeps a set of listeners as an immutable snapshot that is swapped, never edited. Reads and
 * iteration take no lock and see whichever snapshot was current. `add` and `remove` copy the set
 * under the object's monitor and then publish the copy, so writers are serialized while readers
 * are not blocked.
 */
package com.datastax.studio.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Structure used to maintain a set of listeners ensuring thread-safety:
 *
 * - listeners are re-created for every modification (i.e. adding or removing listeners)
 * - the current listeners variable shouldn't be modified
 */
public class ListenersSet<L> {

    /**
     * Volatile so a newly published snapshot is visible to readers at once; a set must not be
     * mutated after it is assigned here.
     */
    private volatile Set<L> listeners = Collections.newSetFromMap(new HashMap<L, Boolean>());

    public void add(L listener) {
        Objects.requireNonNull(listener);
        if (listeners.contains(listener)) return;

        synchronized (this) {
            // Re-checked under the lock because another thread may have added the same listener
            // between the unlocked check and acquiring the monitor.
            if (listeners.contains(listener)) return;

            Set<L> newListeners = Collections.newSetFromMap(new HashMap<L, Boolean>());
            newListeners.addAll(listeners);
            newListeners.add(listener);
            listeners = newListeners;
        }
    }

    public void remove(L listener) {
        Objects.requireNonNull(listener);
        if (!listeners.contains(listener)) return;

        synchronized (this) {
            if (!listeners.contains(listener)) return;

            Set<L> newListeners = Collections.newSetFromMap(new HashMap<L, Boolean>());
            newListeners.addAll(listeners);
            newListeners.remove(listener);
            listeners = newListeners;
        }
    }

    /**
     * Synchronized so it cannot interleave with an `add` or `remove` copy, which would otherwise
     * republish the old contents.
     */
    public synchronized void clear() {
        listeners = Collections.newSetFromMap(new HashMap<L, Boolean>());
    }

    public void forEach(Consumer<? super L> consumer) {
        // Iterates the snapshot current at call time. The parallel stream may run the consumer on
        // several threads at once, in no fixed order.
        listeners.parallelStream().forEach(consumer);
    }

    @Override
    public String toString() {
        return listeners.toString();
    }

}
