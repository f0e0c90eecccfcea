package com.mivorio.dev455392.app1073054;

/**
 * Fills the track-info fields for one item from loaded metadata, then swaps dialog 3 for dialog 2.
 */
final class Podcast_1596872626_60ebe18ea9$16 implements MetadataCallback {
    final Podcast_1596872626_60ebe18ea9 this$0;
    final AudioItem val$item;

    Podcast_1596872626_60ebe18ea9$16(Podcast_1596872626_60ebe18ea9 podcast_1596872626_60ebe18ea9, AudioItem audioItem) {
        this.this$0 = podcast_1596872626_60ebe18ea9;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog. Artist, album and year are set to empty strings
        // rather than left unset.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        // Here the reset runs after the fields are filled and the flag is set. The runnable
        // fallback resets before filling them.
        this.this$0.updateControls();
        this.this$0.showDialog(2);
    }
}
