/*
 * Drives AudioService directly, without a page: the service is bound with a START intent for
 * player type 0, and tests send commands through onStartCommand. ShadowMediaPlayer gives every
 * source 60000 ms and a 100 ms preparation delay, and every MediaPlayer it creates is collected,
 * so the size of players counts fresh starts, retries and repeats. The listed service broadcasts
 * are recorded in order; states() reads out the sequence of STATE values and last() finds the
 * newest broadcast of one kind. handOver() gives the service the first audio page's playlist with
 * auto-play off. The reload tests run that page's PlaylistManager by hand on the LOAD intent the
 * service started.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String X = "com.mivorio.dev455392.app1073054.";
    private static final String PAGE = "Audioplayer_1589647709_27e124aefb";
    /**
     * Action prefix of the host page's playlist-manager broadcasts; managerBroadcast adds
     * "broadcast." and the name.
     */
    private static final String MANAGER_PREFIX = X + PAGE + ".PlaylistManager.";
    // Indices in the page's track arrays
    private static final int CHIME = 0, BELLS = 1, REMOTE = 2, STREAM = 3;
    /**
     * Matches the media info's length, so idling for it plays a track to its end.
     */
    private static final int DURATION = 60000;
    private static final String PLAYLIST_FILE = PAGE + "_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Players in creation order; player() returns the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Records these service broadcasts; last() matches them as X + "broadcast." + name.
        AppHost.record(broadcasts, X, "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        // Bound as the pages bind it
        Intent start = new Intent(X + "audio.action.START", null, app, AudioService.class);
        start.putExtra(X + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's serviceRef points to the service, and later calls go straight to that
        // instance.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    /**
     * The first audio page's playlist, built from its track arrays (Chime and Bells bundled, Tune
     * on the stand-in server, the live stream) and handed to the service as that page does.
     */
    private Playlist handOver() {
        Playlist playlist = pagePlaylist();
        service.setPlaylist(playlist);
        service.playerType = 0;
        // With auto-play off, regaining audio focus does not resume playback unless a test turns
        // it back on.
        service.setAutoPlay(false);
        return playlist;
    }

    private Playlist pagePlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id matches the page's asset folder and the PLAYLIST_ID extra in playAfterDownload.
        builder.id = PAGE + "/playlist_0";
        builder.ownerClassName = X + PAGE;
        // The four arrays are files, titles, descriptions and types; a track's index is its
        // position in each.
        return builder.fromResources(app, R.array.Audioplayer_1589647709_27e124aefb_track_files,
                R.array.Audioplayer_1589647709_27e124aefb_track_titles, R.array.Audioplayer_1589647709_27e124aefb_track_descriptions,
                R.array.Audioplayer_1589647709_27e124aefb_track_types).build();
    }

    private String remoteUrl() {
        return app.getResources().getStringArray(R.array.Audioplayer_1589647709_27e124aefb_track_files)[REMOTE];
    }

    private void command(String action) {
        // Flags 0 and start id 1; the zero idle runs whatever the command posted.
        service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
        idle(0);
    }

    private void play(int track) {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(X + "extra.TRACK_INDEX", track);
        intent.putExtra(X + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        // 200 ms passes the 100 ms preparation delay, so a started track reaches Playing.
        idle(200);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent b : broadcasts) {
            // The full action is X + "broadcast.STATE_CHANGED"; the state name is in the STATE
            // extra.
            if (b.getAction().endsWith("STATE_CHANGED")) {
                states.add(b.getStringExtra(X + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        // Returns the newest match, or null if none arrived, which the unreloadable-list test
        // relies on.
        Intent found = null;
        for (Intent b : broadcasts) {
            if (b.getAction().equals(X + "broadcast." + broadcast)) {
                found = b;
            }
        }
        return found;
    }

    private ShadowMediaPlayer player() {
        return shadowOf(players.get(players.size() - 1));
    }

    @Test
    public void playsABundledTrackFromThePlaylistFolder() {
        handOver();
        play(CHIME);

        assertTrue(service.isPlaying() && service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        // Exactly one Preparing and one Playing broadcast, and no other state changes.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(CHIME, last("TRACK_CHANGED").getIntExtra(X + "extra.TRACK_INDEX", -1));
        assertEquals("Chime", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.getCurrentItem().isSameAs((AudioItem) last("STATE_CHANGED").getParcelableExtra(X + "extra.CURRENT_ITEM")));
    }

    @Test
    public void streamsARemoteTrackFromTheServer() {
        handOver();
        play(REMOTE);

        // A remote track is played from its URL, and the service reports that it is streaming.
        assertEquals(DataSource.toDataSource(remoteUrl()), player().getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Tune", service.getNowPlayingText());
    }

    @Test
    public void playsADownloadedTrackFromTheCache() throws IOException {
        String url = remoteUrl();
        AudioCacheMap cache = new AudioCacheMap();
        // Maps the URL to a local file name and marks it to be kept; the empty file created at
        // that path is enough for the service to choose it.
        cache.setLocalFilename(url, cache.createLocalFilename(url));
        cache.setKeepInCache(url, true);
        File file = new File(cache.getLocalPath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // Installs the map under "audio_cache.dat"; the finally block sets it back to null so
        // other tests stream again.
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            handOver();
            play(REMOTE);
            assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player().getDataSource());
            assertTrue(service.isPlayingFromCache());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void theNotificationOpensThePlaylistPageOnTheTrack() {
        handOver();
        play(BELLS);

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The content intent opens the page on the playing track, which appears in both the
        // AutoPlayTrack and the TRACK_INDEX extras.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(X + PAGE, open.getComponent().getClassName());
        assertEquals(BELLS, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(BELLS, open.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void aPauseWhileTheTrackPreparesHoldsOnceItIsPrepared() {
        handOver();
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(X + "extra.TRACK_INDEX", CHIME);
        // No idle follows, so the pause arrives within the 100 ms preparation; once prepared, the
        // service stays paused and the player does not run.
        service.onStartCommand(intent, 0, 1);
        command(service.getPauseAction());
        idle(200);
        assertTrue(service.isPaused());
        assertFalse(player().isReallyPlaying());
        // Playing again resumes, which adds a single Playing to [Preparing, Paused].
        play(CHIME);
        assertTrue(service.isPlaying());
        assertEquals("[Preparing, Paused, Playing]", states().toString());
    }

    @Test
    public void pausesResumesSeeksAndStops() {
        handOver();
        play(CHIME);
        command(service.getPauseAction());
        assertTrue(service.isPaused());
        play(CHIME);
        assertTrue(service.isPlaying());
        // Resuming after a pause reuses the first player.
        assertEquals(1, players.size());

        service.seekTo(5000);
        idle(0);
        Intent position = last("POSITION_CHANGED");
        assertEquals(5000, position.getIntExtra(X + "extra.SEEK_POSITION", -1));
        // FILE carries the track's file name, not its title.
        assertEquals("chime.ogg", position.getStringExtra(X + "extra.FILE"));

        command(service.getStopAction());
        assertTrue(service.isStopped());
        // After stop, the position is -1 and the now-playing text falls back to no_track.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowThePlaylistOrder() {
        handOver();
        play(CHIME);
        command(service.getNextAction());
        idle(200);
        assertEquals(BELLS, service.trackIndex);
        command(service.getNextAction());
        idle(200);
        // Two nexts from CHIME reach REMOTE, which is checked by its data source; previous then
        // goes back to BELLS.
        assertEquals(DataSource.toDataSource(remoteUrl()), player().getDataSource());
        command(service.getPreviousAction());
        idle(200);
        assertEquals(BELLS, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextInShuffleModePlaysEachTrackOnce() {
        // Shuffle is set on the playlist that handOver returns, which is the one the service
        // holds.
        handOver().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(BELLS);
        Set<Integer> played = new HashSet<>();
        played.add(service.trackIndex);
        for (int i = 0; i < 3; i++) {
            command(service.getNextAction());
            idle(200);
            played.add(service.trackIndex);
        }
        // Four plays giving four distinct indices means each of the four tracks played exactly
        // once.
        assertEquals(4, played.size());
    }

    @Test
    public void atTheEndOfTheListRepeatOffStops() {
        handOver();
        play(STREAM);
        // STREAM is the last index, so with repeat off the end of the track stops the service and
        // creates no new player.
        idle(DURATION);
        assertTrue(service.isStopped());
        assertEquals(1, players.size());
    }

    @Test
    public void atTheEndOfATrackRepeatOneStartsItAgain() {
        handOver().repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(STREAM);
        // The extra 200 ms covers preparing the second player that ONE_TRACK creates for the same
        // track.
        idle(DURATION + 200);
        assertTrue(service.isPlaying());
        assertEquals(STREAM, service.trackIndex);
        assertEquals(2, players.size());
    }

    @Test
    public void atTheEndOfTheListRepeatAllStartsOver() {
        handOver();
        // Repeat is set through the service this time; after the last track it wraps around to
        // CHIME.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(STREAM);
        idle(DURATION + 200);
        assertTrue(service.isPlaying());
        assertEquals(CHIME, service.trackIndex);
    }

    @Test
    public void anItemThatFailsToPlayIsTriedAgainThenReported() {
        // Every player set to the remote URL throws, so the service creates one player for the
        // first try and one per retry.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remoteUrl()), new IOException("Connection refused"));
        handOver();
        play(REMOTE);
        // Waits through every retry delay; after MAX_RETRIES the service stops and sends ERROR
        // with failed_to_open_url filled in with the title "Tune".
        idle(AudioService.RETRY_DELAY_MILLIS * AudioService.MAX_RETRIES);

        assertEquals(1 + AudioService.MAX_RETRIES, players.size());
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.failed_to_open_url, "Tune"), last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aTrackThatBreaksOffResumesWhereItStopped() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 100);
        // Playback of the remote URL breaks with an IO error at 3000 ms; after the retry delay a
        // second player continues from at least that position.
        info.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remoteUrl()), info);
        handOver();
        play(REMOTE);
        idle(3000 + AudioService.RETRY_DELAY_MILLIS + 200);

        assertEquals(2, players.size());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 3000);
    }

    /** The PLAY PendingIntent the page gives the cache service for after a download. */
    private Intent playAfterDownload() {
        // A LOAD for the page's manager naming PLAYLIST_FILE, wrapped below in a PendingIntent
        // with request code 7 so the service can reload the list.
        Intent load = Audioplayer_1589647709_27e124aefb_PlaylistManager.createLoadIntent(app, PLAYLIST_FILE);
        Intent intent = new Intent(X + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(X + "extra.TRACK_INDEX", REMOTE);
        intent.putExtra(X + "extra.PLAYER_TYPE", 0);
        intent.putExtra(X + "extra.PLAYLIST_ID", PAGE + "/playlist_0");
        intent.putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589647709_27e124aefb_PlaylistManager.getPrefix());
        intent.putExtra(X + "extra.TITLE", "Tune");
        intent.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        return intent;
    }

    private void managerBroadcast(String broadcast, String extra, String value) {
        Intent intent = new Intent(MANAGER_PREFIX + "broadcast." + broadcast);
        intent.putExtra(X + "PlaylistManager.extra." + extra, value);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Manager broadcasts travel through LocalBroadcastManager with the default category, so
        // the service's receiver can match them.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle(200);
    }

    /** The manager runs the LOAD the service sent. */
    private void runManager() {
        // Takes the LOAD that the service started through the PendingIntent from the queue of
        // started services.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audioplayer_1589647709_27e124aefb_PlaylistManager.class, load)
                .create().get().onHandleIntent(load);
        idle(200);
    }

    @Test
    public void aPlayIntentFromADownloadReloadsItsPlaylist() throws IOException {
        // Writes the page's list to the file the LOAD names, so the manager can load it and the
        // service plays REMOTE.
        new Playlist.PlaylistFile(pagePlaylist()).write(app, PLAYLIST_FILE);
        service.onStartCommand(playAfterDownload(), 0, 1);

        runManager();

        assertEquals(PAGE + "/playlist_0", service.getPlaylist().id);
        assertEquals(REMOTE, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaylistThatCanNotBeReloadedIsReported() {
        service.onStartCommand(playAfterDownload(), 0, 1);
        managerBroadcast("ERROR", "STATUS", PlaylistStatus.ERROR_SAVING.name());
        // An ERROR_SAVING status from the manager does not lead the service to broadcast ERROR.
        assertNull(last("ERROR"));

        // No saved playlist: the manager answers NOT_LOADED
        runManager();
        assertEquals(app.getString(R.string.error_no_playlist), last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aReloadedCopyOfThePlayingListTakesOverItsTrackAndState() {
        handOver();
        play(BELLS);
        Playlist copy = pagePlaylist();
        // The static hook copies the playing track index and playback state into the newly loaded
        // copy.
        AudioService.onPlaylistLoaded(copy);
        assertEquals(BELLS, copy.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, copy.playerState);
    }

    @Test
    public void afterACallPlaybackResumesOnlyWithAutoPlay() {
        handOver();
        service.setAutoPlay(true);
        play(CHIME);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The listener comes from the service's latest audio focus request; calling it simulates a
        // call starting and ending.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.setAutoPlay(false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // With auto-play off, regaining focus leaves the service paused.
        assertTrue(service.isPaused());
    }
}
