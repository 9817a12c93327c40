/*
 * Hands out one ReadWriteLock per string id from a Guava cache, which drops a lock once it has
 * gone 24 hours without being accessed.
 */
package com.datastax.studio.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockCache {

    private static final Cache<String, ReadWriteLock> internalLockCache = CacheBuilder.newBuilder()
        .expireAfterAccess(24, TimeUnit.HOURS)
        .build();

    /**
     * The lookup here is unsynchronized for speed; on a miss, buildLock checks again under the
     * class lock, so threads racing on a new id all get the same lock.
     */
    public static ReadWriteLock get(String id) {
        ReadWriteLock lock = internalLockCache.getIfPresent(id);
        if (lock == null) {
            lock = buildLock(id);
        }
        return lock;
    }

    private static synchronized ReadWriteLock buildLock(String id) {
        ReadWriteLock lock = internalLockCache.getIfPresent(id);
        if (lock == null) {
            lock = new ReentrantReadWriteLock();
            internalLockCache.put(id, lock);
        }
        return lock;
    }
}
