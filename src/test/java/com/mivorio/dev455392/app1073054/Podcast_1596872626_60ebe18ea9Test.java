/*
 * Robolectric tests for the podcast list page and its feed of three episodes, run on a threaded
 * AppHost that supplies the audio service, the download cache and the delivered-intent log. Rows
 * are laid out by hand so their views and context menus can be reached, and each row-menu pick or
 * options-menu click is pumped before the player, cache or started intents are checked. The
 * track-info tests build a saved-state bundle that reopens a managed dialog together with the item
 * being looked up, and metadata for the episode is set on Robolectric's retriever shadow. They
 * then read the info dialog that the page fills in.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivorio.standin.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1596872626_60ebe18ea9Test {
    /**
     * Replaced before every test by setUp; closed in tearDown.
     */
    private AppHost host;

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Before
    public void setUp() {
        host = AppHost.threaded();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Podcast_1596872626_60ebe18ea9 start() {
        // Opened through the host so the host is attached to this page, and pumped so the feed's
        // episodes are in the adapter before any row is read.
        Podcast_1596872626_60ebe18ea9 page = host.open(Robolectric.buildActivity(Podcast_1596872626_60ebe18ea9.class)).setup().get();
        host.pump();
        return page;
    }

    private static View row(Podcast_1596872626_60ebe18ea9 page, int position) {
        RecyclerView list = page.recyclerView;
        // Exact specs give the list a fixed 480 by 2000 area, enough for all three rows to be
        // bound; without the layout pass findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(Podcast_1596872626_60ebe18ea9 page) {
        List<String> titles = new ArrayList<>();
        // Lays the list out again for each row, which is harmless because the size never changes.
        for (int i = 0; i < page.recyclerView.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(page, i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    @Test
    public void listsTheEpisodesOfTheFeed() {
        Podcast_1596872626_60ebe18ea9 page = start();
        assertEquals(Arrays.asList("The summer triangle", "Meteor showers", "Bonus: ambience"), titles(page));
    }

    /** Picks the item with this title from the row's context menu, as a long press and a tap would. */
    private void pickFromRowMenu(Podcast_1596872626_60ebe18ea9 page, int position, int titleRes) {
        // The item is found by its visible title, so a test names a string resource rather than a
        // menu id.
        MenuItem item = AppHost.item(AppHost.contextMenu(row(page, position)), page.getString(titleRes));
        assertNotNull(page.getString(titleRes), item);
        page.onContextItemSelected(item);
        host.pump();
    }

    private AudioService audio() {
        return host.audio;
    }

    /** Streams the first episode from its row menu, and lets it play for two seconds. */
    private Podcast_1596872626_60ebe18ea9 playing() {
        Podcast_1596872626_60ebe18ea9 page = start();
        pickFromRowMenu(page, 0, R.string.audio_context_menu_stream);
        // Two seconds of main-looper time move the playback position past zero, which
        // rewindFromTheRowMenu depends on.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return page;
    }

    private String sharedText(Podcast_1596872626_60ebe18ea9 page) {
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Podcast_1596872626_60ebe18ea9 page = start();
        // Empties the delivered-intent log, so the EXPAND action found below can only have come
        // from this refresh.
        host.delivered.clear();
        shadowOf(page).clickMenuItem(R.id.refresh);
        host.pump();
        // The action name is built from the package name and the page's class, in the form the
        // playlist manager is sent.
        assertNotNull(host.deliveredAction(page.getPackageName() + ".Podcast_1596872626_60ebe18ea9.PlaylistManager.action.EXPAND"));
        assertEquals(3, page.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsPage() {
        Podcast_1596872626_60ebe18ea9 page = start();
        row(page, 1).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast_1596872626_60ebe18ea9_Episode.class.getName(), opened.getComponent().getClassName());
        // The extra carries the row's position; the -1 default makes a missing extra fail the
        // assertion.
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void streamFromTheRowMenuPlaysTheEpisode() {
        playing();
        assertTrue(audio().isPlaying());
        assertEquals(AppHost.FEED_EPISODE, audio().getCurrentItem().uri);
    }

    @Test
    public void pauseFromTheRowMenu() {
        Podcast_1596872626_60ebe18ea9 page = playing();
        pickFromRowMenu(page, 0, R.string.audio_context_menu_pause);
        assertTrue(audio().isPaused());
    }

    @Test
    public void stopFromTheRowMenu() {
        Podcast_1596872626_60ebe18ea9 page = playing();
        pickFromRowMenu(page, 0, R.string.audio_context_menu_stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void rewindFromTheRowMenu() {
        Podcast_1596872626_60ebe18ea9 page = playing();
        assertTrue(audio().getPosition() > 0);
        pickFromRowMenu(page, 0, R.string.audio_context_menu_rewind);
        assertEquals(0, audio().getPosition(), 100);
    }

    @Test
    public void downloadFromTheRowMenuKeepsTheFileInTheCache() {
        Podcast_1596872626_60ebe18ea9 page = start();
        pickFromRowMenu(page, 0, R.string.audio_context_menu_download);
        assertTrue(host.cache.hasLocalFile(AppHost.FEED_EPISODE));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getStatus(AppHost.FEED_EPISODE));
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() {
        Podcast_1596872626_60ebe18ea9 page = start();
        pickFromRowMenu(page, 0, R.string.audio_context_menu_download_and_play);
        assertTrue(host.cache.hasLocalFile(AppHost.FEED_EPISODE));
        assertTrue(audio().isPlaying());
        assertEquals(AppHost.FEED_EPISODE, audio().getCurrentItem().uri);
    }

    @Test
    public void deleteFromTheRowMenuRemovesTheDownload() {
        Podcast_1596872626_60ebe18ea9 page = start();
        pickFromRowMenu(page, 0, R.string.audio_context_menu_download);
        pickFromRowMenu(page, 0, R.string.audio_context_menu_delete);
        assertFalse(host.cache.hasLocalFile(AppHost.FEED_EPISODE));
    }

    @Test
    public void shareFromTheRowMenu() {
        Podcast_1596872626_60ebe18ea9 page = start();
        pickFromRowMenu(page, 1, R.string.audio_context_menu_share);
        String text = sharedText(page);
        assertTrue(text, text.contains("Meteor showers") && text.contains("/audio/sky-2.ogg"));
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisode() {
        Podcast_1596872626_60ebe18ea9 page = playing();
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Podcast_1596872626_60ebe18ea9_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void preferencesOpensTheSettings() {
        Podcast_1596872626_60ebe18ea9 page = start();
        shadowOf(page).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareFromTheOptionsMenuNamesThePlayingEpisode() {
        Podcast_1596872626_60ebe18ea9 page = playing();
        shadowOf(page).clickMenuItem(R.id.share);
        String text = sharedText(page);
        assertTrue(text, text.contains("The summer triangle") && text.contains(AppHost.FEED_EPISODE));
    }

    @Test
    public void repeatFromTheOptionsMenu() {
        Podcast_1596872626_60ebe18ea9 page = playing();
        shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
    }

    @Test
    public void theRepeatIndicatorCyclesThroughTheModes() {
        Podcast_1596872626_60ebe18ea9 page = start();
        // A detached view with the indicator's id is enough, because the page decides what a click
        // does from the clicked view's id.
        View indicator = new View(page);
        indicator.setId(R.id.indicator_repeat);
        List<String> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            page.onClick(indicator);
            // Each click moves to the next mode and stores its name under REPEAT_MODE in the
            // preferences file named from X; from a fresh start the order is ONE_TRACK,
            // ALL_TRACKS, then OFF.
            modes.add(page.getSharedPreferences(AppHost.X + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        assertEquals(Arrays.asList("ONE_TRACK", "ALL_TRACKS", "OFF"), modes);
    }

    @Test
    public void aRefreshEndingAfterThePageStopsReachesThePlayingService() {
        // Built without host.open and kept as a controller, so the page can be paused and stopped
        // while its refresh is still in progress.
        ActivityController<Podcast_1596872626_60ebe18ea9> controller = Robolectric.buildActivity(Podcast_1596872626_60ebe18ea9.class).setup();
        host.pump();
        pickFromRowMenu(controller.get(), 0, R.string.audio_context_menu_stream);
        Playlist before = audio().getPlaylist();
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        controller.pause().stop();
        // The refresh completes only after the page has stopped, so no page is there to hand the
        // result to the service.
        host.pump();
        // No page hands the new list over: the service takes it from the manager
        assertNotSame(before, audio().getPlaylist());
        assertEquals(3, audio().getPlaylist().size());
        assertEquals(0, audio().trackIndex);
        assertTrue(audio().isPlaying());
        // Destroyed explicitly because this test drives the whole lifecycle itself.
        controller.destroy();
    }

    @Test
    public void stopFromTheOptionsMenu() {
        Podcast_1596872626_60ebe18ea9 page = playing();
        shadowOf(page).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(audio().isStopped());
    }

    // Track info: the page shows it for a request it restores with its saved state (dialog 3 open
    // for the item under "GettingTrackInfo"); its track-info callbacks fill and open dialog 2.

    private Podcast_1596872626_60ebe18ea9 restoredWhileGettingInfoOf(AudioItem item) {
        return restoredWhileGettingInfoOf(item, new Bundle());
    }

    private Podcast_1596872626_60ebe18ea9 restoredWhileGettingInfoOf(AudioItem item, Bundle state) {
        // The keys follow the layout Activity uses to save managed dialogs: listing id 3 makes the
        // restore reopen dialog 3, and the item under GettingTrackInfo tells the page which track
        // the info is for.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // A null item leaves the key out, which is the case
        // trackInfoWithoutAnItemReportsItCannotBeHad covers.
        if (item != null)
            state.putParcelable("GettingTrackInfo", item);
        // The bundle is passed as the saved instance state, so the page goes through its restore
        // path with the dialog already in place.
        Podcast_1596872626_60ebe18ea9 page = host.open(Robolectric.buildActivity(Podcast_1596872626_60ebe18ea9.class)).setup(state).get();
        host.pump();
        return page;
    }

    private static String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = (TextView) dialog.findViewById(id);
        // A hidden field counts as empty text, so a test can assert that a field is absent by
        // comparing with an empty string.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void trackInfoOfAnEpisodeShowsItsTags() {
        String uri = AppHost.FEED_EPISODE;
        // Registered under the same URI and empty headers the page uses as its data source; if
        // they differ, the retriever returns no artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Astro");
        restoredWhileGettingInfoOf(new AudioItem(AudioItem.TrackType.REMOTE, uri, "The summer triangle", "Finding Vega."));
        assertEquals("The summer triangle", infoText(R.id.title_text));
        assertEquals("Ann Astro", infoText(R.id.artist_text));
        assertEquals("Finding Vega.", infoText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAnUnreadableEpisodeShowsTitleAndDescription() {
        String uri = AppHost.FEED_EPISODE;
        // Makes the retriever throw for this source; the dialog still shows the item's own title
        // and description, and the artist field stays hidden.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        restoredWhileGettingInfoOf(new AudioItem(AudioItem.TrackType.REMOTE, uri, "The summer triangle", "Finding Vega."));
        assertEquals("The summer triangle", infoText(R.id.title_text));
        assertEquals("", infoText(R.id.artist_text));
        assertEquals("Finding Vega.", infoText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsListeners() {
        String stream = "http://127.0.0.1:" + StandInServer.PORT + "/stream";
        restoredWhileGettingInfoOf(new AudioItem(AudioItem.TrackType.LIVE_STREAM, stream, "Radio", "Live."));
        assertTrue(infoText(R.id.title_text), infoText(R.id.title_text).startsWith("Radio"));
        // The live-stream figures come from StandInServer; the shoutcast field must report the
        // online status string.
        assertTrue(infoText(R.id.shoutcast_text), infoText(R.id.shoutcast_text).contains(host.app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfAStreamThatGaveNoFiguresIsNotFetchedAgain() {
        String stream = "http://127.0.0.1:" + StandInServer.PORT + "/stream";
        Bundle state = new Bundle();
        // A saved LastBad7Html equal to this stream makes the page skip fetching its figures, so
        // the shoutcast field stays hidden and the title shows without additions.
        state.putString("LastBad7Html", stream);
        restoredWhileGettingInfoOf(new AudioItem(AudioItem.TrackType.LIVE_STREAM, stream, "Radio", "Live."), state);
        assertEquals("Radio", infoText(R.id.title_text));
        assertEquals("", infoText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWithoutAnItemReportsItCannotBeHad() {
        Podcast_1596872626_60ebe18ea9 page = restoredWhileGettingInfoOf(null);
        // With no item restored the page cannot look anything up, so it shows the
        // unable_to_get_track_info toast instead of the dialog.
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
