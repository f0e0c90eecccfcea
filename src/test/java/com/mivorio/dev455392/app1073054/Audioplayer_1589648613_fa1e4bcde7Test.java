/*
 * Runs the audio player page end to end under Robolectric, together with the AudioService it binds
 * to and the playlist manager service that loads, expands and saves its list. setUp registers the
 * created AudioService's binder for the page's bind intent, builds the manager directly, starts
 * the page and pumps until the first requests are done. Nothing is delivered to a service by the
 * framework: pump() drains the shadow application's queue of started-service intents and hands
 * each one to the manager or to AudioService. Each manager request is recorded in handled, and
 * several tests compare that whole list. The helpers pump after every action, so assertions see
 * the settled state.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1589648613_fa1e4bcde7Test {
    /**
     * Package prefix that the code under test puts in front of its action names and its
     * preferences file name.
     */
    private static final String X = "com.mivorio.dev455392.app1073054.";
    /**
     * Name of the file in the app's files directory that holds the saved list; it exists after
     * setUp only because the expanded feed was written there.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1589648613_fa1e4bcde7_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can destroy the same service instance whose binder the page receives.
     */
    private ServiceController<AudioService> audioController;
    private AudioService audio;
    /**
     * Kept so tests can pause, stop and destroy the page; a test that restarts the app replaces
     * both this and page.
     */
    private ActivityController<Audioplayer_1589648613_fa1e4bcde7> controller;
    private Audioplayer_1589648613_fa1e4bcde7 page;
    /**
     * Created outside any controller, so it receives only the intents that pump passes to it, and
     * tearDown must destroy it by hand.
     */
    private Audioplayer_1589648613_fa1e4bcde7_PlaylistManager manager;
    /** The requests the manager handled, each with the status it ended in: "LOAD/FRESH". */
    private final List<String> handled = new ArrayList<>();

    @AfterClass
    public static void stopServer() {
        // Runs once after every test in the class; setUp only makes sure the server is up before
        // each test.
        AppHost.stopServer();
    }

    /** The host's part: AudioService bound to the page, started services given their intents. */
    @Before
    public void setUp() throws Exception {
        // The library keeps one local broadcast manager per process: earlier tests' pages must
        // not answer this test's manager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The page's list ends with a feed, which the manager fetches from the stand-in server
        AppHost.ensureServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 6000 ms duration, which is why tests expect a seek bar
        // maximum of 6000 and a total time of 0:06.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        // AsyncTasks run inline on the calling thread, so their results are already posted when
        // pump idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // The page's bind is answered by matching this intent, so binding returns the binder of
        // audio and tests can assert on that instance.
        Intent bind = new Intent(X + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), audio.onBind(bind));
        // pump hands manager intents to this instance rather than letting the framework create
        // another one.
        manager = Robolectric.buildService(Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.class).create().get();
        controller = Robolectric.buildActivity(Audioplayer_1589648613_fa1e4bcde7.class).setup();
        page = controller.get();
        // LOAD finds no saved list, so the page has the feed expanded (and saved) and shows it
        pump();
    }

    @After
    public void tearDown() {
        // IntentService.onDestroy quits the worker looper that onCreate started; without this call
        // each test would leave one running.
        manager.onDestroy();
        audioController.destroy();
    }

    /**
     * Runs the main looper and the started services until nothing is left to do. The playlist
     * manager, an IntentService, handles each intent on its worker thread, which is waited for.
     */
    private void pump() {
        // Idling first runs whatever the last action posted, including calls that start services,
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each delivery can post more work or start more services, so the main looper is idled
        // after every intent, and the loop ends only when the queue is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (next.getComponent().getClassName().equals(Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.class.getName())) {
                // IntentService.onStartCommand only queues the intent on the worker looper; the
                // startId of 1 is never used by these tests.
                manager.onStartCommand(next, 0, 1);
                // mServiceLooper is IntentService's own field; idling it returns once the queued
                // request has been handled, so getStatus below reads the status that request ended
                // in.
                shadowOf(ReflectionHelpers.<Looper>getField(manager, "mServiceLooper")).idle();
                // Keeps the text after the action's last dot, so an action ending in ".LOAD" that
                // finished with NOT_FOUND is recorded as "LOAD/NOT_FOUND".
                handled.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1) + "/"
                        + Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.getStatus(app));
            } else {
                // Every other started service goes to the bound AudioService instance.
                AppHost.deliverTo(audio, next);
            }
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // Laid out tall enough for the feed's rows too
        AppHost.layOut(list, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        page.findViewById(id).performClick();
        pump();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void pickFromRowMenu(int position, int titleRes) {
        // The long press opens a dialog whose list holds the row's MenuItems; the item is matched
        // by its title, so the test does not depend on menu order.
        row(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(app.getString(titleRes))) {
                // The view passed is null because the click is routed by position and id alone.
                items.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        fail("no item " + app.getString(titleRes));
    }

    /** Picks an item of the options menu, as the toolbar's overflow does. */
    private void pickFromOptions(int id) {
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        pump();
    }

    private MenuItem optionsItem(int id) {
        // The menu is rebuilt and the looper idled, so checked states reflect the latest mode
        // before an item is read.
        page.invalidateOptionsMenu();
        pump();
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The info dialog's text fields all sit inside this scroll view.
        return dialog.findViewById(R.id.scrollview);
    }

    private String sharedText() {
        // Each call takes the next started activity off the queue, so two shares in one test are
        // checked in order.
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheSampleList() {
        // Four bundled rows come first, then the two feed episodes expanded in setUp.
        assertEquals("Audio Player 2", page.getTitle().toString());
        assertEquals("Rain", text(row(0), R.id.row_title));
        assertEquals("Sweep", text(row(1), R.id.row_title));
        assertEquals("Drone", text(row(2), R.id.row_title));
        assertEquals("Mivorio Radio", text(row(3), R.id.row_title));
        // The music feed's episodes follow
        assertEquals(6, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Square tune", text(row(4), R.id.row_title));
        assertEquals("Low drone", text(row(5), R.id.row_title));
        // Until a row is played, the title area shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() {
        View screen = page.getWindow().getDecorView();
        row(0).performClick();
        // The click's work reaches the service only once the looper and the started services have
        // been pumped.
        pump();
        assertTrue(audio.isPlaying());
        assertEquals("Rain", text(screen, R.id.track_title));
        // The 6000 ms duration from setUp, shown as minutes and seconds.
        assertEquals("0:06", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, page.findViewById(R.id.row_marker).getVisibility());

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        // From Rain, next gives Sweep and prev goes back to Rain, so both buttons move by one row.
        tap(R.id.next);
        assertEquals("Sweep", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals("Rain", text(screen, R.id.track_title));
    }

    @Test
    public void theSeekBarMovesThePlayback() {
        row(1).performClick();
        pump();
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        assertEquals(6000, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would call it; 3000 is
        // halfway along the 6000 maximum.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        // 3000 ms divided by 1000 gives the 3 seconds also shown as 0:03.
        assertEquals(3, audio.getPosition() / 1000);
        assertEquals("0:03", text(page.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void refreshFromTheOptionsMenuExpandsTheFeedAgain() {
        assertNotNull(optionsItem(R.id.refresh));
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter();
        // The episode object is kept to show that the refresh replaced it with a newly read one.
        Object episode = adapter.getItem(5);
        handled.clear();
        pickFromOptions(R.id.refresh);
        // A refresh sends exactly one EXPAND, which ends SAVED, and no LOAD.
        assertEquals(List.of("EXPAND/SAVED"), handled);
        // The list shows the feed as read again
        assertEquals(6, adapter.getItemCount());
        assertNotSame(episode, adapter.getItem(5));
        assertEquals("Low drone", text(row(5), R.id.row_title));
    }

    @Test
    public void aRefreshEndingAfterThePageStopsReachesThePlayingService() {
        row(1).performClick();
        pump();
        Playlist before = audio.getPlaylist();
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        controller.pause().stop();
        pump();
        // No page hands the new list over: the service takes it from the manager
        assertNotSame(before, audio.getPlaylist());
        assertEquals(6, audio.getPlaylist().size());
        // The service keeps index 1, Sweep, and keeps playing after it takes the six-row list.
        assertEquals(1, audio.trackIndex);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void thePlaylistIsSavedThroughTheManagerAndLoadedOnTheNextStart() {
        // The LOAD in setUp found no file, so the feed was expanded and saved.
        assertEquals(List.of("LOAD/NOT_FOUND", "EXPAND/SAVED"), handled);
        assertTrue(new File(app.getFilesDir(), PLAYLIST_FILE).exists());
        handled.clear();
        // Tearing the page down sends one SAVE.
        controller.pause().stop().destroy();
        pump();
        assertEquals(List.of("SAVE/SAVED"), handled);

        // A new start reads the saved list: no feed is fetched
        handled.clear();
        // The old manager is destroyed before a new one is built, so its worker looper does not
        // outlive it.
        manager.onDestroy();
        manager = Robolectric.buildService(Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.class).create().get();
        controller = Robolectric.buildActivity(Audioplayer_1589648613_fa1e4bcde7.class).setup();
        page = controller.get();
        pump();
        // The second start finds the saved list fresh and expands nothing; its SAVE is the only
        // other request.
        assertEquals(List.of("LOAD/FRESH", "SAVE/SAVED"), handled);
        assertEquals(6, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Square tune", text(row(4), R.id.row_title));
    }

    @Test
    public void theIndicatorsSetShuffleAndRepeat() {
        // Each tap is followed by a pump and shows a toast naming the new mode.
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // Three taps on repeat cycle ONE_TRACK, ALL_TRACKS, OFF, while shuffle stays on.
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        // The modes are kept for the next visit
        assertEquals("SHUFFLE", page.getSharedPreferences(X + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void theOptionsMenuSharesSetsModesAndStops() {
        row(0).performClick();
        pump();
        pickFromOptions(R.id.share);
        // The share text is the listening_to string filled with the playing track's title.
        assertEquals(app.getString(R.string.listening_to, "Rain"), sharedText());

        pickFromOptions(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // optionsItem rebuilds the menu, so the check marks reflect the modes the service now
        // holds.
        assertTrue(optionsItem(R.id.repeat_mode_all).isChecked());
        pickFromOptions(R.id.shuffle_mode_on);
        assertTrue(optionsItem(R.id.shuffle_mode_on).isChecked());

        // A list one row high, at its end, goes back to the playing Rain
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        int oneRow = row(0).getHeight();
        // Scrolled to the last row with room for one row, so Rain at position 0 is out of view.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.layOut(list, oneRow);
        pickFromOptions(R.id.goto_current_track);
        // The scroll only takes effect at the next layout, which is why the list is laid out again
        // before reading its first row.
        AppHost.layOut(list, oneRow);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // No toast appears, since a track is playing.
        assertNull(ShadowToast.getLatestToast());

        pickFromOptions(R.id.stop);
        assertTrue(audio.isStopped());
        // The title is blanked once the service stops
        assertEquals("", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theRowMenuShowsTheTagsOfAFile() {
        // Metadata is registered for the source of the Drone row, which sits at position 2.
        String uri = "http://127.0.0.1:28641/audio/drone.ogg";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Low Notes");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        View info = infoDialog();
        assertEquals("Drone", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Low Notes", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // The description comes from the list entry, not from the file's tags.
        assertEquals("A low drone, downloaded from the server.", text(info, R.id.description_text));
    }

    @Test
    public void theRowMenuShowsTheListenersOfTheLiveStream() throws Exception {
        AppHost.ensureServer();
        // Row 3 is the live stream; its info shows a status line starting with the online string
        // and hides the file tag fields.
        pickFromRowMenu(3, R.string.audio_context_menu_track_info);
        View info = infoDialog();
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void theRowMenuSetsANotificationSound() {
        // Storage permission is granted first, so setting the sound is not held back by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickFromRowMenu(0, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theRowMenuSharesATrack() {
        pickFromRowMenu(2, R.string.audio_context_menu_share);
        // A shared row gives its title and its source address in the listening_to text.
        assertEquals(app.getString(R.string.listening_to, "Drone http://127.0.0.1:28641/audio/drone.ogg"), sharedText());
    }

    @Test
    public void aFileWhoseTagsCantBeReadShowsItsTitleAndDescription() {
        String uri = "http://127.0.0.1:28641/audio/drone.ogg";
        // The exception is keyed by data source, so reading tags for the Drone row fails, and the
        // info falls back to the list's title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("unreadable"));
        pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        View info = infoDialog();
        assertEquals("Drone", text(info, R.id.title_text));
        assertEquals("A low drone, downloaded from the server.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** The stream's status page can't be reached: the info shows without figures, and later at once. */
    @Test
    public void anUnreachableStreamShowsItsInfoWithoutListenersAndIsNotAskedAgain() {
        ProxySelector system = ProxySelector.getDefault();
        final List<URI> asked = new ArrayList<>();
        // Every connection is sent through a proxy at port 1 on the loopback address so the status
        // request fails, and asked records each lookup.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            pickFromRowMenu(3, R.string.audio_context_menu_track_info);
            View info = infoDialog();
            assertEquals("Mivorio Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // One lookup on the first open shows the status was requested once.
            assertEquals(1, asked.size());

            ShadowDialog.getLatestDialog().dismiss();
            pickFromRowMenu(3, R.string.audio_context_menu_track_info);
            // The second open shows the dialog without another lookup, so the failed result is
            // kept.
            assertTrue(infoDialog().isShown());
            assertEquals(1, asked.size());
        } finally {
            // The default selector is put back, so later tests in the same JVM connect normally.
            ProxySelector.setDefault(system);
        }
    }

    /** Without the settings grant the user is sent to the system screen, then asked for storage. */
    @Test
    public void anAlarmSoundWaitsForTheSettingsGrantAndTheStoragePermission() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings app op is refused for this app, which leads to the explanation
        // dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pickFromRowMenu(1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // receiveResult delivers the settings screen's result to the page as onActivityResult.
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        pump();
        // Still no alarm sound: the page asks for storage permission first.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The request code is taken from the page's own request, so the result below matches it.
        int request = shadowOf(page).getLastRequestedPermission().requestCode;

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric never answers a permission request itself, so the granted result is
        // delivered by hand.
        page.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theLiveStreamCantBeASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickFromRowMenu(3, R.string.audio_context_menu_notification_sound);
        // The live stream is refused with a toast naming the sound type, and no notification sound
        // is set.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
