package com.mivorio.dev455392.app1073054;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure. The literal 1 is Toast.LENGTH_LONG.
 */
final class Podcast_1596872626_60ebe18ea9$18 implements Runnable {
    final Podcast_1596872626_60ebe18ea9 this$0;

    Podcast_1596872626_60ebe18ea9$18(Podcast_1596872626_60ebe18ea9 podcast_1596872626_60ebe18ea9) {
        this.this$0 = podcast_1596872626_60ebe18ea9;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
