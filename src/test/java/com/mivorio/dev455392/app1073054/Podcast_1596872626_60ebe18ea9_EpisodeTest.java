/*
 * Robolectric tests of the episode page, each driven the way a user reaches it. Every test gets
 * its own AppHost, opens the podcast list on the sample feed, clicks a row, and builds the episode
 * page from the intent that click recorded. It then presses buttons, picks menu items or sends
 * broadcasts, calling host.pump() after each action and before any assertion. The checks read the
 * page's views and the AudioService and cache the host owns. The server behind the episode URLs is
 * shared by the whole class and stopped once, after the last test.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.standin.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1596872626_60ebe18ea9_EpisodeTest {
    /**
     * The audio URL of row 1 on the loopback StandInServer port. The player's current item and the
     * cache's per-file entries are both keyed by this exact string, so the tests compare against
     * it rather than against a title.
     */
    private static final String SECOND_EPISODE = "http://127.0.0.1:" + StandInServer.PORT + "/audio/sky-2.ogg";
    private AppHost host;

    @AfterClass
    public static void stopServer() {
        // The server is static and shared by all tests, so it is stopped once here; tearDown only
        // closes each test's host.
        AppHost.stopServer();
    }

    @Before
    public void setUp() {
        // A fresh host for every test, so the player, cache and preferences a test changes are
        // dropped when tearDown closes it.
        host = AppHost.threaded();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The list page on the sample feed, and the episode page its row opens. */
    private Podcast_1596872626_60ebe18ea9_Episode open(int row) {
        Podcast_1596872626_60ebe18ea9 list = host.open(Robolectric.buildActivity(Podcast_1596872626_60ebe18ea9.class)).setup().get();
        host.pump();
        RecyclerView rows = list.recyclerView;
        // RecyclerView creates view holders only during layout, so without this measure and layout
        // findViewHolderForAdapterPosition returns null. The exact 480 by 2000 size is tall enough
        // for rows 0 to 2 to be bound.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Robolectric does not start the activity on click; the shadow only records the intent.
        // Building the episode page from that intent gives it the same extras the row sends.
        Intent launch = shadowOf(list).getNextStartedActivity();
        Podcast_1596872626_60ebe18ea9_Episode page = host.open(Robolectric.buildActivity(Podcast_1596872626_60ebe18ea9_Episode.class, launch)).setup().get();
        host.pump();
        return page;
    }

    private static String text(Podcast_1596872626_60ebe18ea9_Episode page, int id) {
        TextView view = (TextView) page.findViewById(id);
        // A view that is not VISIBLE reads as "", so a hidden label and an empty label compare the
        // same in the assertions.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private AudioService audio() {
        return host.audio;
    }

    private void menu(Podcast_1596872626_60ebe18ea9_Episode page, int id) {
        shadowOf(page).clickMenuItem(id);
        host.pump();
    }

    /** The second episode playing for two seconds, started with the page's play button. */
    private Podcast_1596872626_60ebe18ea9_Episode playing() {
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        page.findViewById(R.id.play).performClick();
        host.pump();
        // Advances the main looper's clock by two seconds so playback has a position above zero;
        // rewindFromTheOptionsMenu asserts exactly that before rewinding.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return page;
    }

    @Test
    public void showsTheEpisode() {
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        assertEquals("Meteor showers", text(page, R.id.title_text));
        assertEquals("2 of 3", text(page, R.id.track_text));
        assertFalse(text(page, R.id.date_text).isEmpty());
        assertEquals("The Perseids and how to watch them.", text(page, R.id.description_text));
        assertEquals("0:07", text(page, R.id.time_total));
    }

    @Test
    public void playStreamsTheEpisode() {
        Podcast_1596872626_60ebe18ea9_Episode page = playing();
        assertTrue(audio().isPlaying());
        // Playing row 1 must stream its own URL, not the first episode of the feed.
        assertEquals(SECOND_EPISODE, audio().getCurrentItem().uri);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pausePausesIt() {
        Podcast_1596872626_60ebe18ea9_Episode page = playing();
        page.findViewById(R.id.pause).performClick();
        host.pump();
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadFirstPlaysOnceTheFileIsCached() {
        // The player type is written with commit() before the page opens, so the play click takes
        // the download-first path. The test then requires both a cached file and playback of that
        // same URL.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("player_type", PlayerType.DOWNLOAD_FIRST.name()).commit();
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        page.findViewById(R.id.play).performClick();
        host.pump();
        assertTrue(host.cache.hasLocalFile(SECOND_EPISODE));
        assertTrue(audio().isPlaying());
        assertEquals(SECOND_EPISODE, audio().getCurrentItem().uri);
    }

    @Test
    public void downloadFirstLeavesThePlayingTrackItsNextOne() {
        Podcast_1596872626_60ebe18ea9_Episode first = open(0);
        first.findViewById(R.id.play).performClick();
        host.pump();
        // The preference changes only after the first episode is already playing, so only the play
        // press on row 2 uses download-first.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("player_type", PlayerType.DOWNLOAD_FIRST.name()).commit();
        // No pump here; the 61 seconds idled on the main looper run both the end of the first
        // episode and the download.
        open(2).findViewById(R.id.play).performClick();
        // The first episode ends before the third's download is delivered
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // The player has moved to the track after the first, and the finished download of the
        // third episode has not replaced it.
        assertEquals(SECOND_EPISODE, audio().getCurrentItem().uri);
    }

    @Test
    public void seekingMovesThePlayerAndKeepsThePosition() {
        Podcast_1596872626_60ebe18ea9_Episode page = playing();
        SeekBar bar = (SeekBar) page.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. The value 5000 is
        // in milliseconds.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        host.pump();
        // The player may land up to 100 ms away, but the cache must store exactly 5000 for this
        // URL. The label shows 5000 ms as 0:05.
        assertEquals(5000, audio().getPosition(), 100);
        assertEquals(5000, host.cache.getProgress(SECOND_EPISODE));
        assertEquals("0:05", text(page, R.id.time_current));
    }

    @Test
    public void downloadFromTheOptionsMenuCachesTheFile() {
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        menu(page, R.id.download);
        assertTrue(host.cache.hasLocalFile(SECOND_EPISODE));
        assertEquals(CacheItem.Status.DOWNLOADED.getDisplayText(page), text(page, R.id.status_text));
        assertEquals(View.GONE, page.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void downloaderProgressShowsOnThePage() {
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        // Every action and extra name carries the AppHost.X prefix, the same prefix the cancel
        // test expects on intents sent to the downloader.
        Intent progress = new Intent(AppHost.X + "FileDownloader.broadcast.PROGRESS")
                .putExtra(AppHost.X + "extra.FROM_URI", SECOND_EPISODE)
                .putExtra(AppHost.X + "extra.PROGRESS_BYTES", 4096L)
                .putExtra(AppHost.X + "extra.TOTAL_BYTES", 10240L)
                .addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(page).sendBroadcast(progress);
        host.pump();
        ProgressBar bar = (ProgressBar) page.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 4096 of 10240 bytes shows as progress 4 with max 10, which matches the byte counts
        // divided by 1024.
        assertEquals(4, bar.getProgress());
        assertEquals(10, bar.getMax());
        assertEquals(TimeFormat.formatByteProgress(page, 4096, 10240, page.getString(R.string.downloading_x_of_y_bytesize)), text(page, R.id.status_text));
    }

    @Test
    public void cancelDownloadAsksTheDownloaderToStop() {
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        // The download is picked without pump, so cancel_download is chosen before the host runs
        // that download.
        shadowOf(page).clickMenuItem(R.id.download);
        menu(page, R.id.cancel_download);
        // deliveredAction finds the intent with this action that the host delivered, so the
        // assertion reads the URI the page passed to the downloader.
        Intent cancel = host.deliveredAction(AppHost.X + "FileDownloader.action.CANCEL");
        assertEquals(SECOND_EPISODE, cancel.getStringExtra(AppHost.X + "extra.FROM_URI"));
    }

    @Test
    public void deleteRemovesTheDownload() {
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        menu(page, R.id.download);
        // The delete item is asserted visible only after a download has been cached.
        assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.delete).isVisible());
        menu(page, R.id.delete);
        assertFalse(host.cache.hasLocalFile(SECOND_EPISODE));
    }

    @Test
    public void stopFromTheOptionsMenu() {
        Podcast_1596872626_60ebe18ea9_Episode page = playing();
        menu(page, R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void rewindFromTheOptionsMenu() {
        Podcast_1596872626_60ebe18ea9_Episode page = playing();
        assertTrue(audio().getPosition() > 0);
        menu(page, R.id.rewind);
        assertEquals(0, audio().getPosition(), 100);
        assertEquals("0:00", text(page, R.id.time_current));
    }

    @Test
    public void shareNamesTheEpisode() {
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        menu(page, R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Meteor showers") && text.contains(SECOND_EPISODE));
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingEpisode() {
        Podcast_1596872626_60ebe18ea9_Episode page = playing();
        // A new intent with TRACK_INDEX 0 moves the page to the first episode while the second
        // keeps playing.
        page.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals("The summer triangle", text(page, R.id.title_text));
        // goto_current_track brings back the playing episode, not the last one shown.
        menu(page, R.id.goto_current_track);
        assertEquals("Meteor showers", text(page, R.id.title_text));
    }

    @Test
    public void preferencesOpensTheSettings() {
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        menu(page, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlsMenuDownloadsAndPlays() {
        Podcast_1596872626_60ebe18ea9_Episode page = open(1);
        // The context menu of the buttons view is built and its item is found by its visible
        // label. onContextItemSelected is then called directly, as a long-press and choice would.
        MenuItem item = AppHost.item(AppHost.contextMenu(page.findViewById(R.id.buttons)),
                page.getString(R.string.audio_context_menu_download_and_play));
        page.onContextItemSelected(item);
        host.pump();
        assertTrue(host.cache.hasLocalFile(SECOND_EPISODE));
        assertTrue(audio().isPlaying());
        assertEquals(SECOND_EPISODE, audio().getCurrentItem().uri);
    }
}
