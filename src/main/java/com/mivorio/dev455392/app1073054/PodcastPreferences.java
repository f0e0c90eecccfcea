/*
 * Hosts the settings fragment in an activity. A static helper reads the stored player type back
 * from the default shared preferences, under KEY_PLAYER_TYPE.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings screen the podcast pages open from their options menu. It hosts
 * {@link MivorioPreferencesFragment}, which shows res/xml/preferences.xml; the values live in the
 * default shared preferences.
 */
public class PodcastPreferences extends AppCompatActivity {
    static final String KEY_PLAYER_TYPE = "player_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so the fragment is
        // added only on a first start, which avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MivorioPreferencesFragment())
                    .commit();
        }
    }

    /**
     * The player type the user chose; STREAM until one is chosen, or when the stored name is not
     * a PlayerType.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored text is a PlayerType constant name and is read back with valueOf; with no
        // stored value, the default name gives STREAM.
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
