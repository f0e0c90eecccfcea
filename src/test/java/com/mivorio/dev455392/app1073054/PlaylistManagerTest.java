/*
 * Drives the podcast page's playlist manager one intent at a time on the test thread and checks,
 * through the broadcasts it sends, the status readStatus reports and the static current playlist,
 * how it expands the feed, saves it as JSON in the app's files directory, loads it back by age,
 * and reacts to a damaged file, a missing file and a cancel. The static current playlist is shared
 * by every test, so it is reset to null before each one; the backing server is started before each
 * test and stopped once after the class.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The podcast page's playlist manager, started as the framework starts an IntentService. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts; run() strips PAGE plus "broadcast." from
     * each received action.
     */
    private static final String PAGE = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.";
    private static final String FILE = "Podcast_1596872386_8a82cd79b2_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startServer() {
        AppHost.ensureServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Before
    public void listen() {
        // Registered for these five broadcast names under PAGE; run() expects them in broadcasts
        // once the main looper idles.
        AppHost.record(broadcasts, PAGE, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(null);
    }

    /** One intent through a new service instance, as startService would deliver it. */
    private List<String> run(Intent intent) {
        Podcast_1596872386_8a82cd79b2_PlaylistManager manager = Robolectric.buildService(Podcast_1596872386_8a82cd79b2_PlaylistManager.class, intent).create().get();
        // Calling onHandleIntent directly runs the work synchronously here instead of on the
        // service's worker thread.
        manager.onHandleIntent(intent);
        manager.onDestroy();
        // Idling the main looper delivers the broadcasts the manager queued before they are read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            // For example PAGE + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED"; clearing the
            // list afterwards keeps one call's names out of the next.
            names.add(b.getAction().substring((PAGE + "broadcast.").length()));
        }
        broadcasts.clear();
        return names;
    }

    private Intent expandIntent() {
        // As the page's expandPlaylist does it: the seed in the static slot, the arrays as ids.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast_1596872386_8a82cd79b2/podcast_playlist_1";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.ownerClassName = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2_Episode";
        // Set before the intent is handled, since the expand test expects the seed's
        // ownerClassName and MANUAL loadMode on the expanded list.
        Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent i = new Intent(PAGE + "action.EXPAND", null, app, Podcast_1596872386_8a82cd79b2_PlaylistManager.class);
        i.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1596872386_8a82cd79b2_track_files);
        i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1596872386_8a82cd79b2_track_titles);
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1596872386_8a82cd79b2_track_descriptions);
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1596872386_8a82cd79b2_track_types);
        i.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag the expand is followed by a save, which shows up as PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return i;
    }

    private Intent loadIntent(long maxAge) {
        Intent i = new Intent(PAGE + "action.LOAD", null, app, Podcast_1596872386_8a82cd79b2_PlaylistManager.class);
        i.putExtra(EXTRA + "FILENAME", FILE);
        // A saved list older than maxAge milliseconds is refused, as the stale test shows with
        // DAY.
        i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return i;
    }

    private PlaylistStatus status() {
        return Podcast_1596872386_8a82cd79b2_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandFetchesTheFeedFromTheServerAndSavesIt() {
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist p = Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist();
        assertEquals("Garden Talk", p.name);
        // What the page set on the list survives the expansion: the notification opens its owner
        assertEquals("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2_Episode", p.ownerClassName);
        assertEquals(Playlist.LoadMode.MANUAL, p.loadMode);
        assertEquals(3, p.size());
        AudioItem second = p.getItem(1);
        assertEquals("Watering & mulching", second.title);
        // Markup in a description is kept as text, not stripped.
        assertEquals("Keeping the soil <b>moist</b> through a dry summer.", second.description);
        assertEquals("http://127.0.0.1:28641/audio/garden-2.ogg", second.uri);
        assertEquals("Mon, 06 Jul 2020 08:00:00 +0000", second.pubDate);
        assertEquals(6, second.duration);
        assertEquals("Guest: A. Gardener", second.artist);
        assertEquals("Garden Talk", second.album);
        assertTrue(second.isRemote());
        assertEquals(5, p.getItem(0).duration);
        assertEquals("Mivorio Samples", p.getItem(0).artist);
        assertEquals("Bonus: the theme tune", p.getItem(2).title);
        // The save writes FILE under getFilesDir, the same place the other tests read and rewrite.
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void savedPlaylistLoadsFreshOnTheNextStart() {
        run(expandIntent());
        Playlist saved = Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist();
        // Emptying the static slot makes the following LOAD fill it from the file rather than find
        // the expanded list still there.
        Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED"), run(loadIntent(DAY)));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertTrue(loaded.hasSameItems(saved));
        assertEquals("Podcast_1596872386_8a82cd79b2/podcast_playlist_1", loaded.folder);
        // Only containment is checked: the loaded ownerTag is some part of the owner class name.
        assertTrue("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2_Episode".contains(loaded.ownerTag));
    }

    @Test
    public void aPlaylistSavedMoreThanADayAgoIsStale() throws Exception {
        run(expandIntent());
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the save by a day and an hour, 86400000 + 3600000 ms, so a DAY limit rejects
        // it by one hour.
        json.put("timestamp", System.currentTimeMillis() - DAY - 3600000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(loadIntent(DAY)));
        assertEquals(PlaylistStatus.STALE, status());
        // A stale file leaves the static slot empty rather than holding the old list.
        assertNull(Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist());
        // Any age will do when the page asks with max age 0.
        assertEquals(List.of("PLAYLIST_LOADED"), run(Podcast_1596872386_8a82cd79b2_PlaylistManager.createLoadIntent(app, FILE)));
    }

    @Test
    public void aDamagedPlaylistIsAnErrorNotALoadStillUnderWay() throws Exception {
        // A file cut off after its first key cannot be parsed.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(loadIntent(DAY)));
        // ERROR_LOADING sets a damaged file apart from a missing one, which the next test reports
        // as NOT_FOUND.
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void anAbsentPlaylistIsNotFound() {
        // Relies on no saved file being present when the test starts.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(loadIntent(DAY)));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void aCancelledExpandReportsCancelledAndKeepsTheSeed() {
        Intent expand = expandIntent();
        Playlist seed = Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist();
        // run() is not used, because the cancel has to reach this same instance before its EXPAND
        // is handled.
        Podcast_1596872386_8a82cd79b2_PlaylistManager manager = Robolectric.buildService(Podcast_1596872386_8a82cd79b2_PlaylistManager.class, expand).create().get();
        // The CANCEL goes through onStartCommand first; swapping these two calls would let the
        // expand run with no cancel pending.
        manager.onStartCommand(new Intent(PAGE + "action.CANCEL", null, app, Podcast_1596872386_8a82cd79b2_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        assertEquals(PAGE + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expand leaves the seed object itself in the static slot and writes no file.
        assertSame(seed, Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }
}
