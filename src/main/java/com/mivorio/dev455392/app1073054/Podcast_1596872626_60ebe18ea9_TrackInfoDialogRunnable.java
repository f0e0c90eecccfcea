/*
 * Runs on the owner's behalf to swap the loading dialog for the track-info dialog. It writes
 * straight into the owner's shared trackInfo fields, so clearTrackInfo must come before them and
 * updateTrackInfo after them, all before showDialog opens the dialog that shows those fields.
 */
package com.mivorio.dev455392.app1073054;

/**
 * Fallback that shows the item with only its own title and description. Every other track-info
 * field becomes an empty string before dialog 2 opens.
 */
final class Podcast_1596872626_60ebe18ea9_TrackInfoDialogRunnable implements Runnable {
    final Podcast_1596872626_60ebe18ea9 owner;
    final AudioItem item;

    Podcast_1596872626_60ebe18ea9_TrackInfoDialogRunnable(Podcast_1596872626_60ebe18ea9 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast_1596872626_60ebe18ea9.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.updateControls();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        // The flag goes on the owner's shared state only after the fields are filled, and just
        // before the dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast_1596872626_60ebe18ea9.DIALOG_TRACK_INFO);
    }
}
