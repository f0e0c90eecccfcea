/*
 * Builds playlists from resource arrays and from feeds on the shared test server, and checks the
 * rules playlists keep: which track types expand, what kind each item is, how next and previous
 * move under the repeat and shuffle modes, how playlists and items compare, and that a failing
 * feed or a cancelled builder yields no playlist. The server is started before each test and
 * stopped once after the class.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.res.AssetFileDescriptor;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules the playlist managers and pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        AppHost.ensureServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    /** The first audio page's four tracks: two assets, a remote file, a live stream. */
    private Playlist audioPage() {
        // Built with the app context, then filled from four parallel arrays of files, titles,
        // descriptions and types.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audioplayer_1589647709_27e124aefb/playlist_0";
        return builder.fromResources(app, R.array.Audioplayer_1589647709_27e124aefb_track_files, R.array.Audioplayer_1589647709_27e124aefb_track_titles,
                R.array.Audioplayer_1589647709_27e124aefb_track_descriptions, R.array.Audioplayer_1589647709_27e124aefb_track_types).build();
    }

    private static Playlist.PlaylistBuilder feed(String path) {
        // One track of type "feed" pointing at path on the test server; build() has to fetch and
        // parse it, so the result depends on what the server returns for path.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast_1596872386_8a82cd79b2/podcast_playlist_1", null);
        return builder.addTracks(new String[] {"http://127.0.0.1:28641" + path}, new String[] {"Feed"}, new String[] {""}, new String[] {"feed"});
    }

    @Test
    public void trackTypesDecideExpandingAndWhatAnItemIs() throws Exception {
        // Expandability depends on the types and files arrays: the podcast page's pair expands,
        // the other audio page's pair does not.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast_1596872386_8a82cd79b2_track_types, R.array.Podcast_1596872386_8a82cd79b2_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1589649709_be856c1af9_track_types, R.array.Audioplayer_1589649709_be856c1af9_track_files));
        Playlist p = audioPage();
        assertEquals(4, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertFalse(p.getItem(0).isShareableUrl());
        assertTrue(p.getItem(2).isRemote());
        assertTrue(p.getItem(2).isShareableUrl());
        assertTrue(p.getItem(3).type.isLiveStream());
        assertFalse(p.getItem(3).isRemote());
        // Assets are opened by file descriptor, so they must be stored uncompressed.
        for (int i = 0; i < 2; i++) {
            try (AssetFileDescriptor fd = app.getAssets().openFd(p.folder + "/" + p.getItem(i).uri)) {
                assertTrue(fd.getLength() > 0);
            }
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = audioPage();
        // A new playlist has no current item; the first next moves to index 0, and previous there
        // stays at 0.
        assertNull(p.getCurrentItem());
        assertSame(p.getItem(0), p.next(Playlist.AdvanceReason.MANUAL));
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.setCurrentIndex(3));
        // Without repeat, next past the last track returns null and keeps index 3; with ALL_TRACKS
        // it wraps to 0 and previous wraps back to 3.
        assertNull(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        // An out-of-range index is refused and leaves the current one unchanged.
        assertFalse(p.setCurrentIndex(4));
        assertEquals(3, p.getCurrentIndex());
        assertNull(p.getItem(-1));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist p = audioPage();
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffling from index 2 puts 2 first in the shuffled order: the current track plus three
        // nexts cover all four, and the fifth step wraps back to 2.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            played.add(p.getCurrentIndex());
        }
        assertEquals(4, played.size());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void matchingIsByPageWhateverTheTracks() {
        Playlist p = audioPage();
        // A track-less playlist with the same id matches, so matching goes by id while
        // hasSameItems compares the tracks.
        Playlist seed = new Playlist.PlaylistBuilder(p.id, null).build();
        assertTrue(p.matches(seed));
        assertFalse(p.hasSameItems(seed));
        assertTrue(p.hasSameItems(audioPage()));
        // Two separate builds with the same items are still not identical.
        assertFalse(p.isIdentical(audioPage()));
        assertFalse(p.matches(new Playlist.PlaylistBuilder("Audioplayer_1589648613_fa1e4bcde7/playlist_2", null).build()));
        assertFalse(p.matches(null));
        assertTrue(AudioItem.areEqual(null, null));
        assertFalse(AudioItem.areEqual(p.getItem(0), null));
        // An item not in the list gives -1; indexOf also accepts a uri string.
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(2, p.indexOf("http://127.0.0.1:28641/audio/tune.ogg"));
    }

    @Test
    public void aFeedThatFailsToParseOrLoadBuildsNoPlaylist() {
        Playlist.PlaylistBuilder broken = feed("/feeds/broken.xml");
        // A parse failure yields null without marking the builder cancelled, so failure and
        // cancellation stay distinguishable.
        assertNull(broken.build());
        assertFalse(broken.isCancelled());
        // An audio file where a feed is expected and a missing path both fail as well; of these
        // four, just the valid feed builds.
        assertNull(feed("/audio/tune.ogg").build());
        assertNull(feed("/feeds/missing.xml").build());
        assertNotNull(feed("/feeds/night-sky.xml").build());
    }

    @Test
    public void aCancelledBuilderFetchesNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast_1596872626_60ebe18ea9/podcast_playlist_5", null);
        // Cancelling before addTracks means no fetch starts: the builder reports cancelled, never
        // started, and builds null.
        builder.cancel();
        builder.addTracks(new String[] {"http://127.0.0.1:28641/feeds/night-sky.xml"}, new String[] {"Night Sky"}, new String[] {""}, new String[] {"feed"});
        assertTrue(builder.isCancelled());
        assertFalse(builder.isStarted());
        assertNull(builder.build());
    }
}
