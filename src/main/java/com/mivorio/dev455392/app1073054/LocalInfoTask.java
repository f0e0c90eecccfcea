/*
 * Reads the tags of the first uri with MediaMetadataRetriever in doInBackground. It then hands the
 * result, or null on failure, to the listener through report in onPostExecute.
 */
package com.mivorio.dev455392.app1073054;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track by its uri: a file path, or a web address that is read remotely. */
public class LocalInfoTask extends MetadataLoaderTask<String, String[]> {
    private final Listener listener;

    public LocalInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Web addresses go through the overload that takes request headers, here passed
                // empty; a plain path uses the one-argument form.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure, such as an unreadable source, yields null instead of ending the
            // background work with an exception.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
