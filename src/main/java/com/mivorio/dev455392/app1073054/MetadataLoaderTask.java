/*
 * Reads the title, album, artist and year of one track with a MediaMetadataRetriever and passes
 * them to a Listener, with a null tag array standing for failure. readTags packs the four tags
 * into an array in a fixed order, and report unpacks that same order into onMetadataLoaded, so the
 * two must change together.
 */
package com.mivorio.dev455392.app1073054;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background load of what the track-info dialog shows about one track. The page keeps the
 * running task so that it can cancel it; a cancelled task reports nothing. Results are reported
 * on the UI thread.
 */
public abstract class MetadataLoaderTask<P, R> extends AsyncTask<P, Void, R> {
    /** The tags of a track; a tag the track lacks is null. */
    public interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);

        /** The track could not be read. */
        void onMetadataFailed();
    }

    /** Title, album, artist and year of the retriever's source. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /** Hands tags read by readTags to the listener, or reports the failure when there are none. */
    static void report(Listener listener, String[] tags) {
        if (tags != null) {
            // Indices 0 to 3 follow readTags' order: title, album, artist, year.
            listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else {
            listener.onMetadataFailed();
        }
    }
}
