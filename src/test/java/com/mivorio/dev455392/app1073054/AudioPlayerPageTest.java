/*
 * Runs the same checks against two audio player page activities, with the test name taken from
 * each page's class. setUp binds one AudioService instance to every bind request, clears both
 * pages' current playlists, opens the host page, clicks the drawer row for the page under test and
 * starts the activity that click recorded. Robolectric only queues started-service intents, so
 * deliver() hands each one to AudioService through AppHost and keeps the actions aimed at the
 * page's own playlist manager, which lets tests check the LOAD and EXPAND order. The list helpers
 * measure and lay out the RecyclerView so that row views exist, and trackInfoOf drives the
 * long-press menu into the track-info dialog.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The two audio player pages Audioplayer_1589649709_be856c1af9 and
 * Audioplayer_1589650545_40badc81a0, each through its real activity, its own playlist manager and
 * track-info helpers, and AudioService; the host's part as in Audioplayer_1589647709_27e124aefbTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerPageTest {
    /**
     * Each row supplies the constructor's two arguments, and {0} makes the simple class name the
     * label of each run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][]{
                {Audioplayer_1589649709_be856c1af9.class.getSimpleName(), Audioplayer_1589649709_be856c1af9.class},
                {Audioplayer_1589650545_40badc81a0.class.getSimpleName(), Audioplayer_1589650545_40badc81a0.class}});
    }

    /**
     * Package prefix shared by the manager's preference file name, its broadcast prefix and the
     * extra keys.
     */
    private static final String X = "com.mivorio.dev455392.app1073054.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends AudioPlayerPage> type;
    /**
     * Action suffixes of intents sent to the page's own manager, in the order deliver() handled
     * them; tests clear it before reopening a page.
     */
    private final List<String> delivered = new ArrayList<>();
    private AudioService service;
    private ActivityController<? extends AudioPlayerPage> controller;
    private AudioPlayerPage page;
    private String[] titles;
    private ActivityController<Audioplayer_1589647709_27e124aefb> start;
    private ListView drawer;
    /**
     * Used both as the click position and as the row whose item must equal the page title.
     */
    private int drawerRow;

    public AudioPlayerPageTest(String name, Class<? extends AudioPlayerPage> type) {
        this.type = type;
    }

    @Before
    public void setUp() {
        // Every data source reports 60000 ms of audio and a 100 ms preparation delay, so a 200 ms
        // idle is enough to reach playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this service's binder, so the page and the test see the
        // same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The current playlist is set through a static call, so it is reset here; otherwise a list
        // from an earlier run would skip the "no saved list" path.
        Audioplayer_1589649709_be856c1af9_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589650545_40badc81a0_PlaylistManager.setCurrentPlaylist(null);
        // The page is opened from the drawer of the app's first page
        start = Robolectric.buildActivity(Audioplayer_1589647709_27e124aefb.class).setup();
        drawer = (ListView) start.get().findViewById(R.id.drawer_list);
        // The drawer's rows follow this array of class names, so the row is found by the page's
        // fully qualified name.
        drawerRow = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(type.getName());
        drawer.performItemClick(null, drawerRow, drawerRow);
        // The drawer click only records the intent; open() builds the activity from it.
        open(shadowOf(start.get()).getNextStartedActivity());
        // Entry 1 of getTrackArrays() is the titles array. Elsewhere entry 0 is used as the file
        // names and entry 2 as the descriptions.
        titles = app.getResources().getStringArray(page.getTrackArrays()[1]);
    }

    /** The pages' receivers stay in the app-wide LocalBroadcastManager until they stop. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        start.pause().stop().destroy();
        // Clears the file-descriptor transform that the bundled-track test installs, so it cannot
        // leak into later runs.
        DataSource.reset();
    }

    private void open(Intent intent) {
        // setup() runs the activity through create, start and resume, so the intents it sends on
        // start are already queued when deliver() runs.
        controller = Robolectric.buildActivity(type, intent).setup();
        page = controller.get();
        deliver();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Delivers the intents the page started to the services, as the framework would; the
     * page's own manager's actions are kept in delivered.
     */
    private void deliver() {
        // Runs posted main-looper work first, so intents started from posted tasks are queued
        // before the loop drains them.
        idle(0);
        // Delivering one intent can start another, such as EXPAND after LOAD; the same loop picks
        // it up until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Only components whose class name begins with the page's name, that is its own
            // manager, are recorded; AudioService intents are delivered but not kept.
            if (intent.getComponent().getClassName().startsWith(type.getName())) {
                // Keeps the text after the last dot, so an action ending in ".LOAD" is stored as
                // "LOAD".
                delivered.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            AppHost.deliverTo(service, intent);
            idle(200);
        }
    }

    private String managerStatus() {
        // The manager writes STATUS to preferences named after the page; the result is null if it
        // never wrote one.
        return app.getSharedPreferences(X + type.getSimpleName() + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // The list is not laid out on its own here, and an unlaid-out RecyclerView has no view
        // holders; 1080 by 1920 is tall enough to bind all four rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        // Throws a NullPointerException if the position has no bound row.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks its track-info entry. */
    private void trackInfoOf(int position) {
        row(position).performLongClick();
        idle(0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle(0);
    }

    /** A loopback port nothing listens on. */
    private static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket closes on return, so nothing listens on that
        // port afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void opensFromTheDrawerWithTheTracksItsManagerBuiltAndSaved() {
        assertEquals(type, page.getClass());
        assertEquals(page.getTitle(), drawer.getItemAtPosition(drawerRow));

        // No saved list yet: the manager builds it from the page's arrays and saves it
        assertEquals(Arrays.asList("LOAD", "EXPAND"), delivered);
        // STATUS is SAVED because the freshly built list was written to the page's JSON file.
        assertEquals("SAVED", managerStatus());
        assertTrue(new File(app.getFilesDir(), type.getSimpleName() + "_playlist.json").exists());
        // Four tracks come from the page's arrays; rows 0 and 3 are checked against the first and
        // last titles.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(titles[3], ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // With no track selected, the title field shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void theNextPageLoadsTheListItsManagerSavedOnStop() {
        // The two clicks move the list's current position before it is saved, so the reload below
        // can be checked against that index.
        page.findViewById(R.id.next).performClick();
        page.findViewById(R.id.next).performClick();
        controller.pause().stop();
        // Stopping makes the page ask its manager to save; deliver() runs that request so STATUS
        // reads SAVED.
        deliver();
        Playlist saved = page.getCurrentPlaylist();
        assertEquals("SAVED", managerStatus());
        controller.destroy();

        delivered.clear();
        open(new Intent(app, type));
        // The saved file exists, so the manager only loads it (status FRESH) and returns a new
        // object with the same index.
        assertEquals(Arrays.asList("LOAD"), delivered);
        assertEquals("FRESH", managerStatus());
        assertNotSame(saved, page.getCurrentPlaylist());
        assertEquals(saved.getCurrentIndex(), page.getCurrentPlaylist().getCurrentIndex());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aPlayingServiceTakesTheListItsManagerBuildsAgain() {
        // Clicking row 1 starts track 1 in the shared service.
        row(1).performClick();
        deliver();
        Playlist playing = service.getPlaylist();
        controller.pause().stop();
        deliver();
        controller.destroy();
        // With no saved list (or a stale one) the next page has the manager build it again
        new File(app.getFilesDir(), type.getSimpleName() + "_playlist.json").delete();
        open(new Intent(app, type));

        // The service switches to the newly built list object but keeps track 1 and keeps playing.
        assertNotSame(playing, service.getPlaylist());
        assertSame(page.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDamagedSavedListIsReportedAsAnErrorAndBuiltAgain() throws IOException {
        controller.pause().stop();
        deliver();
        controller.destroy();
        // Writes truncated JSON, so loading fails with ERROR_LOADING and the manager builds the
        // list again, giving LOAD then EXPAND.
        Files.write(new File(app.getFilesDir(), type.getSimpleName() + "_playlist.json").toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        List<Intent> notLoaded = new ArrayList<>();
        // Collects the manager's PLAYLIST_NOT_LOADED broadcasts while the page opens.
        AppHost.record(notLoaded, X + type.getSimpleName() + ".PlaylistManager.", "PLAYLIST_NOT_LOADED");
        delivered.clear();
        open(new Intent(app, type));

        assertEquals("ERROR_LOADING", notLoaded.get(0).getStringExtra(X + "PlaylistManager.extra.STATUS"));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), delivered);
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aRowPlaysAndTheControlsStepPauseAndSeek() {
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        // The playing row shows its marker, and the pause button replaces play.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        page.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals(titles[0], service.getCurrentItem().title);
        page.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // After 500 ms in the paused state, the current-time text is invisible.
        idle(500);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // Calls the listener with fromUser set to true, as a drag would; 30000 ms is then shown as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        // Play resumes the paused track, titles[0], without switching to another item.
        page.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        String[] files = app.getResources().getStringArray(page.getTrackArrays()[0]);
        // The page's bundled files live under its simple name plus /playlist_0/; the start offset
        // of the asset's descriptor names that asset.
        long offset = app.getAssets().openFd(type.getSimpleName() + "/playlist_0/" + files[1]).getStartOffset();
        // Every descriptor data source becomes "asset@" plus its start offset, so metadata can be
        // keyed to this one asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        trackInfoOf(1);
        Dialog info = AppHost.awaitTrackInfo();
        assertEquals(titles[1], AppHost.dialogText(info, R.id.title_text));
        assertEquals("Sox", AppHost.dialogText(info, R.id.artist_text));
        assertEquals("2026", AppHost.dialogText(info, R.id.year_text));
        // No album tag was added, so the album row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void anUnreadableTrackShowsOnlyItsTitleAndDescription() throws Exception {
        String remote = app.getResources().getStringArray(page.getTrackArrays()[0])[2];
        // Entry 2 of the files array is a remote URL; making the retriever throw for it leaves
        // only the title and description in the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()), new IllegalArgumentException("not audio"));
        trackInfoOf(2);
        Dialog info = AppHost.awaitTrackInfo();
        assertEquals(titles[2], AppHost.dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(app.getResources().getStringArray(page.getTrackArrays()[2])[2], AppHost.dialogText(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsListenerFigures() throws Exception {
        // The stand-in server on a port of this test's own, so no other run's server answers
        int port = freePort();
        // StandInServer serves the files under stubs/data on the chosen port.
        StandInServer server = StandInServer.start(port, new File("stubs/data"));
        try {
            AudioItem radio = page.getCurrentPlaylist().getItem(3);
            // Changes the item in place in the page's current playlist, moving its URL from
            // StandInServer.PORT to the chosen port.
            radio.uri = radio.uri.replace(":" + StandInServer.PORT + "/", ":" + port + "/");
            trackInfoOf(3);
            Dialog info = AppHost.awaitTrackInfo();
            // When the server answers, the title is followed by a blank line and "radio.ogg".
            assertEquals(titles[3] + "\n\nradio.ogg", AppHost.dialogText(info, R.id.title_text));
            assertTrue(AppHost.dialogText(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online) + "\n"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStreamWithoutFiguresIsShownBareAndRemembered() throws Exception {
        // Nothing answers on the radio's port
        AudioItem radio = page.getCurrentPlaylist().getItem(3);
        // The chosen port has no listener, so fetching the figures fails.
        radio.uri = radio.uri.replace(":" + StandInServer.PORT + "/", ":" + freePort() + "/");
        trackInfoOf(3);
        Dialog info = AppHost.awaitTrackInfo();
        assertEquals(titles[3], AppHost.dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The page records the failed URL in lastBadHtml.
        assertEquals(radio.uri, page.lastBadHtml);
    }

    @Test
    public void theProgressDialogWithoutATrackEndsInAToast() {
        // Dialog 3 is requested with no track selected, so it closes with a toast, and the
        // activity keeps no dialog under that id.
        page.showDialog(3);
        idle(0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getDialogById(3));
    }
}
