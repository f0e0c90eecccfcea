package com.mivorio.dev455392.app1073054;

/**
 * Fallback that shows the item with only its own title and description. Every other track-info
 * field becomes an empty string before dialog 2 opens.
 */
final class Podcast_1596872626_60ebe18ea9$17 implements Runnable {
    final Podcast_1596872626_60ebe18ea9 this$0;
    final AudioItem val$item;

    Podcast_1596872626_60ebe18ea9$17(Podcast_1596872626_60ebe18ea9 podcast_1596872626_60ebe18ea9, AudioItem audioItem) {
        this.this$0 = podcast_1596872626_60ebe18ea9;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.updateControls();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
