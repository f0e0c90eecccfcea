/*
 * Checks that the podcast preferences screen and PodcastPreferences.getPlayerType agree through
 * the app's default shared preferences: a value chosen on the screen is what getPlayerType reads,
 * and a stored value it does not know reads as STREAM.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingDownloadFirstChangesThePlayerTypeThePagesRead() {
        // Nothing is stored yet, so the default is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(app));
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        // The screen puts its preference fragment in the content container.
        MivorioPreferencesFragment fragment = (MivorioPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference playerType = (ListPreference) fragment.findPreference("player_type");
        assertTrue(((CheckBoxPreference) fragment.findPreference("cache_enabled")).isChecked());
        assertTrue(((CheckBoxPreference) fragment.findPreference("download_queued")).isChecked());

        // The list stores the enum constant's name, the same string getPlayerType reads back.
        playerType.setValue(PlayerType.DOWNLOAD_FIRST.name());
        assertEquals(PlayerType.DOWNLOAD_FIRST, PodcastPreferences.getPlayerType(app));
    }

    @Test
    public void anUnknownStoredPlayerTypeReadsAsStream() {
        // commit() writes synchronously, so the value is in place before getPlayerType runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_type", "RADIO").commit();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(app));
    }
}
