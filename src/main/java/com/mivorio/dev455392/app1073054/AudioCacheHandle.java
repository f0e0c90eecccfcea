/*
 * Read-only contract over the audio cache: a play position and a status per key, and a listener
 * for status changes.
 */
package com.mivorio.dev455392.app1073054;

/**
 * The read-only view of the audio cache that the list adapters draw from. AudioCacheService
 * implements it.
 */
public interface AudioCacheHandle {
    /** The saved play position of key in milliseconds, or -1 when none is kept. */
    int getProgress(String key);

    /** The cache status of key; NONE when the key is not in the cache. */
    CacheItem.Status getStatus(String key);

    /** Told of every status change of a cache entry. */
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when the new status differs from the stored one, and
         * outside its lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
