package com.mivorio.dev455392.app1073054;

final class Audioplayer_1589650545_40badc81a0$18 implements Runnable {
    final Audioplayer_1589650545_40badc81a0 this$0;
    final AudioItem val$item;
    Audioplayer_1589650545_40badc81a0$18(Audioplayer_1589650545_40badc81a0 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }
    @Override
    public final void run() {
        // This fallback still opens dialog 2, with only the item's title and description. Every
        // metadata field is blanked so stale values from a previous track do not appear.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.updateControls();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
