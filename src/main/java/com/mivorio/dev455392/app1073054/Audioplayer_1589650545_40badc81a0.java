package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.content.Intent;

/**
 * Audio player page with its own tracks, kept by Audioplayer_1589650545_40badc81a0_PlaylistManager.
 * Its track-info answers run through its helpers Audioplayer_1589650545_40badc81a0$16 (listener
 * figures), $17 (tags), $18 (no tags) and $19 (no track).
 */
public class Audioplayer_1589650545_40badc81a0 extends AudioPlayerPage {
    @Override
    int getTitleRes() {
        return R.string.Audioplayer_1589650545_40badc81a0_activity_title;
    }

    @Override
    int getRowLayout() {
        return R.layout.audio_list_row_audioplayer_1589650545_40badc81a0;
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audioplayer_1589650545_40badc81a0_track_files, R.array.Audioplayer_1589650545_40badc81a0_track_titles,
                R.array.Audioplayer_1589650545_40badc81a0_track_descriptions, R.array.Audioplayer_1589650545_40badc81a0_track_types};
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1589650545_40badc81a0_PlaylistManager.getPrefsKeyPrefix();
    }

    @Override
    Class<? extends IntentService> getManagerClass() {
        return Audioplayer_1589650545_40badc81a0_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1589650545_40badc81a0_PlaylistManager.createLoadIntent(this, "Audioplayer_1589650545_40badc81a0_playlist.json");
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589650545_40badc81a0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1589650545_40badc81a0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1589650545_40badc81a0_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1589650545_40badc81a0_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    ListenerStatsTask.Callback newStatsCallback(AudioItem item) {
        return new Audioplayer_1589650545_40badc81a0$16(this, item);
    }

    @Override
    MetadataCallback newMetadataCallback(AudioItem item) {
        return new Audioplayer_1589650545_40badc81a0$17(this, item);
    }

    @Override
    Runnable newNoMetadataRunnable(AudioItem item) {
        return new Audioplayer_1589650545_40badc81a0$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audioplayer_1589650545_40badc81a0$19(this);
    }
}
