/*
 * Reads two switches from the default shared preferences of the application context, each true
 * when it has never been set. Using the cache also requires mounted external storage.
 */
package com.mivorio.dev455392.app1073054;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/** The download cache settings (kept by the settings screen) and whether the cache can be used. */
public class CachePrefs {
    /** True when external storage is mounted and downloads are enabled in the settings. */
    static boolean isCacheAvailable() {
        // The storage check runs first, so the preferences are only read when storage is mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && prefs().getBoolean("cache_enabled", true);
    }

    /** True when queued downloads may be started again. */
    static boolean isDownloadAllowed() {
        return prefs().getBoolean("download_queued", true);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext());
    }
}
