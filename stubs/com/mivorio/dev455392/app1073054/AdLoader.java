package com.mivorio.dev455392.app1073054;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the app's ad glue. No ad network is reached: the banner is a plain placeholder
 * view in the page's ad slot, and an interstitial shown before a launch is skipped, so the launch
 * runs at once.
 */
public class AdLoader {
    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        adLayout.removeAllViews();
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        adLayout.addView(banner);
    }

    static void show(Activity activity, IntentLauncher2 launcher) {
        launcher.run();
    }

    static void refresh() {
    }
}
