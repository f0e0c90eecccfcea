/*
 * Runs SetRingtoneService on the first bundled playlist track and checks that the track becomes
 * the default notification sound. Replies arrive as local broadcasts, so a receiver records their
 * actions before the service is started. The intent is handled directly, and then the main looper
 * is idled so those broadcasts are delivered. The test then compares the new notification URI's
 * content with the asset and checks that the phone ringtone is left unset.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The service's action and extra names all start with this prefix.
     */
    private static final String X = "com.mivorio.dev455392.app1073054.SetRingtoneService.";
    private static final String FOLDER = "Audioplayer_1589647709_27e124aefb/playlist_0";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsABundledTrackAsTheDefaultNotificationSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The receiver appends each action in order, so an ERROR or a second reply would also show
        // up in the assertion below.
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
        filter.addAction(X + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        // As the first audio page starts it for its first track
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = FOLDER;
        Playlist playlist = builder.fromResources(app, R.array.Audioplayer_1589647709_27e124aefb_track_files,
                R.array.Audioplayer_1589647709_27e124aefb_track_titles, R.array.Audioplayer_1589647709_27e124aefb_track_descriptions,
                R.array.Audioplayer_1589647709_27e124aefb_track_types).build();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(X + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(X + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(X + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent runs on the test thread instead of the IntentService worker, so it has
        // finished when the next line runs.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so answers stays empty until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[" + X + "RINGTONE_SET]", answers.toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        byte[] copied = new byte[8192];
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            // A single read into 8192 bytes must return the whole asset length, so this assumes
            // chime.ogg fits in one read of that buffer.
            assertEquals(app.getAssets().openFd(FOLDER + "/chime.ogg").getLength(), in.read(copied));
        }
        // Only the requested type changes; TYPE_RINGTONE stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
