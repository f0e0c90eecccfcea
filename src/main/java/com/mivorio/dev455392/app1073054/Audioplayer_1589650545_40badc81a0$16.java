package com.mivorio.dev455392.app1073054;

final class Audioplayer_1589650545_40badc81a0$16 implements ListenerStatsTask.Callback {
    final Audioplayer_1589650545_40badc81a0 this$0;
    final AudioItem val$item;

    Audioplayer_1589650545_40badc81a0$16(Audioplayer_1589650545_40badc81a0 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this$0.showTrackInfo(val$item, stats);
    }
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML on the activity. Other failures are
        // dropped.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
