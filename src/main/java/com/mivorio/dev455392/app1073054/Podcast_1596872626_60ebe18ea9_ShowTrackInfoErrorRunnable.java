/*
 * Removes the owner's DIALOG_GETTING_TRACK_INFO dialog, then shows the unable_to_get_track_info
 * string in a long toast, with owner as the toast's context.
 */
package com.mivorio.dev455392.app1073054;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure in a long toast.
 */
final class Podcast_1596872626_60ebe18ea9_ShowTrackInfoErrorRunnable implements Runnable {
    final Podcast_1596872626_60ebe18ea9 owner;

    Podcast_1596872626_60ebe18ea9_ShowTrackInfoErrorRunnable(Podcast_1596872626_60ebe18ea9 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast_1596872626_60ebe18ea9.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
