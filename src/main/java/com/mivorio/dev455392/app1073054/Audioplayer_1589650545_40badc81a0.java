/*
 * Configures an audio player page for AudioPlayerPage: the overrides supply its title, row layout,
 * track arrays and playlist file, and forward playlist state and busy checks to
 * Audioplayer_1589650545_40badc81a0_PlaylistManager. It also nests the four helpers that its
 * track-info requests end in. A listener-figures answer goes to showTrackInfo. A tags answer or
 * the tagless fallback fills the owner's trackInfo fields, refreshes them and opens
 * DIALOG_TRACK_INFO, while the error runnable only shows a toast. Every path first removes
 * DIALOG_GET_INFO, so the waiting dialog never stays up under the result.
 */
package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player page with its own tracks, kept by Audioplayer_1589650545_40badc81a0_PlaylistManager.
 * Its track-info answers run through its nested helpers TrackInfoLoadListener (listener figures),
 * TrackInfoDialogCallback (tags), TrackInfoDialogRunnable (no tags) and ShowTrackInfoErrorRunnable
 * (no track).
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
        // The four array ids are positional, in the order files, titles, descriptions, types;
        // swapping two would give a resource to the wrong role.
        return new int[]{R.array.Audioplayer_1589650545_40badc81a0_track_files, R.array.Audioplayer_1589650545_40badc81a0_track_titles,
                R.array.Audioplayer_1589650545_40badc81a0_track_descriptions, R.array.Audioplayer_1589650545_40badc81a0_track_types};
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1589650545_40badc81a0_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends IntentService> getManagerClass() {
        return Audioplayer_1589650545_40badc81a0_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        // The playlist file name is fixed for this page, so its load intent names a file no other
        // page uses.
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

    static final class TrackInfoLoadListener implements ListenerStatsTask.Callback {
        final Audioplayer_1589650545_40badc81a0 owner;
        final AudioItem item;

        TrackInfoLoadListener(Audioplayer_1589650545_40badc81a0 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onStatsLoaded(ListenerStats stats) {
            // The item captured when the request was made, not whatever the page shows now, goes
            // with the figures.
            owner.showTrackInfo(item, stats);
        }
        @Override
        public final void onError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the returned HTML on the activity. Other failures are
            // dropped.
            if (errorCode == -3 || errorCode == -1) {
                owner.lastBadHtml = html;
            }
        }
    }

    /**
     * Handles a tags answer in a fixed order: close the waiting dialog, reset, fill all six
     * trackInfo fields, refresh them with updateTrackInfo and only then open DIALOG_TRACK_INFO, so
     * the dialog opens on the filled values.
     */
    static final class TrackInfoDialogCallback implements MetadataCallback {
        final Audioplayer_1589650545_40badc81a0 owner;
        final AudioItem item;
        TrackInfoDialogCallback(Audioplayer_1589650545_40badc81a0 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        @Override
        public final void onTrackInfo(TrackInfo response) {
            owner.removeDialog(DIALOG_GET_INFO);
            // The fields are written after clearTrackInfo, so whatever it resets, the values below
            // are the ones updateTrackInfo receives.
            owner.clearTrackInfo();
            // The title and description always come from the item, not the tags, so they are set
            // even when the response is null.
            owner.trackInfoTitle = item.title;
            // A null response still opens the track info dialog, with artist, album and year blank
            // instead of aborting.
            if (response != null) {
                owner.trackInfoArtist = response.artist;
                owner.trackInfoAlbum = response.album;
                owner.trackInfoYear = response.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Cleared so that a value left from an earlier track is not shown.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfo();
            owner.showingTrackInfo = true;
            // On this path showingTrackInfo is already true when updateControls runs.
            owner.updateControls();
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * This fallback is built by newNoMetadataRunnable. It sets the same fields to the same values
     * that TrackInfoDialogCallback sets for a null response, and differs only in when
     * updateControls runs.
     */
    static final class TrackInfoDialogRunnable implements Runnable {
        final Audioplayer_1589650545_40badc81a0 owner;
        final AudioItem item;
        TrackInfoDialogRunnable(Audioplayer_1589650545_40badc81a0 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        @Override
        public final void run() {
            // This fallback still opens dialog 2, with only the item's title and description. Every
            // metadata field is blanked so stale values from a previous track do not appear.
            owner.removeDialog(DIALOG_GET_INFO);
            owner.clearTrackInfo();
            // Here updateControls runs before the fields are set and before showingTrackInfo
            // becomes true.
            owner.updateControls();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfo();
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Built by newErrorRunnable; it holds only the owner, because the error path has no track to
     * name.
     */
    static final class ShowTrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1589650545_40badc81a0 owner;
        ShowTrackInfoErrorRunnable(Audioplayer_1589650545_40badc81a0 owner) {
            this.owner = owner;
        }
        @Override
        public final void run() {
            // Dismisses dialog 3 and shows a long toast in place of the track info dialog.
            owner.removeDialog(DIALOG_GET_INFO);
            // The owner activity serves as the toast's Context, and the text comes from the
            // unable_to_get_track_info string resource.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
