package com.mivorio.dev455392.app1073054;

/**
 * Callback for listener stats of one item. Only error codes -3 and -1 keep the error text in
 * lastBadHtml; any other code is dropped without a trace.
 */
final class Podcast_1596872626_60ebe18ea9$15 implements ListenerStatsTask.Callback {
    final Podcast_1596872626_60ebe18ea9 this$0;
    final AudioItem val$item;

    Podcast_1596872626_60ebe18ea9$15(Podcast_1596872626_60ebe18ea9 podcast_1596872626_60ebe18ea9, AudioItem audioItem) {
        this.this$0 = podcast_1596872626_60ebe18ea9;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        this.this$0.showTrackInfo(this.val$item, listenerStats);
    }
}
