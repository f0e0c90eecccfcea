/*
 * Receives broadcasts and ignores each one; onReceive does nothing with the context or intent.
 */
package com.mivorio.dev455392.app1073054;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent incomingIntent) {
        // Intentionally empty
    }
}
