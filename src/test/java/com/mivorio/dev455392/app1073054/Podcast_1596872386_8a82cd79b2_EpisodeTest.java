/*
 * Robolectric tests for the episode page, reached the way a user reaches it: the list page is
 * built, the wanted row is tapped, and the activity that tap starts is set up from the list's own
 * started intent. Each test gets a new AppHost whose audio service, download cache and message
 * pumping stand behind the page. Assertions read the page's views and the host's player and cache
 * state. Every tap, menu pick or broadcast is followed by pump or idle so the page's reaction has
 * happened before anything is checked.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The episode page, opened from a row of the podcast list on the sample feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1596872386_8a82cd79b2_EpisodeTest {
    /**
     * Prefix joined to every action and extra name the tests build by hand, so the intents match
     * what the page and the service listen for.
     */
    private static final String X = AppHost.X;
    /**
     * First episode's URI, the one open(0) shows; WATERING below belongs to open(1).
     */
    private static final String SOWING = "http://127.0.0.1:28641/audio/garden-1.ogg";
    private static final String WATERING = "http://127.0.0.1:28641/audio/garden-2.ogg";
    /**
     * Replaced in setUp before every test, so no player, cache or preference state carries from
     * one test to the next.
     */
    private AppHost host;
    /**
     * Kept so a test can drive the episode page's lifecycle, as the cache-file test does with
     * pause and stop.
     */
    private ActivityController<Podcast_1596872386_8a82cd79b2_Episode> controller;
    /**
     * Points at the most recently opened episode page; a test that calls open twice works on the
     * second page from then on.
     */
    private Podcast_1596872386_8a82cd79b2_Episode page;

    /**
     * The server is static and shared by every test in the class, so it is stopped once after all
     * of them rather than in tearDown.
     */
    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Before
    public void setUp() {
        host = AppHost.inline();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Opens the list page, taps the episode's row and opens the page that tap starts. */
    private void open(int row) {
        Podcast_1596872386_8a82cd79b2 list = Robolectric.buildActivity(Podcast_1596872386_8a82cd79b2.class).setup().get();
        // Lets the list page load its feed before its rows are looked up.
        host.pump();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Starting from the list's own intent gives the page exactly the extras a real tap sends,
        // rather than ones written by the test.
        controller = Robolectric.buildActivity(Podcast_1596872386_8a82cd79b2_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        page = controller.get();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        page.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Built fresh on each call so onPrepareOptionsMenu sets item visibility from the page's
     * current state, not from an earlier one.
     */
    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        // Fails the test if the page does not report the selection as handled.
        assertTrue(page.onOptionsItemSelected(optionsMenu().findItem(id)));
        host.pump();
    }

    /** The context menu of the play/pause controls, as a long press builds it. */
    private ContextMenu controlsMenu() {
        // Built against the buttons view with no menu info, as a long press on the play/pause
        // controls would build it.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        page.onCreateContextMenu(menu, page.findViewById(R.id.buttons), null);
        return menu;
    }

    /**
     * The action is a raw menu item id as the page assigns it; the assertion message names that id
     * when the menu does not offer it.
     */
    private void pick(int action) {
        MenuItem item = controlsMenu().findItem(action);
        assertNotNull("action " + action + " not offered", item);
        assertTrue(page.onContextItemSelected(item));
        host.pump();
    }

    @Test
    public void showsTheEpisode() {
        open(1);
        assertEquals("Watering & mulching", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        // The expected text uses the same DateUtils call against the current clock, so the result
        // does not depend on when the test runs.
        long published = DateParser.parse("Mon, 06 Jul 2020 08:00:00 +0000").getTime();
        assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(R.id.date_text));
        assertTrue(text(R.id.description_text).contains("Keeping the soil"));
        assertEquals("0:06", text(R.id.time_total));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void streamsPausesResumesAndStops() {
        open(0);
        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
        assertEquals(SOWING, host.audio.getCurrentItem().uri);
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        tap(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals("Streaming", text(R.id.status_text));
        tap(R.id.pause);
        // Stopping clears the status line to an empty string and puts the stream item back into
        // the controls menu.
        option(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("", text(R.id.status_text));
        assertNotNull("Stream offered again", controlsMenu().findItem(14));
    }

    @Test
    public void playDownloadsFirstWhenThePreferenceSaysSo() {
        // commit writes synchronously, so the page already sees the preference when it opens.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("player_type", "DOWNLOAD_FIRST").commit();
        open(1);
        tap(R.id.play);
        assertTrue(host.cache.hasLocalFile(WATERING));
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(1, host.audio.trackIndex);
    }

    @Test
    public void downloadFirstNeedsStorage() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("player_type", "DOWNLOAD_FIRST").commit();
        open(1);
        // Storage is unmounted only after the page has opened, so the check has to happen when
        // play is tapped; the player stays silent and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(R.id.play);
        assertEquals(page.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(host.audio.isPlaying());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void seekingMovesThePlayerAndKeepsThePosition() {
        open(0);
        tap(R.id.play);
        SeekBar bar = (SeekBar) page.findViewById(R.id.seekbar);
        assertEquals(AppHost.DURATION, bar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; the page seeks the
        // player and also saves 3000 ms as the episode's progress in the cache.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.idle();
        // The player plays on from there
        assertEquals(3000, host.audio.getPosition(), 100);
        assertEquals(3000, host.cache.getProgress(SOWING));
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void anotherTracksPlaybackLeavesThisEpisodeAlone() {
        open(0);
        tap(R.id.play);
        SeekBar bar = (SeekBar) page.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.idle();
        // Gives the second episode a saved place of its own (4000 ms, shown as 0:04), different
        // from the 2000 ms the playing first episode has reached.
        host.cache.setProgress(WATERING, 4000);
        // Watering's page, while Sowing plays at 0:02
        open(1);
        assertEquals("0:04", text(R.id.time_current));
        // Its download keeps its own place, not the playing track's
        option(R.id.download);
        assertEquals(4000, host.cache.getProgress(WATERING));
        // Sowing stops: the bar still shows Watering's place
        AppHost.deliverTo(host.audio, new Intent(X + "audio.action.STOP", null, page, AudioService.class));
        host.pump();
        assertEquals("0:04", text(R.id.time_current));
        // Another page's list moves to its third track: this page stays on its episode
        Playlist.PlaylistBuilder music = new Playlist.PlaylistBuilder(page);
        music.id = "Audioplayer_1589647709_27e124aefb/playlist_0";
        host.audio.setPlaylist(music.fromResources(page, R.array.Audioplayer_1589647709_27e124aefb_track_files, R.array.Audioplayer_1589647709_27e124aefb_track_titles,
                R.array.Audioplayer_1589647709_27e124aefb_track_descriptions, R.array.Audioplayer_1589647709_27e124aefb_track_types).build());
        AppHost.deliverTo(host.audio, new Intent(X + "audio.action.PLAY", null, page, AudioService.class).putExtra(X + "extra.TRACK_INDEX", 2));
        host.pump();
        assertEquals("Watering & mulching", text(R.id.title_text));
    }

    @Test
    public void showsTheDownloadersProgress() {
        open(1);
        // The default category matches how the downloader broadcasts; the page reacts only because
        // FROM_URI names the episode it is showing.
        Intent progress = new Intent(X + "FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT);
        progress.putExtra(X + "extra.FROM_URI", WATERING);
        progress.putExtra(X + "extra.PROGRESS_BYTES", 10240L);
        progress.putExtra(X + "extra.TOTAL_BYTES", 26929L);
        LocalBroadcastManager.getInstance(page).sendBroadcast(progress);
        host.idle();
        // The expected text comes from the same formatter and string resource, so it holds
        // whatever the locale formats.
        assertEquals(TimeFormat.formatByteProgress(page, 10240, 26929, page.getString(R.string.downloading_x_of_y_bytesize)), text(R.id.status_text));
        ProgressBar bar = (ProgressBar) page.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar works in scaled-down, truncated units: 10240 bytes give 10 and 26929 give 26.
        assertEquals(10, bar.getProgress());
        assertEquals(26, bar.getMax());
    }

    @Test
    public void showsTheDownloadersError() {
        open(1);
        ((ProgressBar) page.findViewById(R.id.download_progress)).setVisibility(View.VISIBLE);
        Intent error = new Intent(X + "FileDownloader.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(X + "extra.FROM_URI", WATERING);
        error.putExtra(X + "extra.ERROR_MESSAGE", "HTTP 404");
        LocalBroadcastManager.getInstance(page).sendBroadcast(error);
        host.idle();
        assertEquals("Error: HTTP 404", text(R.id.status_text));
        assertEquals(View.GONE, page.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void optionsMenuDownloadsAndDeletesTheEpisode() {
        open(1);
        assertTrue(optionsMenu().findItem(R.id.download).isVisible());
        assertFalse(optionsMenu().findItem(R.id.delete).isVisible());
        option(R.id.download);
        assertTrue(host.cache.hasLocalFile(WATERING));
        assertEquals("Downloaded", text(R.id.status_text));

        assertFalse(optionsMenu().findItem(R.id.download).isVisible());
        assertTrue(optionsMenu().findItem(R.id.delete).isVisible());
        // The path is read before the delete, because afterwards the cache no longer has a local
        // file for this URI.
        File file = new File(host.cache.getLocalPath(WATERING));
        option(R.id.delete);
        assertFalse(file.exists());
        assertFalse(host.cache.hasLocalFile(WATERING));
    }

    @Test
    public void optionsMenuCancelsADownloadUnderWay() {
        open(0);
        // Marks a download as under way in the cache, and the DOWNLOADING broadcast then tells the
        // page so, which makes cancel_download visible.
        assertTrue(host.cache.startDownload(SOWING, false));
        Intent downloading = new Intent(X + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra(X + "extra.FROM_URI", SOWING);
        LocalBroadcastManager.getInstance(page).sendBroadcast(downloading);
        host.idle();
        // Clears the services started so far, so the next started service read below is the cancel
        // request.
        shadowOf(host.app).clearStartedServices();

        assertTrue(optionsMenu().findItem(R.id.cancel_download).isVisible());
        page.onOptionsItemSelected(optionsMenu().findItem(R.id.cancel_download));
        Intent request = shadowOf(host.app).getNextStartedService();
        assertEquals(X + "FileDownloader.action.CANCEL", request.getAction());
        assertEquals(SOWING, request.getStringExtra(X + "extra.FROM_URI"));
    }

    @Test
    public void optionsMenuRewindsAndStops() {
        open(0);
        tap(R.id.play);
        host.audio.seekTo(4000);
        host.idle();
        option(R.id.rewind);
        assertEquals(0, host.audio.getPosition(), 100);
        assertEquals(0, ((SeekBar) page.findViewById(R.id.seekbar)).getProgress());
        option(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndOpensPreferences() {
        open(0);
        tap(R.id.play);
        // Switches the page to the third track while the first keeps playing; because the shown
        // track is not the playing one, goto_current_track becomes visible.
        page.onNewIntent(new Intent(page, Podcast_1596872386_8a82cd79b2_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Bonus: the theme tune", text(R.id.title_text));
        assertTrue(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        option(R.id.goto_current_track);
        assertEquals("Sowing in spring", text(R.id.title_text));

        option(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text names the playing track, which is the one goto_current_track brought
        // back.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Sowing in spring (Mivorio Samples, Garden Talk, "));

        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlsMenuStreamsPausesRewindsAndStops() {
        open(0);
        assertNotNull(controlsMenu().findItem(11));
        assertNotNull(controlsMenu().findItem(12));
        pick(14);
        assertTrue(host.audio.isStreaming());
        assertTrue(host.audio.isPlaying());
        pick(16);
        assertTrue(host.audio.isPaused());
        host.audio.seekTo(2000);
        host.idle();
        ((SeekBar) page.findViewById(R.id.seekbar)).setProgress(2000);
        pick(18);
        assertEquals(0, host.audio.getPosition(), 100);
        pick(17);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void controlsMenuDownloadsThenPlaysAndDeletes() {
        open(1);
        pick(11);
        assertTrue(host.cache.hasLocalFile(WATERING));
        assertTrue(host.audio.isPlayingFromCache());
        pick(17);
        pick(19);
        assertFalse(host.cache.hasLocalFile(WATERING));
        assertNotNull(controlsMenu().findItem(12));
    }

    @Test
    public void keepsTheDownloadStatusInTheCacheFile() throws Exception {
        open(1);
        option(R.id.download);
        // Pausing and stopping the page writes the cache to audio_cache.dat; a separate
        // AudioCacheMap then loads that file, which proves the status was saved to disk rather
        // than only held in memory.
        controller.pause().stop();
        host.pump();

        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "audio_cache.dat", new CacheJob());
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(WATERING));
        assertTrue(new File(saved.getLocalPath(WATERING)).exists());
    }
}
