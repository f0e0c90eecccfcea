/*
 * Holds an activity and a prepared intent until run() is called, then starts the intent from that
 * activity.
 */
package com.mivorio.dev455392.app1073054;

import android.app.Activity;
import android.content.Intent;

/** A page launch held back until an interstitial ad has been shown: run() starts it. */
public class IntentLauncher2 implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public IntentLauncher2(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
