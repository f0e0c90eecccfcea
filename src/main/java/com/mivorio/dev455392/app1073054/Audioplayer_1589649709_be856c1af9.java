/*
 * Configures one audio player page for AudioPlayerPage. Each override either supplies this page's
 * title string, row layout, track resource arrays and playlist file, or forwards to the static
 * methods of Audioplayer_1589649709_be856c1af9_PlaylistManager. The current playlist lives in that
 * manager, so setCurrentPlaylist and getCurrentPlaylist read and write state kept there rather
 * than in the page. The last four overrides build a fresh callback or runnable for each track-info
 * request, bound to this page and, where one is given, the requested item.
 */
package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.content.Intent;

/**
 * Audio player page with its own tracks, kept by Audioplayer_1589649709_be856c1af9_PlaylistManager.
 * Its track-info answers run through TrackInfoLoadListener, TrackInfoDialogCallback,
 * TrackInfoDialogRunnable and ShowTrackInfoErrorRunnable.
 */
public class Audioplayer_1589649709_be856c1af9 extends AudioPlayerPage {
    @Override
    int getTitleRes() {
        return R.string.Audioplayer_1589649709_be856c1af9_activity_title;
    }

    @Override
    int getRowLayout() {
        return R.layout.audio_list_row_audioplayer_1589649709_be856c1af9;
    }

    @Override
    int[] getTrackArrays() {
        // The four array ids are positional, in the order files, titles, descriptions, types;
        // swapping two would give a resource to the wrong role.
        return new int[]{R.array.Audioplayer_1589649709_be856c1af9_track_files, R.array.Audioplayer_1589649709_be856c1af9_track_titles,
                R.array.Audioplayer_1589649709_be856c1af9_track_descriptions, R.array.Audioplayer_1589649709_be856c1af9_track_types};
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1589649709_be856c1af9_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends IntentService> getManagerClass() {
        return Audioplayer_1589649709_be856c1af9_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        // The playlist file name is fixed for this page, so each page names its own playlist file
        // in the load intent.
        return Audioplayer_1589649709_be856c1af9_PlaylistManager.createLoadIntent(this, "Audioplayer_1589649709_be856c1af9_playlist.json");
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589649709_be856c1af9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1589649709_be856c1af9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1589649709_be856c1af9_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1589649709_be856c1af9_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    ListenerStatsTask.Callback newStatsCallback(AudioItem item) {
        // A new listener per request keeps the item with its answer, so a late answer is shown for
        // the track that was asked about.
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    MetadataCallback newMetadataCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable newNoMetadataRunnable(AudioItem item) {
        return new TrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new ShowTrackInfoErrorRunnable(this);
    }
}
