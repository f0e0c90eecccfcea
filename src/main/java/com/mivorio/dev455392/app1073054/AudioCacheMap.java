/*
 * Holds the per-URL cache state (status, play position, keep flag and downloaded file name) in an
 * access-ordered LinkedHashMap bounded by capacity, and reads and writes it as a binary file.
 * Every mutator changes the map inside synchronized(this) and then calls finish outside the lock;
 * finish deletes the files of entries evicted in the meantime and fires the remove and status
 * listeners. evicted is the shared hand-off: removeEldestEntry fills it during a put and finish
 * drains it. load and save poll a CacheJob between entries so that a service can stop them.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of audio URL to CacheItem holding at most capacity entries. The least recently used entry
 * is evicted first, and its downloaded file is deleted and reported to removeListener. Every status
 * change is reported to statusListener. All methods are thread-safe; the listeners are called
 * outside the lock.
 */
public class AudioCacheMap {
    /**
     * Called for each evicted entry whose file existed, with its key, the absolute path and
     * whether the delete worked.
     */
    public interface RemoveListener {
        void onRemoved(String key, String path, boolean removed);
    }

    /**
     * A shared instance with the default capacity and no listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * First int of every cache file; load rejects any file that starts with another value.
     */
    private static final int FILE_MAGIC = 0x4d414331; // "MAC1"

    /**
     * Both listeners are public and not locked; finish copies each one into a local before the
     * null check, so a listener cleared concurrently is never called through a null reference.
     */
    public RemoveListener removeListener;
    public AudioCacheHandle.StatusListener statusListener;

    /**
     * Checked after each put that adds a key. With 0, every new entry is evicted as soon as it is
     * added.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    /** Entries evicted inside the lock, handled by finish() once it is released. */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, RemoveListener removeListener) {
        this.capacity = capacity;
        this.removeListener = removeListener;
        // The last argument turns on access order: get and put move a key to the end, so reads
        // through getStatus or getProgress count as use and the eldest entry is the one touched
        // least recently. containsKey and iteration do not change the order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this after inserting, so the size is already one over. With capacity
                // 2, adding a third key makes the size 3 and the oldest entry goes; replacing an
                // existing key never grows the size.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                // Eviction happens under the caller's lock, so the file delete and the callbacks
                // are deferred to finish and no I/O or listener runs while the lock is held.
                evicted.add(eldest);
                return true;
            }
        };
    }

    /** The entry of key, made when missing. Call with the lock held. */
    private CacheItem item(String key) {
        // get rather than containsKey, so looking up an entry also marks it as recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Adding a key may evict the eldest entry into evicted, so every caller must call
            // finish afterwards.
            items.put(key, item);
        }
        return item;
    }

    /** Deletes the files of evicted entries, then reports them and a status change, if any. */
    private void finish(String key, CacheItem.Status changedTo) {
        List<Map.Entry<String, CacheItem>> gone;
        // The list is copied and cleared under the lock, so a concurrent mutator's evictions are
        // either taken now or left for its own finish, and never handled twice.
        synchronized (this) {
            gone = new ArrayList<Map.Entry<String, CacheItem>>(evicted);
            evicted.clear();
        }
        for (Map.Entry<String, CacheItem> entry : gone) {
            String fileName = entry.getValue().fileName;
            // An entry without a file name, or whose file is already gone, is dropped with no
            // remove report.
            if (fileName == null || fileName.length() == 0)
                continue;
            File file = new File(getCachePath(), fileName);
            if (!file.exists())
                continue;
            boolean removed = file.delete();
            RemoveListener listener = removeListener;
            if (listener != null)
                listener.onRemoved(entry.getKey(), file.getAbsolutePath(), removed);
        }
        // The status report comes after the eviction reports. merge and load pass a null key
        // together with a null status, so they never reach the listener.
        AudioCacheHandle.StatusListener listener = statusListener;
        if (changedTo != null && listener != null)
            listener.onStatusChanged(key, changedTo);
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    public CacheItem.Status getStatus(String key) {
        synchronized (this) {
            // An absent key gives NONE and is not created, unlike the setters.
            CacheItem item = items.get(key);
            return item != null ? item.status : CacheItem.Status.NONE;
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        // A null progress leaves the stored position as it is.
        setProgressAndStatus(key, null, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgressAndStatus(key, Integer.valueOf(progress), status);
    }

    private void setProgressAndStatus(String key, Integer progress, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // The entry is created when missing, so setting a status on a new key adds it and can
            // evict another entry.
            CacheItem item = item(key);
            if (progress != null)
                item.progress = progress;
            // Compared before it is overwritten, so setting a status the entry already has reports
            // nothing.
            changed = item.status != status;
            item.status = status;
        }
        finish(key, changed ? status : null);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 for an unknown key, as AudioCacheHandle promises; a stored value is returned
        // unchanged.
        return item != null ? item.progress : -1;
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        finish(key, null);
    }

    public void setKeepInCache(String key, boolean keep) {
        synchronized (this) {
            // cached is the keep flag that hasLocalFile requires and merge combines.
            item(key).cached = keep;
        }
        finish(key, null);
    }

    /** True when the entry keeps a downloaded file. */
    public synchronized boolean hasLocalFile(String key) {
        CacheItem item = items.get(key);
        // A file name alone is not enough; the keep flag must be set as well.
        return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
    }

    /** The absolute path of the entry's file in the cache directory, or "" when it has none. */
    public String getLocalPath(String key) {
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(key);
            fileName = item != null ? item.fileName : null;
        }
        // The path is built outside the lock, because getCachePath reaches the app context and the
        // file system.
        if (fileName == null || fileName.length() == 0)
            return "";
        return new File(getCachePath(), fileName).getAbsolutePath();
    }

    /** The key whose file is at localPath, or "" when no entry has it. */
    public String getCacheKey(String localPath) {
        if (localPath == null)
            return "";
        File file = new File(localPath);
        // Only a file directly inside the cache directory matches. File.equals compares the paths
        // as written, so a relative path or one through ".." gives "".
        if (!new File(getCachePath()).equals(file.getParentFile()))
            return "";
        synchronized (this) {
            // A linear scan over every entry; iterating does not change the access order, so a
            // lookup by path does not count as use.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (file.getName().equals(entry.getValue().fileName))
                    return entry.getKey();
            }
        }
        return "";
    }

    /** The download directory: under the app's external files, or its internal files without them. */
    public String getCachePath() {
        Context context = MivorioApplication.getAppContext();
        // getExternalFilesDir returns null when shared storage is unavailable; the internal
        // fallback directory is not created here.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null)
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        return dir.getAbsolutePath();
    }

    /**
     * A file name for key's download: the last segment of the URL path made safe for a file
     * system, with a number added when another entry already uses that name.
     */
    public synchronized String createLocalFilename(String key) {
        String name = key;
        // Example: a key ending in "/My Song.mp3?id=1" loses the query, keeps the last segment "My
        // Song.mp3", and the space becomes "_", giving "My_Song.mp3".
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        int hash = name.indexOf('#');
        if (hash >= 0)
            name = name.substring(0, hash);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A key ending in "/" gives an empty name, which becomes "audio"; a leading dot would make
        // a hidden file, so ".mp3" becomes "audio.mp3".
        if (name.length() == 0 || name.startsWith("."))
            name = "audio" + name;
        String candidate = name;
        // The counter goes before the extension: if "a.mp3" is taken, "a-1.mp3" is tried, then
        // "a-2.mp3"; a name with no dot, such as "track", gives "track-1". The key's own entry is
        // skipped, so its current name can come back. A name only counts as taken once
        // setLocalFilename stores it.
        for (int n = 1; isFileNameTaken(candidate, key); n++) {
            int dot = name.lastIndexOf('.');
            candidate = dot > 0 ? name.substring(0, dot) + "-" + n + name.substring(dot) : name + "-" + n;
        }
        return candidate;
    }

    /**
     * The caller must hold the lock; createLocalFilename, which is synchronized, is the only
     * caller.
     */
    private boolean isFileNameTaken(String fileName, String exceptKey) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptKey) && fileName.equals(entry.getValue().fileName))
                return true;
        }
        return false;
    }

    public void setLocalFilename(String key, String fileName) {
        synchronized (this) {
            item(key).fileName = fileName;
        }
        finish(key, null);
    }

    /** A copy of key's entry, or an empty entry when the key is not in the cache. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Adds the entries of other to this map. For a key both hold, other's status and play position
     * win unless other has none, its file name wins when it has one, and the file is kept when
     * either keeps it.
     */
    public void merge(AudioCacheMap other) {
        // other is copied under its own lock and then merged under this one, so the two locks are
        // never held together and two maps merging into each other at once cannot deadlock.
        Map<String, CacheItem> source = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                source.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : source.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem into = items.get(entry.getKey());
                if (into == null) {
                    // A new key takes other's copy as it is, and the put can evict the eldest
                    // entry.
                    items.put(entry.getKey(), from);
                    continue;
                }
                // Example: into holds a status, position 5000, "a.mp3" and a clear keep flag; from
                // holds NONE, -1, no file name and a set keep flag. Only the keep flag changes, to
                // true.
                if (from.status != CacheItem.Status.NONE)
                    into.status = from.status;
                if (from.progress >= 0)
                    into.progress = from.progress;
                if (from.fileName != null && from.fileName.length() > 0)
                    into.fileName = from.fileName;
                into.cached |= from.cached;
            }
        }
        // Null key and status: only the evictions the merge caused are handled.
        finish(null, null);
    }

    /**
     * Adds the entries of the app file fileName to this map. Stops early when job is cancelled. A
     * missing file throws FileNotFoundException.
     */
    public void load(Context context, String fileName, CacheJob job) throws IOException {
        // getFileStreamPath resolves the name in the app's private files directory; a missing file
        // throws FileNotFoundException, which AudioCacheLoader reports on its own.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(fileName))));
        try {
            if (in.readInt() != FILE_MAGIC)
                throw new IOException("Not an audio cache file: " + fileName);
            // Each record then holds the key, the file name ("" for none), the status name, the
            // keep flag and the position, in the order save writes them.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // A cancelled load returns without calling finish; entries read so far stay, and
                // their evictions wait for the next mutator's finish.
                if (job != null && job.isCancelled())
                    return;
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // "" is turned back into null, so hasLocalFile and getLocalPath see no file.
                if (item.fileName.length() == 0)
                    item.fileName = null;
                try {
                    // The stored name must match an enum constant, so renaming a constant makes
                    // files written before the rename fail to load.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache status in " + fileName, e);
                }
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                // The lock is taken per entry rather than for the whole read, so other threads are
                // not blocked during disk reads.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
        finish(null, null);
    }

    /**
     * Writes this map to the app file fileName, through a temporary file so that a cancelled or
     * failed save leaves the previous file in place.
     */
    public void save(Context context, String fileName, CacheJob job) throws IOException {
        // The snapshot is taken under the lock so the file reflects one consistent state while the
        // writing runs unlocked.
        Map<String, CacheItem> snapshot = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                snapshot.put(entry.getKey(), entry.getValue().copy());
        }
        File target = context.getFileStreamPath(fileName);
        // The temporary file sits in the target's directory, so renameTo stays within one file
        // system.
        File temp = File.createTempFile(fileName, ".tmp", target.getParentFile());
        boolean done = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FILE_MAGIC);
            // The count is written first; a cancelled save never renames, so a short file never
            // replaces the target.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                // Returning leaves done false, so the finally block deletes the temporary file and
                // the old file stays.
                if (job != null && job.isCancelled())
                    return;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
            }
            // Closed before the rename so that the buffered bytes reach the file.
            out.close();
            // renameTo reports failure by returning false; that becomes an IOException, and the
            // temporary file is deleted.
            if (!temp.renameTo(target))
                throw new IOException("Unable to write " + target.getAbsolutePath());
            done = true;
        } finally {
            if (!done) {
                out.close();
                temp.delete();
            }
        }
    }
}
