/*
 * Runs a piece of work while holding a lock that must be acquired within a timeout. A timeout or
 * an interrupt becomes a server error, and the lock is released once the work returns or throws.
 * work adapts a Runnable to get.
 */
package com.datastax.studio.util.lambdas;

import com.datastax.studio.common.errors.StudioError;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

/**
 * Runs work while holding a lock, taken within a timeout and always released.
 */
public final class WorkWithinLockUtil {

    private WorkWithinLockUtil() {
    }

    public static void work(Lock lock, long timeoutMs, Runnable work) {
        get(lock, timeoutMs, () -> {
            work.run();
            return null;
        });
    }

    public static <T> T get(Lock lock, long timeoutMs, Supplier<T> work) {
        try {
            if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw StudioError.serverError(
                        String.format("Timed out after %d ms waiting for a lock", timeoutMs));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryLock cleared, so callers further up can still
            // see it.
            Thread.currentThread().interrupt();
            throw StudioError.serverError("Interrupted while waiting for a lock");
        }
        // This second try starts only once the lock is held, so finally never unlocks a lock that
        // was never acquired.
        try {
            return work.get();
        } finally {
            lock.unlock();
        }
    }
}
