/*
 * Loads one audio cache file on the IntentService worker: onHandleIntent reads the request extras,
 * fills a fresh AudioCacheMap through load, registers it with AudioCacheService.putCache and
 * broadcasts the result locally. Requests run one at a time in arrival order. cacheJob is shared
 * between the worker and onDestroy, so destroying the service cancels a load that is still
 * running.
 */
package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads one audio cache file into a new map and publishes it with
 * AudioCacheService.putCache before replying LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The
 * replies carry the FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onHandleIntent sets it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile CacheJob cacheJob;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replies stay inside the app; receivers match them on the result action and
        // CATEGORY_DEFAULT.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running on the worker.
        CacheJob job = cacheJob;
        if (job != null)
            job.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app1073054.extra.MERGE_AND_DELETE", false);
        if (filename == null || filename.length() == 0) {
            reply("ERROR", filename, mergeAndDelete);
            return;
        }
        // Each request gets its own map with no remove listener, so nothing else sees it until
        // putCache.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        CacheJob job = new CacheJob();
        cacheJob = job;
        try {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // the other order would not compile.
            map.load(this, filename, job);
        } catch (FileNotFoundException e) {
            reply("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", filename, mergeAndDelete);
            return;
        } finally {
            // Cleared in finally, so onDestroy never cancels a job that has already ended.
            cacheJob = null;
        }
        // load returns normally when cancelled, so cancellation is found here rather than through
        // an exception, and the partly filled map is dropped.
        if (job.isCancelled()) {
            reply("CANCELLED", filename, mergeAndDelete);
            return;
        }
        // The map must be in place before LOADED, because the cache service looks it up there.
        AudioCacheService.putCache(filename, map);
        reply("LOADED", filename, mergeAndDelete);
    }

    private void reply(String result, String filename, boolean mergeAndDelete) {
        // The result becomes the end of the action, so "LOADED" gives
        // "com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast.LOADED".
        Intent intent = new Intent("com.mivorio.dev455392.app1073054.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Both request extras are echoed, so the receiver can match the reply to its request.
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcaster.sendBroadcast(intent);
    }
}
