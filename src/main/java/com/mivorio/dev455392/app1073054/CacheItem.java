/*
 * Holds the cache state of one URL as plain mutable fields. The Status enum maps each state to a
 * string resource for display, and copy() gives an independent snapshot of all four fields.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;

/** One entry of the audio cache: the state of one remote audio URL. */
public class CacheItem {
    /** The states of a cache entry. The names travel in the STATUS extra, so they must not change. */
    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        Status(int textId) {
            this.textId = textId;
        }

        /** The localized label shown for this status. */
        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    /** True while the downloaded file is kept in the cache. */
    public boolean cached;
    /** The name of the downloaded file inside the cache directory, or null. */
    public String fileName;
    public Status status = Status.NONE;
    /** The saved play position in milliseconds, -1 for none. */
    int progress = -1;

    /**
     * Returns a new instance on each call, so callers may change it without touching any other
     * entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Changing the copy leaves this item alone; status is an enum and fileName a String, both
     * immutable, so a field-by-field copy is enough.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
