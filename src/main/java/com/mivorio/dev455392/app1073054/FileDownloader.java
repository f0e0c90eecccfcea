/*
 * IntentService that downloads one URL to a file for each queued request and reports every stage
 * as a local broadcast carrying the request's own extras. onHandleIntent runs on the worker
 * thread: it reads the extras, and downloadFile resolves the target, holds a Wi-Fi lock and calls
 * FileFetcher with a fresh progress listener. Finally one downloaded or cancelled result is
 * broadcast. Cancel requests are handled in onStartCommand on the main thread while a download
 * runs, by setting the volatile cancelled flags on the service and on the current listener.
 * onCreate must set broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Built anew for each download, so a cancel flag set during one download never carries over to
     * the next.
     */
    final class DownloadProgressListener implements FileFetcher.ProgressCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int chunkSize() {
            // Reports about every 5% of the total, but never in steps under 2 MiB: a 100 MiB file
            // gives 5,242,880 bytes, while a 10 MiB file, or a total still 0, gives the 2,097,152
            // floor.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long current) {
            // After a cancel no further progress is broadcast, and the returned true tells the
            // fetch loop to stop.
            if (!cancelled) {
                broadcastProgress(fromUri, current, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app1073054.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app1073054.FileDownloader.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app1073054.FileDownloader.broadcast.";

    private static final String ACCEPT_HEADER_EXTRA = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ERROR_MESSAGE_EXTRA  = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String FROM_URI_EXTRA = EXTRA_PREFIX + "FROM_URI";
    private static final String OVERWRITE_EXTRA = EXTRA_PREFIX + "OVERWRITE";
    private static final String PROGRESS_BYTES_EXTRA = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String TIMESTAMP_EXTRA = EXTRA_PREFIX + "TIMESTAMP";
    private static final String TO_PATH_EXTRA = EXTRA_PREFIX + "TO_PATH";
    private static final String TOTAL_BYTES_EXTRA = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";

    /**
     * Written on the worker thread and read from onStartCommand on the main thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile String downloadUri;
    LocalBroadcastManager broadcastManager;
    private volatile long requestTimestamp;
    volatile DownloadProgressListener progressListener;

    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when the fetch returns normally or when the file exists and
     * overwrite is off, and null after an IOException, which it has already broadcast as an error.
     * An IllegalArgumentException from an unnamable directory target propagates to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;

        if (fromUri != null && toPath != null) {
            file = new File(toPath);

            // A directory target gets a file name guessed from the source URL appended; without a
            // name the request fails before any download starts.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, filename);
            }

            // An existing file is kept as is, with no downloading broadcast, yet the caller still
            // reports it as downloaded.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // The lock keeps Wi-Fi awake while the download runs; if createWifiLock returns null,
            // the download proceeds without it.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in the finally block fully
                    // undoes the acquire.
                    wifiLock.setReferenceCounted(false);

                    try {
                        // An UnsupportedOperationException here is only logged, and the download
                        // goes on without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);

                // Stored in the field before fetching starts, so a cancel arriving mid-fetch can
                // flag this listener; it gets its own copy of the request intent for progress
                // broadcasts.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null) {
                    // Released only if actually held, since acquire may have failed.
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Each broadcast copies the request's extras first and then adds its own keys, so receivers
     * can match a result to its request, and the service's values replace same-named request
     * extras.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(FROM_URI_EXTRA, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(ERROR_MESSAGE_EXTRA, error);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long current, long total, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(PROGRESS_BYTES_EXTRA, current);
        intent.putExtra(TOTAL_BYTES_EXTRA, total);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so its fetch stops at the next progress callback when the
        // service is destroyed.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; a new download starts uncancelled.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Resets the flag, since a cancel from an earlier request must not affect this one.
        cancelled = false;
        downloadUri = intent.getStringExtra(FROM_URI_EXTRA);
        // 0 when absent, which turns off the stale-cancel check in onStartCommand.
        requestTimestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0);

        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
        String acceptHeader = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
        // Overwriting is the default when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, true);

        // Without a source or target nothing is fetched; only an error is broadcast.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outputFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancel is checked first, so a cancelled run reports cancelled even if a file came back.
        // A null file without a cancel only follows an IOException, whose error was already
        // broadcast.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
        } else if (outputFile != null) {
            broadcastDownloaded(downloadUri, outputFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {

                    String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                    long timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0);

                    // A cancel request older than the running download does not apply to it.
                    boolean validRequestTimestamp = true;
                    // A cancel stamped 1000 against a download stamped 2000 was issued before that
                    // download and is ignored; if either stamp is 0, the check is skipped.
                    if (timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp) {
                        validRequestTimestamp = false;
                    }

                    // A cancel with no URI stops whatever is running. An empty URI matches
                    // nothing, and any other URI must equal the current download's URI and pass
                    // the timestamp check.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && validRequestTimestamp)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(downloadUri, intent);
                    }
                }
            }
        }
        // The superclass also queues cancel intents for the worker thread, where onHandleIntent
        // discards them.
        return super.onStartCommand(intent, flags, startId);
    }
}
