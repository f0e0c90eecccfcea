package com.mivorio.dev455392.app1073054;

import android.content.Context;

/**
 * Stand-in for the ad SDK's on/off switch. No ad service is rebuilt: it only records the switch.
 */
public class AdController {
    static boolean enabled = true;

    static void enable() {
        enabled = true;
    }

    static void disable(Context context) {
        enabled = false;
    }
}
