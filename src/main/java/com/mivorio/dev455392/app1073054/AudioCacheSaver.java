/*
 * Saves one audio cache map on the IntentService worker: onHandleIntent looks up the map that
 * AudioCacheService holds for FILENAME, calls save with a CacheJob and broadcasts SAVED, CANCELLED
 * or ERROR locally. On Android O and later every start command first puts the service in the
 * foreground with a low-importance notification on a channel that onCreate creates. cacheJob and
 * foreground are shared with onDestroy, which cancels an unfinished save and removes the
 * notification.
 */
package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that saves the map AudioCacheService keeps for a cache file to that file and
 * replies SAVED, CANCELLED or ERROR with the FILENAME extra. It is started as a foreground service,
 * so it posts its notification as soon as a request arrives.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Creating a channel whose id already exists changes nothing, so creating it on every onCreate
     * does no harm.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile CacheJob cacheJob;
    /**
     * Only read and written on the main thread, in onStartCommand and onDestroy.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground soon after the start, before the queue
        // reaches this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foreground = true;
            // The notification id is the same every time, so repeated starts update one
            // notification instead of adding more.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // super queues the intent for onHandleIntent and returns IntentService's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops a save still running on the worker.
        CacheJob job = cacheJob;
        if (job != null)
            job.cancel();
        if (foreground) {
            // true also removes the notification.
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        // No map for the file means there is nothing to save; ERROR is sent and the file is not
        // touched.
        if (map == null) {
            result = "ERROR";
        } else {
            CacheJob job = new CacheJob();
            cacheJob = job;
            try {
                map.save(this, filename, job);
                // save returns normally when cancelled, so the job is checked afterwards; a
                // cancelled save leaves the previous file as it was.
                result = job.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            } finally {
                // Cleared so that onDestroy never cancels a job that has already ended.
                cacheJob = null;
            }
        }
        // A reply goes out on every path, and FILENAME is echoed even when it is null.
        Intent reply = new Intent("com.mivorio.dev455392.app1073054.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev455392.app1073054.extra.FILENAME", filename);
        broadcaster.sendBroadcast(reply);
    }
}
