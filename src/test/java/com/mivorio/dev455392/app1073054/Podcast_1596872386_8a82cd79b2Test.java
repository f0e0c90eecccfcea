/*
 * Opens the podcast list page on the sample feed with an inline AppHost, whose pump() runs the
 * services the page starts, and drives it as a user would: through rows, their long-press context
 * menus and the options menu. Each test checks the result on the audio player and download cache
 * the host exposes, on the static current playlist, or on the activities and services the page
 * starts. The RecyclerView is laid out again before any row is read, because view holders exist
 * only once laid out.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The podcast list page on the sample feed, with its services as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1596872386_8a82cd79b2Test {
    /**
     * Prefix of the app's action, extra and preference names.
     */
    private static final String X = AppHost.X;
    /**
     * Episode uris are this prefix plus the episode number and ".ogg", such as garden-1.ogg for
     * row 0.
     */
    private static final String FEED = "http://127.0.0.1:28641/audio/garden-";
    private AppHost host;
    private Podcast_1596872386_8a82cd79b2 page;
    private RecyclerView list;

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Before
    public void open() {
        host = AppHost.inline();
        page = Robolectric.buildActivity(Podcast_1596872386_8a82cd79b2.class).setup().get();
        // Pumping lets the playlist manager the page starts fill the list before it is read.
        host.pump();
        list = (RecyclerView) page.findViewById(R.id.recycler);
        layOut();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void layOut() {
        list.measure(0, 0);
        // A fixed 1080 by 1920 layout binds view holders so findViewHolderForAdapterPosition does
        // not return null for the three rows.
        list.layout(0, 0, 1080, 1920);
    }

    private String row(int position, int id) {
        layOut();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenu rowMenu(int position) {
        layOut();
        return AppHost.contextMenu(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /**
     * Returns the first item whose group id matches, or null, which is how tests show an action is
     * not offered.
     */
    private MenuItem action(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks an action of a row's context menu; it must be offered. */
    private void pick(int position, int group) {
        MenuItem item = action(rowMenu(position), group);
        assertNotNull("action " + group + " not offered", item);
        // The page must report the item handled, and the pump runs any service request it started.
        assertTrue(page.onContextItemSelected(item));
        host.pump();
    }

    @Test
    public void listsTheEpisodesOfTheFeed() {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Sowing in spring", row(0, R.id.row_title));
        assertEquals("Watering & mulching", row(1, R.id.row_title));
        assertEquals("Bonus: the theme tune", row(2, R.id.row_title));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        // Kept to show that a refresh replaces the item objects rather than reusing them.
        Object before = ((EpisodeListAdapter) list.getAdapter()).getItem(0);
        shadowOf(page).clickMenuItem(R.id.refresh);
        // Refresh starts the playlist manager with EXPAND, which the pump then runs.
        Intent expand = shadowOf(host.app).peekNextStartedService();
        assertEquals(X + "Podcast_1596872386_8a82cd79b2.PlaylistManager.action.EXPAND", expand.getAction());
        host.pump();
        Object after = ((EpisodeListAdapter) list.getAdapter()).getItem(0);
        assertNotSame(before, after);
        assertEquals("Sowing in spring", ((AudioItem) after).title);
        assertEquals(PlaylistStatus.SAVED, Podcast_1596872386_8a82cd79b2_PlaylistManager.readStatus(page));
    }

    @Test
    public void theNextOpeningShowsTheSavedListWithoutFetchingTheFeed() {
        // The first opening saved the list, so this one has a file to load.
        assertEquals(PlaylistStatus.SAVED, Podcast_1596872386_8a82cd79b2_PlaylistManager.readStatus(page));
        Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(null);
        // Emptying the delivered log and the static slot makes the checks below see only what the
        // second opening asks for.
        host.delivered.clear();
        page = host.open(Robolectric.buildActivity(Podcast_1596872386_8a82cd79b2.class)).setup().get();
        host.pump();
        assertNotNull(host.deliveredAction(X + "Podcast_1596872386_8a82cd79b2.PlaylistManager.action.LOAD"));
        assertNull(host.deliveredAction(X + "Podcast_1596872386_8a82cd79b2.PlaylistManager.action.EXPAND"));
        list = (RecyclerView) page.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void theRepeatIndicatorCyclesThroughTheModes() {
        // The page's onClick is handed a bare View carrying just the indicator id.
        View indicator = new View(page);
        indicator.setId(R.id.indicator_repeat);
        List<String> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            page.onClick(indicator);
            modes.add(page.getSharedPreferences(X + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        // Three clicks go ONE_TRACK, ALL_TRACKS, then back to OFF, each saved under REPEAT_MODE.
        assertEquals(Arrays.asList("ONE_TRACK", "ALL_TRACKS", "OFF"), modes);
    }

    @Test
    public void tappingAnEpisodeOpensItsPage() {
        layOut();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent episode = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast_1596872386_8a82cd79b2_Episode.class.getName(), episode.getComponent().getClassName());
        // The tapped row's position is passed as TRACK_INDEX, and the static playlist holds the
        // feed's items for the episode page.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Watering & mulching", Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() {
        ContextMenu menu = rowMenu(0);
        // An idle row offers groups 11 and 12 but not 16, which is offered once the row is
        // playing.
        assertNotNull(action(menu, 11));
        assertNotNull(action(menu, 12));
        assertNull(action(menu, 16));

        // Group 14 streams the row's episode; 16 then pauses it.
        pick(0, 14);
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
        assertEquals(FEED + "1.ogg", host.audio.getCurrentItem().uri);

        pick(0, 16);
        assertTrue(host.audio.isPaused());
        host.audio.seekTo(2000);
        host.idle();

        // After the seek to 2000 is processed, group 18 must bring both the player position and
        // the saved progress back to 0.
        pick(0, 18);
        assertEquals(0, host.audio.getPosition());
        assertEquals(0, host.cache.getProgress(FEED + "1.ogg"));

        pick(0, 17);
        assertTrue(host.audio.isStopped());
        // Once stopped, the row no longer offers group 17.
        assertNull(action(rowMenu(0), 17));
    }

    @Test
    public void rowsMarkTheTrackPlayingWhichResumesFromItsSavedPosition() {
        // Progress saved at 3000 ms for row 1's episode, garden-2.ogg.
        host.cache.setProgress(FEED + "2.ogg", 3000);
        pick(1, 14);
        assertEquals(3000, host.audio.getPosition(), 100);
        layOut();
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_marker).getVisibility());
        // The 3000 ms position shows as 0:03 in the row's status.
        assertEquals("Streaming · 0:03", row(1, R.id.row_status));
    }

    @Test
    public void rowMenuDownloadsPlaysAndDeletesAnEpisode() {
        // Group 12 downloads the episode without starting playback.
        pick(1, 12);
        String uri = FEED + "2.ogg";
        assertTrue(host.cache.hasLocalFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getStatus(uri));
        assertEquals("Downloaded", row(1, R.id.row_status));
        assertFalse(host.audio.isPlaying());

        // 15 plays the downloaded copy, 17 stops it, and 19 deletes the file, after which the
        // download action is offered again.
        pick(1, 15);
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isPlayingFromCache());
        pick(1, 17);

        // The local path is read before deleting, since afterwards the cache has no file for the
        // uri.
        File file = new File(host.cache.getLocalPath(uri));
        pick(1, 19);
        assertFalse(file.exists());
        assertFalse(host.cache.hasLocalFile(uri));
        assertNotNull(action(rowMenu(1), 12));
    }

    @Test
    public void rowMenuDownloadsThenPlays() {
        // Group 11 on row 2 downloads the theme tune and then plays it from the cache as track 2.
        pick(2, 11);
        assertTrue(host.cache.hasLocalFile("http://127.0.0.1:28641/audio/tune.ogg"));
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isPlayingFromCache());
        assertEquals(2, host.audio.trackIndex);
    }

    @Test
    public void rowMenuCancelsADownloadUnderWay() {
        String uri = FEED + "1.ogg";
        // The download is started directly on the cache, and the cache must accept it.
        assertTrue(host.cache.startDownload(uri, false));
        // The downloader's first report, as FileDownloader sends it when it starts
        Intent downloading = new Intent(X + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra(X + "extra.FROM_URI", uri);
        // A DOWNLOADING broadcast for the uri moves the cache entry to DOWNLOADING, when the row
        // offers group 13.
        LocalBroadcastManager.getInstance(page).sendBroadcast(downloading);
        host.idle();
        assertEquals(CacheItem.Status.DOWNLOADING, host.cache.getStatus(uri));
        // Clearing started services makes the next one read below the cancel request.
        shadowOf(host.app).clearStartedServices();

        MenuItem cancel = action(rowMenu(0), 13);
        assertNotNull(cancel);
        // Called without pick, so no pump follows and the cancel request is read as it was
        // started.
        page.onContextItemSelected(cancel);
        Intent request = shadowOf(host.app).getNextStartedService();
        assertEquals(X + "FileDownloader.action.CANCEL", request.getAction());
        assertEquals(uri, request.getStringExtra(X + "extra.FROM_URI"));
    }

    @Test
    public void rowMenuSharesTheEpisode() {
        pick(0, 4);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // title (author, feed, date) uri
        assertTrue(text, text.startsWith("Listening to Sowing in spring (Mivorio Samples, Garden Talk, "));
        // Just the start and the year, uri end are checked, so the rest of the date is not pinned.
        assertTrue(text, text.endsWith("2020) " + FEED + "1.ogg"));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackAndStops() {
        pick(1, 14);
        // With row 1 playing, the current-track menu item opens its episode page at index 1.
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast_1596872386_8a82cd79b2_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(page).clickMenuItem(R.id.stop);
        // Stopping is checked after the pump has run the request.
        host.pump();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void optionsMenuSetsRepeatSharesAndOpensPreferences() {
        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        shadowOf(page).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_SEND, shadowOf(page).getNextStartedActivity().getAction());

        shadowOf(page).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
