/*
 * Robolectric tests that drive the audio player page through its real lifecycle and check playback
 * controls, kept shuffle and repeat modes, playlist loading and saving, track info dialogs, sound
 * setting and rotation. setUp binds one AudioService instance to the page, builds the playlist
 * manager, starts the page and calls deliver so the first LOAD and its feed expansion have
 * finished before any test runs. deliver is the hub: it hands each started service intent to the
 * matching service instance in order, runs the manager's worker looper and records an
 * "ACTION/STATUS" string in handled. list, row and contextMenu lay out and click the RecyclerView
 * rows. tearDown clears DataSource keys, destroys the manager and stops the server.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import java.time.Duration;

/**
 * All tests share the Robolectric main looper, so posted work runs when a test idles it, and each
 * test builds its own service, manager and page in setUp.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1589647709_27e124aefbTest {
    /**
     * Package prefix used to build the shared preferences name, so X + "AudioActivity" names the
     * file where the page keeps its playlist and repeat modes.
     */
    private static final String X = "com.mivorio.dev455392.app1073054.";
    /**
     * File under getFilesDir that exists once the manager has saved the playlist; the save test
     * checks for it.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1589647709_27e124aefb_playlist.json";
    /**
     * The shadow of this application records every started service and activity, and deliver and
     * soundRequests take intents from that queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered as the binder returned for binding AudioService, so the page talks to this same
     * instance and assertions read its state directly.
     */
    private AudioService service;
    /**
     * Kept so tests can pause, stop, destroy or recreate the page, and replaced when a test builds
     * a fresh page.
     */
    private ActivityController<Audioplayer_1589647709_27e124aefb> controller;
    private Audioplayer_1589647709_27e124aefb page;
    /**
     * Rebuilt in the save test to show that a new start reads the file rather than state held in
     * the old instance.
     */
    private Audioplayer_1589647709_27e124aefb_PlaylistManager manager;
    /** The requests the manager handled, each with the status it ended in: "LOAD/FRESH". */
    private final List<String> handled = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every source the shadow player opens reports a 60000 ms duration and a 100 ms
        // preparation delay, so playback starts only after the looper is idled past 100 ms;
        // deliver's 200 ms covers that.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        // The library keeps one local broadcast manager per process: earlier tests' pages must
        // not answer this test's manager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The page's list holds a feed, which the manager fetches from the stand-in server
        AppHost.ensureServer();
        // The service is created and registered before the page is set up, because the page binds
        // during setup and the bind must find this binder.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The manager must exist before deliver runs, since deliver routes the page's LOAD request
        // to this instance.
        manager = Robolectric.buildService(Audioplayer_1589647709_27e124aefb_PlaylistManager.class).create().get();
        // setup runs create, start, resume and visible, leaving the page's service intents queued
        // but not yet handled.
        controller = Robolectric.buildActivity(Audioplayer_1589647709_27e124aefb.class).setup();
        page = controller.get();
        // LOAD finds no saved list, so the page has the feed expanded (and saved) and shows it
        deliver();
        idle(0);
    }

    @After
    public void forgetFileDescriptorKeys() {
        // Drops the file descriptor transform and keys set by the bundled-track test, so a later
        // test's retriever lookups are not turned into "asset@" keys.
        DataSource.reset();
        // Quits the manager's worker looper so its thread does not outlive the test.
        manager.onDestroy();
        AppHost.stopServer();
    }

    /**
     * Advances the main looper clock by millis and runs every task due by then; idle(0) runs only
     * what is already due.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each call lays the list out again at height 1920, so rows are bound to view holders;
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out.
     */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        AppHost.layOut(list, 1920);
        return list;
    }

    /**
     * Throws a NullPointerException when the position is not laid out, for example beyond what a
     * one-row-high list shows.
     */
    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Delivers the intents the page started to the services, as the framework would. The manager,
     * an IntentService, handles each on its worker thread, which is waited for.
     */
    private void deliver() {
        // The queue is read afresh on every pass, so intents started while handling an earlier
        // one, such as a SAVE following a LOAD, are delivered in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // A fixed start id of 1 is passed on every delivery.
                service.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(Audioplayer_1589647709_27e124aefb_PlaylistManager.class.getName())) {
                manager.onStartCommand(intent, 0, 1);
                // The status is read only after the worker looper has run, so it reflects the
                // request just handled and not the one before it.
                shadowOf(ReflectionHelpers.<Looper>getField(manager, "mServiceLooper")).idle();
                // Keeps the text after the action's last '.', so an action ending ".LOAD" whose
                // stored status is FRESH is recorded as "LOAD/FRESH".
                handled.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + "/"
                        + Audioplayer_1589647709_27e124aefb_PlaylistManager.readStatus(app));
            }
            // 200 ms lets replies posted back to the main thread and the 100 ms media preparation
            // run before the next intent is delivered.
            idle(200);
        }
    }

    private String remoteUrl() {
        // The third entry of the bundled track files array is the one the remote-track tests key
        // their retriever metadata and exceptions on, shown as the "Tune" row at position 2.
        return app.getResources().getStringArray(R.array.Audioplayer_1589647709_27e124aefb_track_files)[2];
    }

    /** The requests the page sent to SetRingtoneService. */
    private List<Intent> soundRequests() {
        List<Intent> requests = new ArrayList<>();
        // Drains the whole started-service queue and drops every intent that is not for
        // SetRingtoneService, so any deliver a test needs must come first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                requests.add(intent);
            }
        }
        return requests;
    }

    private void setSounds(List<Intent> requests) {
        for (Intent set : requests) {
            // A fresh service is built for each request and onHandleIntent is called directly on
            // the test thread, so the sound is set before the assertion.
            Robolectric.buildIntentService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        }
        idle(0);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, int entry) {
        // The long press opens the row's context menu dialog, which idle(0) lets show before it is
        // read.
        row(position).performLongClick();
        idle(0);
        // The context menu is a framework AlertDialog, not the support one used for the permission
        // prompt.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by label against the string resource; if none matches nothing is
            // clicked, and every matching entry is clicked.
            if (app.getString(entry).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        idle(0);
    }

    @Test
    public void startsTheAppWithTheSampleTracks() {
        // The app starts here, and the page heads the drawer
        assertEquals(Audioplayer_1589647709_27e124aefb.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        // The drawer's first item is the page title itself.
        assertEquals(page.getTitle(), ((ListView) page.findViewById(R.id.drawer_list)).getItemAtPosition(0));
        RecyclerView list = list();
        // Six rows: the four sample tracks at positions 0 to 3, then the feed's two episodes at 4
        // and 5.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Mivorio Radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // The music feed's episodes follow
        assertEquals("Square tune", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Low drone", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
        // Until a track is chosen the title area shows the no-track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        row(1).performClick();
        deliver();
        // The 200 ms idle in deliver passes the 100 ms preparation, so the service is already
        // playing.
        assertTrue(service.isPlaying());
        assertEquals("Bells", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        // The marker is shown on the playing row and kept invisible, not gone, on the others, so
        // row heights stay equal.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_marker).getVisibility());
    }

    @Test
    public void theControlsPlayPauseAndStep() {
        // With no current track, play starts from the first row.
        page.findViewById(R.id.play).performClick();
        deliver();
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // next then prev step one row each way: Chime to Bells and back.
        page.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Bells", service.getCurrentItem().title);
        page.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Chime", service.getCurrentItem().title);
        page.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theSeekBarSeeksAndTheTimeBlinksWhilePaused() {
        row(0).performClick();
        deliver();
        page.findViewById(R.id.pause).performClick();
        deliver();
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // fromUser is true, and 30000 ms lies inside the 60000 ms duration, so the seek is applied
        // and shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        View time = page.findViewById(R.id.time_current);
        // While paused the current time toggles every 500 ms: hidden after the first half second,
        // shown again after the next.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() {
        SharedPreferences prefs = app.getSharedPreferences(X + "AudioActivity", 0);
        // The indicator click changes the mode, writes it to preferences and shows a toast naming
        // the new mode.
        page.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The repeat mode is also pushed to the service, not only stored.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The menu entries overwrite the modes the indicators set.
        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // A new page starts with the kept modes
        controller.pause().stop().destroy();
        Audioplayer_1589647709_27e124aefb next = Robolectric.buildActivity(Audioplayer_1589647709_27e124aefb.class).setup().get();
        Menu menu = shadowOf(next).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checks on the menu reflect the modes the
        // new page read.
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theMenuSharesStopsAndGoesToTheCurrentTrack() {
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        // Asking for the current track with nothing playing gives a toast and no scroll.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(3).performClick();
        deliver();
        shadowOf(page).clickMenuItem(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text names the playing track's title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Mivorio Radio"));

        // A list one row high shows the first track until the current one is asked for
        RecyclerView list = list();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // With the list exactly one row high, the last completely visible position is also the
        // first shown.
        int oneRow = row(0).getHeight();
        AppHost.layOut(list, oneRow);
        assertEquals(0, rows.findLastCompletelyVisibleItemPosition());
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        // The list is laid out again so the scroll asked for by the menu takes effect before it is
        // read.
        AppHost.layOut(list, oneRow);
        assertEquals(3, rows.findLastCompletelyVisibleItemPosition());

        // stop leaves the service stopped and brings back the play button.
        shadowOf(page).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshFromTheMenuExpandsTheFeedAgain() {
        assertNotNull(shadowOf(page).getOptionsMenu().findItem(R.id.refresh));
        // A reference to the last episode is kept to show that refresh replaces it with a newly
        // read object.
        Object episode = ((PlaylistAdapter) list().getAdapter()).getItem(5);
        handled.clear();
        shadowOf(page).clickMenuItem(R.id.refresh);
        deliver();
        // Refresh sends only EXPAND; no LOAD runs, and the result is saved.
        assertEquals(List.of("EXPAND/SAVED"), handled);
        // The list shows the feed as read again
        assertEquals(6, list().getAdapter().getItemCount());
        // Same count and title, but a different object at position 5.
        assertNotSame(episode, ((PlaylistAdapter) list().getAdapter()).getItem(5));
        assertEquals("Low drone", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aRefreshEndingAfterThePageStopsReachesThePlayingService() {
        row(1).performClick();
        deliver();
        Playlist before = service.getPlaylist();
        shadowOf(page).clickMenuItem(R.id.refresh);
        // The page is stopped before the expansion is handled, so its result arrives with no
        // started page to receive it.
        controller.pause().stop();
        deliver();
        // No page hands the new list over: the service takes it from the manager
        assertNotSame(before, service.getPlaylist());
        assertEquals(6, service.getPlaylist().size());
        // The service keeps index 1 and keeps playing after taking the new list.
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aRotationDoesNotPlayTheLaunchTrackAgain() {
        // Opened on Bells from the playback notification, then stopped
        controller.pause().stop().destroy();
        // The AutoPlayTrack extra of 1 makes the new page play the second row on start.
        controller = Robolectric.buildActivity(Audioplayer_1589647709_27e124aefb.class,
                new Intent(app, Audioplayer_1589647709_27e124aefb.class).putExtra("AutoPlayTrack", 1)).setup();
        page = controller.get();
        deliver();
        assertEquals("Bells", service.getCurrentItem().title);
        shadowOf(page).clickMenuItem(R.id.stop);
        deliver();

        // The recreated page gets the same intent with the same extra; the service staying stopped
        // shows the extra is not acted on again.
        controller.recreate();
        page = controller.get();
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void thePlaylistIsSavedThroughTheManagerAndLoadedOnTheNextStart() {
        // The two requests setUp produced: LOAD found no file, then EXPAND fetched the feed and
        // saved it.
        assertEquals(List.of("LOAD/NOT_FOUND", "EXPAND/SAVED"), handled);
        assertTrue(new File(app.getFilesDir(), PLAYLIST_FILE).exists());
        handled.clear();
        controller.pause().stop().destroy();
        // Destroying the page sends SAVE, which succeeds.
        deliver();
        assertEquals(List.of("SAVE/SAVED"), handled);

        // A new start reads the saved list: no feed is fetched
        handled.clear();
        // A new manager instance holds nothing from the first run, so any list must come from the
        // file.
        manager.onDestroy();
        manager = Robolectric.buildService(Audioplayer_1589647709_27e124aefb_PlaylistManager.class).create().get();
        controller = Robolectric.buildActivity(Audioplayer_1589647709_27e124aefb.class).setup();
        page = controller.get();
        deliver();
        // The saved file is read as FRESH, so no EXPAND follows, only the page's SAVE.
        assertEquals(List.of("LOAD/FRESH", "SAVE/SAVED"), handled);
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Square tune", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsListenerFigures() throws Exception {
        AppHost.ensureServer();
        // The radio row at position 3 is a live stream, so its info shows listener figures rather
        // than tags.
        contextMenu(3, R.string.audio_context_menu_track_info);
        Dialog info = AppHost.awaitTrackInfo();
        // The title field holds the title, a blank line and the stream's file name.
        assertEquals("Mivorio Radio\n\nradio.ogg", AppHost.dialogText(info, R.id.title_text));
        String figures = AppHost.dialogText(info, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(app.getString(R.string.metadata_status_online) + "\n"));
        // The figures include the maximum listeners text formatted with 32.
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_max_listeners, 32)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // The bundled file's start offset in the package identifies its descriptor.
        long offset = app.getAssets().openFd("Audioplayer_1589647709_27e124aefb/playlist_0/bells.ogg").getStartOffset();
        // Descriptor-based sources are keyed as "asset@" plus their start offset, so metadata
        // registered under that key is what the retriever returns.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = AppHost.awaitTrackInfo();
        assertEquals("Bells", AppHost.dialogText(info, R.id.title_text));
        assertEquals("The Ringers", AppHost.dialogText(info, R.id.artist_text));
        assertEquals("2019", AppHost.dialogText(info, R.id.year_text));
        // No album tag was registered, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Two bells ringing together.", AppHost.dialogText(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsTags() throws Exception {
        // The key is built from the remote URL with empty headers, matching how the retriever is
        // given that source.
        DataSource remote = DataSource.toDataSource(remoteUrl(), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Square Waves");
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog info = AppHost.awaitTrackInfo();
        assertEquals("Tune", AppHost.dialogText(info, R.id.title_text));
        assertEquals("Square Waves", AppHost.dialogText(info, R.id.album_text));
    }

    @Test
    public void anUnreadableTrackShowsOnlyItsTitleAndDescription() throws Exception {
        DataSource remote = DataSource.toDataSource(remoteUrl(), new HashMap<String, String>());
        // The retriever throws for this source, and the dialog still opens with the list's own
        // title and description.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("not audio"));
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog info = AppHost.awaitTrackInfo();
        assertEquals("Tune", AppHost.dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short square-wave tune, downloaded from the server.", AppHost.dialogText(info, R.id.description_text));
    }

    @Test
    public void aStreamWithoutFiguresIsShownBareAndNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 takes a free loopback port; the backlog is 4.
        try (ServerSocket broken = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
            // The thread accepts a single client, counts it and answers with a page that has no
            // figures, then closes.
            new Thread(() -> {
                try (Socket client = broken.accept()) {
                    asked.incrementAndGet();
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html><body>busy</body></html>".getBytes("UTF-8"));
                } catch (IOException ignored) {
                }
            }).start();
            // The radio's server answers its status page without figures
            AudioItem radio = (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(3);
            // The radio row's uri is pointed at this server so its status is requested there.
            radio.uri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + broken.getLocalPort() + "/stream";
            contextMenu(3, R.string.audio_context_menu_track_info);
            Dialog info = AppHost.awaitTrackInfo();
            assertEquals("Mivorio Radio", AppHost.dialogText(info, R.id.title_text));
            // With no figures read, the figures line is hidden.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();

            contextMenu(3, R.string.audio_context_menu_track_info);
            assertEquals("Mivorio Radio", AppHost.dialogText(AppHost.awaitTrackInfo(), R.id.title_text));
            // Opening the info a second time makes no new request: the count stays at 1.
            assertEquals(1, asked.get());
        }
    }

    @Test
    public void setsATrackAsRingtoneThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is refused first, so the page must ask for it before anything else.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(1, R.string.audio_context_menu_ringtone);

        // The page asks to change system settings, then for storage
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt starts the system write-settings screen for a result.
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The permission is granted before the result comes back, so the page moves on to ask for
        // storage.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only after storage is granted does the page start SetRingtoneService.
        page.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // Handling the queued request sets the default ringtone.
        setSounds(soundRequests());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setsNotificationAndAlarmSoundsAtOnceWithThePermissionsHeld() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions held, each pick queues its request at once with no prompt.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        setSounds(soundRequests());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesTheLiveStreamAsASoundAndAnyRefusedPermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused with a toast naming the kind of sound, and no request is made.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest storage = shadowOf(page).getLastRequestedPermission();
        // A denied storage request leaves no SetRingtoneService intent queued.
        page.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(soundRequests().isEmpty());
    }

    @Test
    public void sharesARowFromItsContextMenu() {
        contextMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening-to string formatted with the row's title.
        assertEquals(app.getString(R.string.listening_to, "Bells"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRotationWhileTheTagsAreReadReadsThemAgainBeforeTheListIsBack() throws Exception {
        List<Runnable> reads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the tag read is still pending when the
        // page is recreated.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        contextMenu(1, R.string.audio_context_menu_track_info);
        // The rotated page asks for its list again; meanwhile the framework shows its progress
        // dialog again (Robolectric keeps no managed dialogs across a recreation)
        controller.recreate();
        page = controller.get();
        page.showDialog(3);
        // The last collected task is the read started by the rotated page, and running it produces
        // the dialog for Bells.
        reads.get(reads.size() - 1).run();
        assertEquals("Bells", AppHost.dialogText(AppHost.awaitTrackInfo(), R.id.title_text));
    }

    @Test
    public void keepsTheTrackAndItsInfoAcrossRotation() throws Exception {
        row(1).performClick();
        deliver();
        // Info is asked for row 0 while row 1 plays, so the restored dialog must show the chosen
        // row, not the playing one.
        contextMenu(0, R.string.audio_context_menu_track_info);
        AppHost.awaitTrackInfo();

        controller.recreate();
        page = controller.get();
        deliver();
        idle(0);
        // The recreated page shows the playing track and the pause button from the service's
        // state.
        assertEquals("Bells", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog shown after recreation is still for Chime, with its description.
        assertEquals("Chime", AppHost.dialogText(info, R.id.title_text));
        assertEquals("A single bright chime.", AppHost.dialogText(info, R.id.description_text));
    }
}
