package com.mivorio.dev455392.app1073054;

import android.widget.Toast;

final class Audioplayer_1589650545_40badc81a0$19 implements Runnable {
    final Audioplayer_1589650545_40badc81a0 this$0;
    Audioplayer_1589650545_40badc81a0$19(Audioplayer_1589650545_40badc81a0 this$0) {
        this.this$0 = this$0;
    }
    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast in place of the track info dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
