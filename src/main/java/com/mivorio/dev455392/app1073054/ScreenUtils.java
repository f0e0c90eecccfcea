/*
 * Static helpers that read the current Configuration and DisplayMetrics from a Context's resources
 * on each call; nothing is cached.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.content.res.Configuration;

/** The screen's size class and width. */
public class ScreenUtils {
    static boolean isLargeScreen(Context context) {
        // Keeps only the size-class bits, so LARGE and XLARGE both compare at or above LARGE and
        // both count as large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
