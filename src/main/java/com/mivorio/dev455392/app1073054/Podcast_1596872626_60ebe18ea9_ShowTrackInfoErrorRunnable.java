package com.mivorio.dev455392.app1073054;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure. The literal 1 is Toast.LENGTH_LONG.
 */
final class Podcast_1596872626_60ebe18ea9_ShowTrackInfoErrorRunnable implements Runnable {
    final Podcast_1596872626_60ebe18ea9 owner;

    Podcast_1596872626_60ebe18ea9_ShowTrackInfoErrorRunnable(Podcast_1596872626_60ebe18ea9 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
