package com.mivorio.dev455392.app1073054;

final class Audioplayer_1589650545_40badc81a0$17 implements MetadataCallback {
    final Audioplayer_1589650545_40badc81a0 this$0;
    final AudioItem val$item;
    Audioplayer_1589650545_40badc81a0$17(Audioplayer_1589650545_40badc81a0 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo response) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null response still opens the track info dialog, with artist, album and year blank
        // instead of aborting.
        if (response != null) {
            this$0.trackInfoArtist = response.artist;
            this$0.trackInfoAlbum = response.album;
            this$0.trackInfoYear = response.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared so that a value left from an earlier track is not shown.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateControls();
        this$0.showDialog(2);
    }
}
