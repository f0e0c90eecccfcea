/*
 * Runs as an IntentService that marks one audio cache entry as downloaded: on a SET_DOWNLOADED
 * request it loads the cache map from the named file, sets the entry's local filename, keep flag
 * and status, saves the map back, and reports SAVED, CANCELLED or ERROR as local broadcasts
 * carrying the request's extras. onStartCommand runs on the main thread before each request is
 * queued; on Android O and later it promotes the service to the foreground, and a CANCEL request
 * cancels whatever job is in the cacheJob field. The worker thread in onHandleIntent sets that
 * field around each load and save so a cancel can reach it. onCreate registers the notification
 * channel that the foreground notification needs.
 */
package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent); holds the load or save job in progress so it can be cancelled.
     */
    private CacheJob cacheJob;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sends the ERROR broadcast, copying the request's extras only when there are any.
     */
    private void broadcastError(Intent workIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev455392.app1073054.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (workIntent != null && workIntent.getExtras() != null) {
            localIntent.putExtras(workIntent.getExtras());
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sends the CANCELLED broadcast with the request's extras, so receivers can tell which entry
     * was abandoned.
     */
    private void broadcastCancelled(Intent workIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev455392.app1073054.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (workIntent != null) {
            localIntent.putExtras(workIntent.getExtras());
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * True between startForeground and stopForeground; the cleanup in onHandleIntent and onDestroy
     * checks it so stopForeground only runs after a promotion.
     */
    private boolean foreground;

    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    private static String CHANNEL_ID = "audio_cache";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // Every non-null request, CANCEL included, is promoted on these versions, using the
            // channel that onCreate registered under CHANNEL_ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();

                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            final String action = intent.getAction();
            if (action != null) {
                // CANCEL acts here on the main thread at once instead of waiting behind the
                // running request in the worker queue.
                if (action.equals("com.mivorio.dev455392.app1073054.AudioCacheUpdater.action.CANCEL")) {
                    if (cacheJob != null)
                        cacheJob.cancel();
                    stopForeground(true);
                    foreground = false;
                }
            }
        }
        // The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);

        // The user-visible name of the channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is low importance, hidden on the lock screen, with no badge, lights or
            // vibration, so the saving notice stays quiet.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save that is still running when the service is torn down.
        if (cacheJob != null) {
            cacheJob.cancel();
            cacheJob = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each finished outcome breaks out of this label, skipping the trailing broadcastError but
        // still reaching the foreground cleanup.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String sourceFilename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.AUDIO_CACHE_FILENAME");
                if (sourceFilename != null && sourceFilename.length() > 0) {
                    final String urlcacheKey = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.KEY");
                    if (urlcacheKey != null && urlcacheKey.length() > 0) {
                        final String downloadedPath = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.PATH");
                        if (downloadedPath != null && downloadedPath.length() > 0) {
                            // A fresh map per request; it is filled from sourceFilename and
                            // written back to the same file.
                            final AudioCacheMap cacheMap = new AudioCacheMap();

                            // Stored in the field so a CANCEL handled on the main thread can reach
                            // this load, and kept here too, since onDestroy clears the field.
                            final CacheJob loadJob = cacheJob = new DownloadJob();

                            try {
                                // A missing map file skips to marking and saving the entry below;
                                // any other IOException ends the request with ERROR.
                                cacheMap.load(this, sourceFilename, loadJob);
                                if (!loadJob.isCancelled()) {
                                    cacheJob = null;
                                } else {
                                    broadcastCancelled(intent);
                                    cacheJob = null;
                                    break handling;
                                }
                            } catch (FileNotFoundException fnf) {
                                // A missing map file is not an error
                            } catch (IOException ioe) {
                                // A failed load is logged and reported as ERROR without saving
                                // anything.
                                ioe.printStackTrace();
                                broadcastError(intent);
                                cacheJob = null;
                                break handling;
                            }

                            // Mark the cache entry as downloaded to the given path
                            cacheMap.setLocalFilename(urlcacheKey, new java.io.File(downloadedPath).getName());
                            // Only the last segment of downloadedPath is stored, e.g.
                            // "/sdcard/audio/abc.mp3" gives "abc.mp3"; the entry is then flagged
                            // to stay in the cache and marked DOWNLOADED.
                            cacheMap.setKeepInCache(urlcacheKey, true);
                            cacheMap.setStatus(urlcacheKey, CacheItem.Status.DOWNLOADED);

                            // sourceFilename was already checked non-empty above, so the save
                            // always runs.
                            if (sourceFilename != null && sourceFilename.length() > 0) {
                                // A new job replaces the finished load job in the field so a
                                // CANCEL now reaches the save.
                                final CacheJob saveJob = cacheJob = new DownloadJob();
                                try {
                                    cacheMap.save(this, sourceFilename, saveJob);
                                    // A cancelled save sends CANCELLED instead of SAVED.
                                    if (saveJob.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    } else {
                                        cacheJob = null;
                                        // Broadcast the result of the operation
                                        Intent localIntent = new Intent();
                                        // SAVED carries the original extras (filename, key, path)
                                        // so receivers can match the result to their request.
                                        localIntent.setAction("com.mivorio.dev455392.app1073054.AudioCacheUpdater.broadcast.SAVED");
                                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            localIntent.putExtras(intent.getExtras());
                                        }
                                        broadcaster.sendBroadcast(localIntent);
                                        break handling;
                                    }
                                } catch (IOException ioe) {
                                    // A failed save is logged, then falls through to the ERROR
                                    // broadcast below.
                                    ioe.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached only when a required extra is missing or empty, or when the save threw;
                // load failures, cancellations and success have broken out already.
                broadcastError(intent);
            } else if ("com.mivorio.dev455392.app1073054.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Drops the notification once a request finishes, so it does not outlast the work.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
