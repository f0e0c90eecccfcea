/*
 * Builds the owner's track-info fields from two sources. Title and description always come from
 * the AudioItem given at construction, and artist, album and year come from the TrackInfo. The
 * Shoutcast field is always blank.
 */
package com.mivorio.dev455392.app1073054;

/**
 * Fills the track-info fields for one item from loaded metadata, then swaps dialog 3 for dialog 2.
 */
final class Podcast_1596872626_60ebe18ea9_TrackInfoDialogCallback implements MetadataCallback {
    final Podcast_1596872626_60ebe18ea9 owner;
    final AudioItem item;

    Podcast_1596872626_60ebe18ea9_TrackInfoDialogCallback(Podcast_1596872626_60ebe18ea9 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The waiting dialog is removed before any field changes, so it is gone even though the
        // info dialog only opens at the end.
        owner.removeDialog(Podcast_1596872626_60ebe18ea9.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year are set to empty strings
        // rather than left unset.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        // The flag is set before updateControls, which therefore sees showingTrackInfo as true.
        owner.showingTrackInfo = true;
        // Here the reset runs after the fields are filled and the flag is set. The runnable
        // fallback resets before filling them.
        owner.updateControls();
        owner.showDialog(Podcast_1596872626_60ebe18ea9.DIALOG_TRACK_INFO);
    }
}
