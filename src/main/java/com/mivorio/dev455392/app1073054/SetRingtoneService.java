/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent checks
 * the extras and storage, builds the MediaStore row, then splits by API level. From Android Q on,
 * the row is inserted first and the audio is written through its content URI. Before Q, the file
 * is written to the public directory first and the row then points at its path. open picks the
 * source stream, copy drains it and closes both ends, and every failure ends in broadcastError
 * rather than an exception.
 */
package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset, a local file, or a remote file or its download) to the shared Ringtones/Notifications/Alarms folder,
 * registers it in the MediaStore and makes it the default for its type. Answers with the local
 * broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Actions and extra keys share this prefix; the error message key uses its own, separate name.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app1073054.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type defaults to ringtone, which also selects the Ringtones
        // folder in directoryFor.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Live streams have no file to copy, so they are refused before any storage is touched.
        if (item == null || item.uri == null || item.type.isLiveStream()) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        // Mounted external storage is needed on both paths below, the MediaStore write and the
        // public directory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(getString(R.string.error_external_storage_not_available));
            return;
        }
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            broadcastError(getString(R.string.unable_to_determine_filename));
            return;
        }
        try {
            ContentValues values = new ContentValues();
            // An empty or missing title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
            // The MIME type is looked up from the name's extension; an unknown or missing
            // extension leaves it null and audio/mpeg is stored instead.
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag that matches the requested type is true, and IS_MUSIC is false in
            // every case.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri sound;
            // From Q on, DISPLAY_NAME and RELATIVE_PATH place the file and the resolver creates
            // it, so no File and no DATA column are used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the MediaStore entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                sound = getContentResolver().insert(table, values);
                if (sound != null) {
                    // Audio is streamed into the new row only when the insert returned one; a null
                    // row falls through to the error below.
                    copy(open(item, folder), getContentResolver().openOutputStream(sound));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                // The result of mkdirs is not checked; if the directory is still missing, the
                // FileOutputStream throws and the catch reports it.
                dir.mkdirs();
                File file = new File(dir, fileName);
                // The copy has to finish before SIZE is read, because file.length() counts only
                // the bytes already written.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // A copy set before is registered again, not twice.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                sound = getContentResolver().insert(table, values);
            }
            // Both branches arrive here with sound null when the resolver gave no row, and the
            // message then names the file.
            if (sound == null) {
                broadcastError(getString(R.string.error_message, fileName));
                return;
            }
            // Writes the default for the chosen type into the system settings; a SecurityException
            // from this call is a RuntimeException and becomes an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing inside the error path.
            broadcastError(getString(R.string.error_message, String.valueOf(e.getMessage())));
        }
    }

    /**
     * Any type other than alarm or notification, including unknown values, goes to the Ringtones
     * directory.
     */
    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read relative to the folder extra when it is non-empty: folder "sounds" and
        // uri "a.mp3" open "sounds/a.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            // A remote item that was already downloaded is read from its local path; otherwise it
            // is streamed from the network on this worker thread.
            String downloaded = AudioService.downloadedPath(item.uri);
            return downloaded != null ? new FileInputStream(downloaded) : new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        // A file: URI is reduced to its path; any other string is used as a plain filesystem path
        // as it stands.
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /**
     * The nested finally blocks close the output first and then the input, each one even if the
     * read, the write or the other close throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Stops at end of stream (-1); with a non-empty buffer, read blocks rather than
                // return 0.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The message travels in EXTRA_ERROR_MESSAGE of a local broadcast, so only receivers in this
     * process get it.
     */
    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
