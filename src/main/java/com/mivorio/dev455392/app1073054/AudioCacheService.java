/*
 * Keeps an in-memory audio download cache tied to a named cache file, hands downloads to a
 * downloader service, and hands saving and loading of the cache to separate saver and loader
 * services, announcing each outcome as a local broadcast. Public methods such as setActiveFile,
 * startDownload, cancelDownload and deleteCachedFile only start work by sending intents. Four
 * receivers, registered in onCreate, handle the replies and update state the methods share: the
 * current cache, currentFile, savingFile, loadingFile, queuedFile, the pending download set and
 * the active download count. While that count is above zero the service stays in the foreground
 * with a progress notification; when it falls to zero, unsaved changes are saved and the
 * notification is removed. Caches are also kept in a static map keyed by filename, so a cache
 * survives a switch to another file and back.
 */
package com.mivorio.dev455392.app1073054;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheHandle by forwarding each query or update to the current cache, and falls
 * back to fixed defaults once onDestroy has cleared the cache.
 */
public class AudioCacheService extends Service implements AudioCacheHandle
{
    /**
     * Static map from cache filename to its cache, shared by every instance of the service.
     * putCache creates it on first use, so it is null until then, and getCache treats null as "no
     * entry".
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null only while registered: onCreate registers a receiver only if
     * its field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file the current cache belongs to; empty means not yet attached. Only
     * switchToFile assigns it, and startDownload and cancelDownload stamp it on their requests so
     * replies can be matched against it.
     */
    private String currentFile = "";
    /**
     * Name of the file a save was started for. The saver receiver handles a reply only when its
     * filename equals this, then resets it to empty; startSaving will not start a second save for
     * the same name while it is set.
     */
    private String savingFile;
    /**
     * Name of the file a plain load was requested for; the loader receiver handles LOADED,
     * CANCELLED, FILE_NOT_FOUND and ERROR only for this name, and loadFile ignores a second
     * request for it.
     */
    private String loadingFile;
    /**
     * File to load once the running save reports back; the saver receiver loads it and resets it,
     * and loadFile and the LOADED handler also reset it when that same name is handled.
     */
    private String queuedFile = "";
    /**
     * Optional extra status listener; statusListener forwards each status change to it when it is
     * not null.
     */
    private AudioCacheHandle.StatusListener listener;

    /**
     * Number of downloads holding the service in the foreground. startForegroundNotification adds
     * one per started download; finished, cancelled and failed replies take one away and clamp at
     * zero, and reaching zero saves if needed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds of the last cache change and last completed save; isChangedSinceSave
     * compares them. For example, a change at 5000 after a save at 4000 means unsaved; a save
     * reported at 6000 makes it saved again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Keys with a started or announced download. The set is null when empty, not empty:
     * addPendingDownload creates it, every removal sets it back to null once emptied, and each
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to each cache the service adopts; turns a removal callback into a DELETED
     * broadcast, or, when the removal failed, an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.RemoveListener removeListener = new AudioCacheMap.RemoveListener()
    {
        @Override
        public final void onRemoved(String key, String path, boolean removed)
        {
            // The key goes out as FROM_URI on success, or as FILE with the message on failure.
            if (removed)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Initial cache, not yet attached to any file; onCreate replaces it only when it is null or
     * the shared EMPTY instance, then attaches statusListener.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), removeListener);

    /**
     * Installed on every cache the service adopts. Each status change stamps lastChangeTime, which
     * is what later makes saveIfChanged save, then broadcasts STATUS_CHANGE with the status name
     * and the key, and finally notifies the optional listener.
     */
    private AudioCacheHandle.StatusListener statusListener = new AudioCacheHandle.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Handles the loader's replies for both kinds of load: merge-and-delete loads started by
     * loadAndMerge, marked by the MERGE_AND_DELETE extra, and plain loads started by loadFile,
     * which must match loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // Merge branch: the cache stored under the loaded filename takes in the
                    // current cache's entries and becomes the current cache, stored again under
                    // currentFile. The source file is then deleted, marked not found so
                    // loadAndMerge will not ask for it again, and dropped from the static map.
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app1073054.extra.MERGE_AND_DELETE", false))
                    {
                        boolean cacheLoaded = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
                        {
                            // Only a map already present in the static caches under this name is
                            // merged; if there is none, nothing changes and no LOADED broadcast is
                            // sent. A name equal to currentFile is never merged into itself.
                            AudioCacheMap loadedAndMergeCache = getCache(filename);
                            if (loadedAndMergeCache != null)
                            {
                                // The adopted cache gets this service's listeners so its later
                                // changes are broadcast and stamped like any other.
                                loadedAndMergeCache.removeListener = removeListener;
                                loadedAndMergeCache.statusListener = statusListener;
                                // The current cache is merged into the loaded one, not the other
                                // way round; the identity check skips merging a cache into itself.
                                if (loadedAndMergeCache != cache && cache != null)
                                    loadedAndMergeCache.merge(cache);
                                cache = loadedAndMergeCache;
                                // With an empty currentFile, putCache ignores the call and the
                                // merged cache is held only in the cache field.
                                putCache(currentFile, cache);

                                // Delete the merged cache file
                                java.io.File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // The result of the delete is ignored; the not-found mark
                                    // below is written whether or not the file existed or was
                                    // deleted.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean success)
                                        {
                                            // ignore success or failure
                                        }
                                    });
                                    task.execute(new String[]{path});
                                }
                                // Writes the flag that loadAndMerge checks, so this merged-away
                                // file is not requested again.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);

                                cacheLoaded = true;
                            }
                        }
                        if (cacheLoaded)
                        {
                            // Stamping the change time makes the merged entries count as unsaved,
                            // so the next saveIfChanged writes them out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile))
                    {
                        // Plain load of the current file: switchToFile with loadCache true adopts
                        // the map now stored under this name and merges the previous in-memory
                        // cache into it. If no map is stored, it creates an empty one and calls
                        // loadFile, which returns at once because loadingFile still equals this
                        // name; loadingFile is cleared only afterwards.
                        switchToFile(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                // A cancelled load is reported only for the file this service is waiting on;
                // replies for other names are ignored.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app1073054.extra.MERGE_AND_DELETE", false);
                // A merge source that cannot be found is marked not found so loadAndMerge skips it
                // from now on; nothing is broadcast for it.
                if (mergeAndDelete)
                {
                    markFileNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app1073054.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently and, unlike FILE_NOT_FOUND, not marked,
                // so loadAndMerge may ask for it again later.
                if (mergeAndDelete)
                    return;
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the downloader's replies for DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR.
     * A reply tagged with another cache file is still handled when its URI is in the current
     * cache, and a DOWNLOADED reply for another file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.AUDIO_CACHE_FILENAME");
            // True when the reply is tagged with a different cache file or with none. For example,
            // with currentFile "a", a reply tagged "b" or untagged gives true, and one tagged "a"
            // gives false.
            boolean forDifferentFile = !(filename != null && filename.equals(currentFile));

            // Called when a download starts
            if ("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Downloads that belong to neither the current file nor the current cache are
                    // ignored.
                    if (forDifferentFile && !cache.isInCache(fromUri))
                        // Ignore downloads for other files not in our
                        // cache
                        return;

                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.TO_PATH");
                    // Adding the key to the pending set is what lets the later DOWNLOADED,
                    // CANCELLED or ERROR reply for another file lower the download count; adding a
                    // key twice has no effect.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // Called when a download finishes
            if ("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!forDifferentFile || cache.isInCache(fromUri))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.TO_PATH");
                    // A finished download is pinned with keep-in-cache and then marked DOWNLOADED.
                    cache.setKeepInCache(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
                    if(doAutoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                // Sends the caller's autoplay intent once the file is in place; a
                                // cancelled PendingIntent is ignored.
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Only care if the download was for this file
                    boolean inPendingDownloads = false;
                    // A reply for the current file always counts against the download count; a
                    // reply for another file counts only if its key is pending. The key is removed
                    // from the pending set in both cases.
                    if (!forDifferentFile)
                        inPendingDownloads = true;
                    else if (isDownloadPending(fromUri))
                        inPendingDownloads = true;
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Remove foreground notification if no longer
                    // downloading
                    if (inPendingDownloads)
                    {
                        // Clamping at zero keeps the count from going negative; at zero any
                        // unsaved changes are saved and stopForeground(true) removes the download
                        // notification.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // If this was for a background file
                if (forDifferentFile)
                {
                    // For a download tagged with another cache file, AudioCacheUpdater is started
                    // to record the downloaded path in that file. It receives all the original
                    // extras plus the filename, key and path, and its reply comes back through
                    // AudioCacheUpdaterReceiver. Nothing is sent unless all three values are
                    // non-empty. This runs even when the URI is also in the current cache.
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
                    {
                        Intent updateIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.mivorio.dev455392.app1073054.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.mivorio.dev455392.app1073054.extra.KEY", fromUri);
                        updateIntent.putExtra("com.mivorio.dev455392.app1073054.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
                return;
            }

            // Called to provide download progress for a file
            if ("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!forDifferentFile || cache.isInCache(fromUri))
                {
                    // Missing extras default to zero bytes, so an unknown total gives a progress
                    // bar with a maximum of 0.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app1073054.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app1073054.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.TO_PATH");
                    String title = "";
                    if (toPath != null)
                    {
                        // The notification text is the last path segment of toPath, split on '/'
                        // or, when there is none, on '\\'; for example "/music/cache/track01.mp3"
                        // shows "track01.mp3", and a path with neither separator is shown whole.
                        String basename = toPath;
                        int offs = basename.lastIndexOf('/');
                        if (offs < 0)
                            offs = basename.lastIndexOf('\\');
                        if (offs >= 0)
                            basename = basename.substring(offs + 1);
                        title = basename;
                    }

                    // The builder is shared, so each update overwrites the previous text and
                    // progress; progress is cast from long to int to fit setProgress.
                    Notification notification = getNotificationBuilder().setContentText(title).setProgress((int) totalBytes, (int) progressBytes,
                            false).build();

                    // Posting under the foreground notification's id replaces that notification
                    // rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // Called when a download is cancelled
            if ("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!forDifferentFile || cache.isInCache(fromUri))
                {
                    // The status becomes CANCELLED for any URI that passes the filter above, even
                    // when it is not pending and the download count is left unchanged.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Only care if the download is still pending, for this file or another. The
                    // downloader replies CANCELLED twice (on the request and when its worker
                    // stops), so only the first moves the counter.
                    boolean inPendingDownloads = isDownloadPending(fromUri);
                    if (inPendingDownloads)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Called when a download fails
            if ("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!forDifferentFile || cache.isInCache(fromUri))
                {
                    // With error text, the ERROR broadcast carries the message and the URI;
                    // without it, broadcastError sends the generic ERROR with an empty FILE extra.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorText = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                    if (errorText != null && errorText.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error text travels in ERROR_MESSAGE, as in broadcastErrorMessage.
                        errorIntent.putExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE", errorText);
                        errorIntent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    // Only care if the download was for this file
                    boolean inPendingDownloads = false;
                    // Counted by the same rule as DOWNLOADED, but here the key is removed from the
                    // pending set only when the reply counts.
                    if (!forDifferentFile)
                        inPendingDownloads = true;
                    else if (isDownloadPending(fromUri))
                        inPendingDownloads = true;
                    if (inPendingDownloads)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies, only for the name in savingFile. Each outcome broadcasts its
     * result, resets savingFile and then starts any queued load, so a queued load never starts
     * while that save is running. Only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Stamping the save time makes isChangedSinceSave false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    // loadFile resets queuedFile itself when the names match; the reset after it
                    // also covers loadFile returning early because that name is already loading.
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which the downloader receiver starts for downloads
     * tagged with another cache file. A key that is still pending is counted as a finished
     * download; every non-empty key on SAVED is announced as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
                    // Sends the autoplay intent carried through the updater; a cancelled
                    // PendingIntent is ignored.
                    if(doAutoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // This was for our current file
                    if (isDownloadPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        // Remove foreground notification if no longer
                        // downloading
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // CANCELLED and ERROR from the updater only settle the pending bookkeeping;
                // nothing is broadcast for them.
                String key = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isDownloadPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isDownloadPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the map under the filename, or removes that entry when map is null; an empty or null
     * filename is ignored. The static map is created on first use, and the null checks keep null
     * keys and values out of the ConcurrentHashMap, which rejects them.
     */
    public static void putCache(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null)
            {
                if (map != null)
                {
                    caches.put(filename, map);
                    return;
                }
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any cache has been stored, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Attaches the service to filename. A cache already stored under that name is adopted, and
     * with loadCache true the current cache is merged into it first. Otherwise a new empty cache
     * is stored under the name and a load is requested. For example, switching to "x" with nothing
     * stored creates an empty cache under "x", sets currentFile to "x" and calls loadFile("x").
     */
    private void switchToFile(String filename, boolean loadCache)
    {
        boolean mustLoadCache = false;
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(), removeListener);
            cache.statusListener = statusListener;
            mustLoadCache = true;
            putCache(filename, cache);
        } else
        {
            newCache.removeListener = removeListener;
            newCache.statusListener = statusListener;
            // setActiveFile passes false after saving the old file, so one file's entries are not
            // copied into another's cache; the LOADED handler and first attachment pass true.
            if (loadCache && cache != null && newCache != cache)
            {
                // Merge the contents of the current cache into the
                // new one.
                newCache.merge(cache);
            }
            cache = newCache;
            mustLoadCache = false;
        }
        // currentFile is set before loadFile because the LOADED reply is handled only when its
        // filename equals currentFile.
        currentFile = filename;
        if (mustLoadCache)
        {
            // cache isn't already in our map, so try loading it from
            // a file
            loadFile(filename);
        }
    }

    /**
     * Stores the flag "notfound_" plus the filename in the private "AudioCacheService"
     * preferences, which loadAndMerge reads; apply() writes it asynchronously. Being static, it
     * works with any context.
     */
    private static void markFileNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves directly through a running instance when one is given; otherwise starts the service
     * with SAVE_CACHE and ONLY_IF_CHANGED, so it saves only when its change time is newer than its
     * save time.
     */
    static void requestSave(Context context, AudioCacheService service)
    {
        if (service != null)
        {
            service.saveIfChanged();
        } else
        {
            Intent requestSaveIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            requestSaveIntent.putExtra("com.mivorio.dev455392.app1073054.extra.ONLY_IF_CHANGED", true);
            context.startService(requestSaveIntent);
        }
    }

    /**
     * Each started download calls this exactly once, and the count rises before startForeground
     * posts the notification under the shared download id.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts a save of map under filename unless a save of that same name is already running. Only
     * the filename travels in the intent; the map is stored in the static caches under that name
     * first. savingFile is set before the service starts so the reply can be matched.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null)
        {
            if (!filename.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, map);
                intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Built once and reused for the starting notification and every progress update; it uses the
     * "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(
                            getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
                            android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveFile(String filename)
    {
        startSaving(filename, cache);
    }

    /**
     * Saves only when there are unsaved changes, and always under currentFile; with no file
     * attached, startSaving ignores the empty name.
     */
    private void saveIfChanged()
    {
        boolean mustSave = isChangedSinceSave();
        if (mustSave)
        {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Capacity given to every new cache this service creates.
     */
    static final int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Recreates the set on demand, since it is set back to null whenever it empties.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * Each broadcast helper sends a local, in-process broadcast with CATEGORY_DEFAULT, the same
     * category the service's own filters require.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra, so receivers cannot tell which file or key failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures, with the key in FILE and the message text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the requested file already exists locally and no download is
     * started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Sets up the broadcast manager first, because the receiver registrations below depend on it.
     * On Android O and later it creates the low-importance "audio_cache" channel with no lights,
     * vibration or badge, hidden on the lock screen.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps an existing cache and replaces only a missing one or the shared EMPTY instance,
        // then makes sure it reports status changes.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), removeListener);
        cache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Registering the saver receiver also resets savingFile, so no stale name from an
            // earlier save can match a reply.
            savingFile = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise resets loadingFile, so only loads requested after this point are matched.
            loadingFile = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first so no reply changes state during teardown, then starts a
     * final save of unsaved changes; its reply is no longer received. The cache's listeners are
     * detached and the cache cleared, after which the accessors return their fallback values.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null)
        {
            cache.statusListener = null;
            cache.removeListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only ensure the service is running.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev455392.app1073054.AudioCache.action.START"))
        {
        } else if (action.equals("com.mivorio.dev455392.app1073054.AudioCache.action.SAVE_CACHE"))
        {
            String saveFilename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; with ONLY_IF_CHANGED set,
            // the save is skipped unless changes were made since the last save.
            if ((saveFilename == null || saveFilename.length() == 0) && currentFile != null && currentFile.length() > 0)
                saveFilename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev455392.app1073054.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || (isChangedSinceSave()))
                saveFile(saveFilename);
        } else if (action.equals("com.mivorio.dev455392.app1073054.AudioCache.action.LOAD_CACHE"))
        {
            String loadFilename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
            // The same fallback to currentFile applies to loads.
            if ((loadFilename == null || loadFilename.length() == 0) && currentFile != null && currentFile.length() > 0)
                loadFilename = currentFile;
            loadFile(loadFilename);
        } else if (action.equals("com.mivorio.dev455392.app1073054.AudioCache.action.SET_ITEM"))
        {
        } else if (action.equals("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app1073054.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev455392.app1073054.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return AudioCacheService.START_NOT_STICKY;
    }

    /**
     * Asks the loader to load filename so the merge branch of AudioCacheLoaderReceiver can fold
     * the current cache into it and delete the file. Names marked not found and the current file
     * itself are skipped. loadingFile is not set, since merge replies are matched by the
     * MERGE_AND_DELETE flag instead.
     */
    public void loadAndMerge(String filename)
    {
        if (filename.length() <= 0)
            return;

        boolean unableToLoad = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                unableToLoad = prefs.getBoolean("notfound_" + filename, false);
        }
        if (unableToLoad)
            return;

        if (filename.equals(currentFile))
            // The file to merge is the same as the file we're
            // currently attached to
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Requests a plain load; a repeat request for the name already loading is ignored. loadingFile
     * is set before the service starts so the reply can be matched, and a matching queued name is
     * reset because it is now handled.
     */
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;

        if (filename.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * Like the other accessors below, it returns a fixed fallback when there is no cache: -1 here,
     * NONE for getStatus, an empty item, an empty string or false.
     */
    @Override
    public int getProgress(String key)
    {
        if (cache != null)
            return cache.getProgress(key);
        return -1;
    }

    public void setProgress(String fromUri, int progress)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status)
    {
        if (cache != null)
            cache.setProgressAndStatus(fromUri, progress, status);
    }

    public void setStatus(String fromUri, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    @Override
    public CacheItem.Status getStatus(String key)
    {
        if (cache != null)
            return cache.getStatus(key);
        return CacheItem.Status.NONE;
    }

    public void setKeepInCache(String key, boolean keep)
    {
        if (cache != null)
        {
            cache.setKeepInCache(key, keep);
        }
    }

    /**
     * Makes filename the active cache file. With no file attached yet, the current cache is merged
     * into the new file's stored cache, when there is one. With another file attached, that file's
     * cache is stored and a save is started, and the switch then happens without merging.
     * Activating the current file does nothing.
     */
    public void setActiveFile(String filename)
    {
        if (filename.length() <= 0)
            return;

        if (cache != null)
        {
            if (filename.equals(currentFile))
                // The file to activate is the same as the current file,
                // so do nothing
                return;

            if (currentFile == null || currentFile.length() <= 0)
            {
                switchToFile(filename, true);
                return;
            }
            // The current cache is attached to a file, so save it to
            // that file before switching to the new file.
            putCache(currentFile, cache);
            saveFile(currentFile);
        }
        switchToFile(filename, false);
    }

    public boolean startDownload(String url, boolean doAutoplay)
    {
        return startDownload(url, false, doAutoplay, null);
    }

    /**
     * Returns true when the download was already pending, the file was already present, or a new
     * download was started; returns false for no cache, an empty url or an unavailable cache. With
     * overwrite false, an existing local file only sets READY and broadcasts ALREADY_IN_CACHE. A
     * new download is marked QUEUED, given a local filename and sent to the downloader, tagged
     * with currentFile.
     */
    public boolean startDownload(String url, boolean overwrite, boolean doAutoplay, PendingIntent autoplayIntent)
    {
        if (isDownloadPending(url))
            return true;
        
        if (cache == null)
            return false;
        if (url == null || url.length() <= 0)
            return false;
        if (!overwrite)
        {
            if (cache.hasLocalFile(url))
            {
                String localLocation = cache.getLocalPath(url);
                File localFile = new File(localLocation);
                if (localFile.exists())
                {
                    // Already have this file
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, localLocation);
                    return true;
                }
            }
        }
        if (!CachePrefs.isCacheAvailable())
            return false;
        // Need to specify a location for the file if we save it
        cache.setStatus(url, CacheItem.Status.QUEUED);
        File destFile = new File(cache.getCachePath());
        // The result of mkdirs is not checked, so an existing directory is fine.
        destFile.mkdirs();
        String destFnam = cache.createLocalFilename(url);
        cache.setLocalFilename(url, destFnam);
        // Now actually kick off the download
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TO_PATH", cache.getLocalPath(url));
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", doAutoplay);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null)
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev455392.app1073054.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The service goes to the foreground once the download starts, and each call raises
        // activeDownloads by one.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // Marking the key pending lets the first reply for it be counted even when the reply is
        // tagged with another cache file.
        addPendingDownload(url);
        return true;
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isDownloadPending(String key)
    {
        if (pendingDownloads != null && key != null)
            if (pendingDownloads.contains(key))
                return true;
        return false;
    }

    /**
     * Sends a cancel request only for QUEUED or DOWNLOADING items; the status, pending set and
     * download count change later, when the downloader's CANCELLED reply arrives.
     */
    public void cancelDownload(String url)
    {
        if (cache == null)
            return;
        if (url == null || url.length() <= 0)
            return;
        CacheItem.Status status = cache.getStatus(url);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
        {
            return;
        }
        Intent intent = new Intent("com.mivorio.dev455392.app1073054.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
    }

    /**
     * Returns false when there is no cache, the key is empty, the cache is unavailable or the key
     * has no local file; otherwise returns true before an existing file is actually deleted. On
     * success the item is unpinned, reset to READY and DELETED is broadcast; on failure an error
     * with the path is broadcast.
     */
    public boolean deleteCachedFile(final String key)
    {
        if (cache == null)
            return false;

        if (key == null || key.length() <= 0)
            return false;

        if(!CachePrefs.isCacheAvailable() || !cache.hasLocalFile(key))
        {
            return false;
        }

        final String path = cache.getLocalPath(key);
        if(path != null && path.length() > 0)
        {
            File file = new File(path);
            if(file.exists())
            {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                {
                    @Override
                    public void onDeleteResult(boolean success)
                    {
                        if (success)
                        {
                            setKeepInCache(key, false);
                            setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        }
                        else
                        {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(new String[]{path});
            }
            else
            {
                cache.setKeepInCache(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * Returns the shared empty item when there is no cache.
     */
    public final CacheItem getCacheItem(String key)
    {
        if (cache != null)
            return cache.getCacheItem(key);
        return CacheItem.empty();
    }

    public boolean isInCache(String url)
    {
        if (cache != null)
            return cache.isInCache(url);
        return false;
    }

    public String getLocalPath(String cacheKey)
    {
        if (cache != null)
            return cache.getLocalPath(cacheKey);
        return "";
    }

    public String getCacheKey(String localPath)
    {
        if (cache != null)
            return cache.getCacheKey(localPath);
        return "";
    }

    public String getCachePath()
    {
        if (cache != null)
            return cache.getCachePath();
        return "";
    }

    public boolean hasLocalFile(String cacheKey)
    {
        if (cache != null)
            return cache.hasLocalFile(cacheKey);
        return false;
    }

    /**
     * Strictly greater: a change and a save stamped in the same millisecond count as saved.
     */
    private boolean isChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }
}
