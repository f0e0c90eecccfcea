/*
 * Drives one MediaPlayer through a shared Playlist and reports to pages by local broadcasts.
 * Intents reach onStartCommand, which routes them to play, pause, stop, previous or next. Every
 * path that changes track goes through startItem, which releases the old player, picks a data
 * source and prepares asynchronously; the MediaPlayer callbacks then start playback, advance, or
 * retry. Every state change passes through setState, which mirrors the state into the playlist and
 * the download cache, runs the position broadcasts and refreshes the foreground notification. A
 * PLAY for a playlist the service does not hold first waits for a playlist manager to reload it.
 */
package com.mivorio.dev455392.app1073054;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the shared {@link Playlist} with a MediaPlayer: bundled assets, downloaded files, remote
 * files and live streams. Pages bind to it (START) and send it PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT; it keeps playing after they unbind, and tells them what it does by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Pages receive this by name in BROADCAST_STATE_CHANGED; Preparing also covers the wait before
     * a retry, and Paused can be set before the player has finished preparing.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev455392.app1073054.";
    /**
     * Actions handled by onStartCommand; pages can also fetch them through getPlayAction and the
     * other action getters.
     */
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * Extras read from incoming PLAY intents (TRACK_INDEX, PLAYER_TYPE, SEEK_TO, PLAYLIST_ID,
     * manager prefix, TITLE, load intent) and written into the outgoing broadcasts (STATE,
     * CURRENT_ITEM, SEEK_POSITION, FILE, texts).
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Every one of these is sent by send(), which adds CATEGORY_DEFAULT, so a receiver's
     * IntentFilter must list that category to match.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // The playlist managers' broadcasts, after their prefix, and the extra naming the playlist
    private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * One action covers several manager errors; isLoadError picks out the load failures by the
     * STATUS extra.
     */
    private static final String PLAYLIST_ERROR = "broadcast.ERROR";
    /**
     * Unlike the actions above, these extra names are full names built on PREFIX, not appended to
     * a manager's prefix.
     */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String MANAGER_EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

    /** Failed starts of one item tried again before the service gives up and reports an error. */
    static final int MAX_RETRIES = 2;
    /**
     * With MAX_RETRIES 2 a failing item is tried three times, with two one-second waits, before
     * the error is broadcast.
     */
    static final long RETRY_DELAY_MILLIS = 1000;
    /**
     * Interval of BROADCAST_POSITION_CHANGED while Playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;
    /**
     * Reusing one id makes each updateNotification replace the foreground notification rather than
     * add one.
     */
    private static final int NOTIFICATION_ID = 4201;
    private static final String CHANNEL_ID = "audio_playback";
    /** The shared download cache every page makes active in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the managers' hooks; set and cleared on the main thread. */
    private static volatile AudioService instance;

    /** The player type of the page that last handed over a playlist (0 audio pages, 2 podcast pages). */
    public int playerType;
    /** Index of the current track in the playlist, -1 for none. */
    public int trackIndex = -1;

    /**
     * Main-looper handler: retries, position updates and expanded-playlist hand-overs run on the
     * main thread, like the service and MediaPlayer callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; gates seeking, position, duration and
     * resume.
     */
    private boolean prepared;
    /**
     * Set per item by setDataSource; the public getters report them only while not Stopped.
     */
    private boolean streaming;
    private boolean fromCache;
    /**
     * Set by pages; it only decides whether regaining audio focus resumes a track paused by a
     * transient loss.
     */
    private boolean autoPlay;
    private boolean pausedForFocus;
    /**
     * Failed attempts for the current item; reset by play, next, previous, completion and after
     * giving up.
     */
    private int retries;
    /**
     * Seek waiting for onPrepared, in milliseconds; -1 means none.
     */
    private int pendingSeek = -1;
    /**
     * Where a retry restarts the item; updated by pause, seekTo and onPlayError.
     */
    private int lastPosition;
    private String nowPlayingText;

    // A PLAY waiting for its playlist to be reloaded by a playlist manager
    private volatile String reloadPlaylistId;
    /**
     * Written by onPlaylistLoaded on a manager's worker thread before the LOADED broadcast, read
     * by the reload receiver on the main thread; volatile carries the copy across.
     */
    private volatile Playlist reloadedPlaylist;
    /**
     * The PLAY's track, seek and title, kept until the reloaded list arrives.
     */
    private int reloadTrackIndex = -1;
    private int reloadSeekTo = -1;
    private String reloadTitle;
    /**
     * Non-null while a reload wait is active; onPlaylistLoaded keeps a loaded copy only then.
     */
    private volatile BroadcastReceiver reloadReceiver;

    /**
     * Reposts itself only while Playing; setState removes it before posting again, so at most one
     * chain runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Restarts the item from lastPosition, so a track broken off mid-way resumes near where it
     * failed; it does nothing once the state has left Preparing or the index is no longer valid.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Preparing && playlist != null && playlist.isValidIndex(trackIndex)) {
                startItem(trackIndex, lastPosition);
            }
        }
    };

    /**
     * instance is set last, so the static hooks only see a service whose broadcast manager is
     * ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so the static hooks stop reaching a dying service; all pending handler
        // work (retry, position updates, posted hand-overs) is dropped next.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        unregisterReloadReceiver();
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The player type stays the one of the list playing: a page that binds sets it only when it hands over its list
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated; START_NOT_STICKY keeps the system from restarting the
        // service with no command after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // Sent with a bind only: nothing to start
        } else if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent) {
        // playerType is replaced only when the intent carries the extra.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Sent after a download: the pages that asked for it may be gone, and the service may
        // hold no playlist or another one. The manager then loads the playlist file again.
        if (loadIntent != null && managerPrefix != null
                && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
            reloadAndPlay(loadIntent, managerPrefix, playlistId, index, seekTo, intent.getStringExtra(EXTRA_TITLE));
            return;
        }
        play(index, seekTo);
    }

    private void reloadAndPlay(PendingIntent loadIntent, String managerPrefix, String playlistId,
                               int index, int seekTo, String title) {
        // Cancels any earlier wait, so only the latest reload request is honoured.
        unregisterReloadReceiver();
        reloadPlaylistId = playlistId;
        reloadedPlaylist = null;
        reloadTrackIndex = index;
        reloadSeekTo = seekTo;
        reloadTitle = title;
        // While nothing plays, the requested title is shown at once instead of "no track" during
        // the load.
        if (title != null && state == PlaybackState.Stopped) {
            setNowPlayingText(title);
        }
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A LOADED is ignored until onPlaylistLoaded has stored a copy and its id matches;
                // a broadcast without an id is accepted.
                String id = intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
                Playlist loaded = reloadedPlaylist;
                // endsWith is used because each action carries the manager's own prefix.
                if (intent.getAction().endsWith(PLAYLIST_LOADED)) {
                    if (loaded == null || (id != null && !id.equals(loaded.id))) {
                        return;
                    }
                    unregisterReloadReceiver();
                    setPlaylist(loaded);
                    play(indexOfReloadedTrack(loaded), reloadSeekTo);
                } else if (intent.getAction().endsWith(PLAYLIST_NOT_LOADED) || isLoadError(intent)) {
                    unregisterReloadReceiver();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        // The receiver is registered before the load intent is sent, so a quick LOADED cannot be
        // missed.
        IntentFilter filter = new IntentFilter(managerPrefix + PLAYLIST_LOADED);
        filter.addAction(managerPrefix + PLAYLIST_NOT_LOADED);
        filter.addAction(managerPrefix + PLAYLIST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(reloadReceiver, filter);
        try {
            // A cancelled load intent ends the wait with the same error as a failed load.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterReloadReceiver();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /** A manager's ERROR about a load; its other errors (expanding, saving) leave the wait on. */
    private static boolean isLoadError(Intent intent) {
        String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
        // Compares the STATUS extra with the enum names, so only ERROR_LOADING and
        // CANCELLED_LOADING end the wait.
        return PlaylistStatus.ERROR_LOADING.name().equals(status) || PlaylistStatus.CANCELLED_LOADING.name().equals(status);
    }

    /** The requested index, or where the titled track went if the reloaded list changed. */
    private int indexOfReloadedTrack(Playlist loaded) {
        // Example: index 3 with title "X"; if item 3 is titled "X", or no title was sent, 3 is
        // kept; if "X" moved to 5, 5 is returned; if no item is titled "X", 3 is kept and play
        // validates it.
        AudioItem item = loaded.getItem(reloadTrackIndex);
        if (reloadTitle == null || (item != null && reloadTitle.equals(item.title))) {
            return reloadTrackIndex;
        }
        for (int i = 0; i < loaded.size(); i++) {
            if (reloadTitle.equals(loaded.getItem(i).title)) {
                return i;
            }
        }
        return reloadTrackIndex;
    }

    private void unregisterReloadReceiver() {
        if (reloadReceiver != null) {
            // Also clears the wanted id so a later load is not taken for this wait.
            broadcastManager.unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
        reloadPlaylistId = null;
    }

    /**
     * Plays the track at index (-1 = the playlist's current one). A PLAY of the track already
     * under way only seeks, and resumes it when paused.
     */
    private void play(int index, int seekTo) {
        // Without a playlist nothing can be resolved, and pages get an error broadcast.
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // Example: trackIndex 2 and valid gives 2; otherwise the playlist's current index, or
            // 0 when that is -1.
            index = playlist.isValidIndex(trackIndex) ? trackIndex : Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Same index, an existing player and the same item: the player is kept and only seeked or
        // resumed, so a repeated PLAY does not restart the track.
        if (index == trackIndex && state != PlaybackState.Stopped && player != null
                && playlist.getItem(index).isSameAs(currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // A fresh start gets the full number of retries.
        retries = 0;
        startItem(index, seekTo);
    }

    /** Prepares the item at index from its source; playback starts once it is prepared. */
    private void startItem(int index, int seekTo) {
        // The old player is released and a queued retry removed first, so neither can restart over
        // the new item.
        releasePlayer();
        handler.removeCallbacks(retry);
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The previous item's cache status goes to STOPPED only if it was under way and is being
        // replaced.
        boolean trackChanged = index != trackIndex || !item.isSameAs(currentItem);
        if (trackChanged && state != PlaybackState.Stopped) {
            setCacheStatus(currentItem, CacheItem.Status.STOPPED);
        }
        trackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        // lastPosition is never negative, so a retry after a start with no seek begins at 0.
        lastPosition = Math.max(seekTo, 0);
        if (trackChanged) {
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            send(intent);
        }
        // An empty or null title shows the no-title text.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.track_has_no_title));
        requestFocus();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Preparing is set before the source is opened; a synchronous failure then goes through
        // onPlayError, the same retry path as an asynchronous onError.
        setState(PlaybackState.Preparing);
        try {
            setDataSource(player, currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlayError();
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        streaming = false;
        fromCache = false;
        // Asset path example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder
        // the uri is used as is.
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed right after setDataSource returns, which the
                // MediaPlayer allows.
                afd.close();
            }
        } else if (item.isRemote() && downloadedPath(item.uri) != null) {
            // A remote item with a downloaded file plays from disk and counts as fromCache, not
            // streaming.
            fromCache = true;
            mp.setDataSource(downloadedPath(item.uri));
        } else {
            // Remote files are streamed from their URL unless downloaded; live streams too.
            streaming = item.isRemote() || item.type.isLiveStream();
            // Local files that are not assets end here too, with streaming false unless the type
            // is a live stream.
            mp.setDataSource(item.uri);
        }
    }

    /** The file the download cache the pages make active keeps for the uri, or null. */
    static String downloadedPath(String uri) {
        // Null when no cache is active, the uri has no local file, or that file is gone from disk,
        // so a deleted download falls back to streaming.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache == null || !cache.hasLocalFile(uri)) {
            return null;
        }
        String path = cache.getLocalPath(uri);
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already released and replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Only a positive seek is applied, and never on a live stream; 0 and -1 both start from
        // the beginning.
        if (pendingSeek > 0 && !currentItem.type.isLiveStream()) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        // A pause received while preparing leaves the prepared player unstarted until resume.
        if (state == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Completion resets the retries; ONE_TRACK replays the same index from 0, other modes
        // advance.
        retries = 0;
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(trackIndex)) {
            startItem(trackIndex, 0);
        } else {
            advance();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            broadcastPosition();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so the MediaPlayer does not also call
        // onCompletion for it.
        if (mp == player) {
            onPlayError();
        }
        return true;
    }

    /**
     * An item that fails to start or breaks off is tried again MAX_RETRIES times, from where it
     * stopped; then the service reports the error and stops.
     */
    private void onPlayError() {
        // The position is read only from a prepared player, and never moves backwards.
        if (prepared && player != null) {
            lastPosition = Math.max(player.getCurrentPosition(), lastPosition);
        }
        releasePlayer();
        // Each retry keeps the state at Preparing and posts the retry runnable one delay later.
        if (retries < MAX_RETRIES) {
            retries++;
            setState(PlaybackState.Preparing);
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
            return;
        }
        retries = 0;
        // The message names the item by title, or by uri when the title is empty.
        String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        stop();
        broadcastError(getString(R.string.failed_to_open_url, name));
    }

    /** The next track by the playlist's modes; the end of the list with repeat off stops. */
    private void advance() {
        // The playlist applies its own repeat and shuffle modes; a null item or an invalid current
        // index stops.
        AudioItem next = playlist.next(Playlist.AdvanceReason.MANUAL);
        if (next == null || !playlist.isValidIndex(playlist.getCurrentIndex())) {
            stop();
        } else {
            startItem(playlist.getCurrentIndex(), 0);
        }
    }

    private void next() {
        if (playlist != null) {
            retries = 0;
            advance();
        }
    }

    private void previous() {
        // When previous leaves no valid index, nothing happens and the current track keeps
        // playing.
        if (playlist != null) {
            retries = 0;
            playlist.previous();
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                startItem(playlist.getCurrentIndex(), 0);
            }
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            // The position is saved so a retry or resume starts from here.
            lastPosition = player.getCurrentPosition();
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The track stays paused once it is prepared
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // An unprepared player goes back to Preparing so onPrepared starts it; with no player,
        // resume does nothing.
        if (state == PlaybackState.Paused && player != null && !prepared) {
            setState(PlaybackState.Preparing);
        } else if (state == PlaybackState.Paused && player != null) {
            requestFocus();
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // The retry is removed first so a queued attempt cannot restart the item after stopping.
        handler.removeCallbacks(retry);
        releasePlayer();
        abandonFocus();
        pendingSeek = -1;
        setNowPlayingText(getString(R.string.no_track));
        // setState Stopped marks the cache status STOPPED and removes the foreground notification;
        // stopSelf ends the started service, which bound pages keep alive until they unbind.
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        // prepared is cleared even with no player, so the next item starts unprepared.
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public void seekTo(int ms) {
        // Prepared: seeks at once and records the spot for retries; Preparing: deferred to
        // onPrepared; any other case is ignored.
        if (prepared && player != null) {
            player.seekTo(ms);
            lastPosition = ms;
        } else if (state == PlaybackState.Preparing) {
            pendingSeek = ms;
        }
    }

    // Audio focus: a call or another player pauses playback; with auto-play on it resumes after.
    private void requestFocus() {
        // Asked for on every start and resume; the result is not checked, so playback proceeds
        // either way.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonFocus() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            // Clearing pausedForFocus here keeps a later focus gain from resuming a stopped track.
            am.abandonAudioFocus(this);
        }
        pausedForFocus = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Regaining focus resumes only a track paused by a transient loss, and only with auto-play
        // on.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedForFocus && autoPlay) {
                resume();
            }
            pausedForFocus = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
            pausedForFocus = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            pausedForFocus = true;
        }
    }

    private void setState(PlaybackState newState) {
        // The cache status is set before state changes, because the STOPPED case compares with the
        // old state: Playing to Stopped writes STOPPED, Stopped to Stopped writes nothing.
        if (newState == PlaybackState.Playing) {
            setCacheStatus(currentItem, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        } else if (newState == PlaybackState.Stopped && state != PlaybackState.Stopped) {
            setCacheStatus(currentItem, CacheItem.Status.STOPPED);
        }
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Removing first means switching states never leaves two position chains running.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem returns an empty item rather than null, so this extra is always set.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);
        updateNotification();
    }

    /** The item's playback status in the download cache the pages use, for an item that cache knows. */
    private static void setCacheStatus(AudioItem item, CacheItem.Status status) {
        // Items the active cache does not list, and a missing cache, are skipped.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (item != null && cache != null && cache.isInCache(item.uri)) {
            cache.setStatus(item.uri, status);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The position is -1 while no player is prepared.
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // The category is added to every outgoing broadcast so receivers filtering on
        // CATEGORY_DEFAULT match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While a track is under way the service runs in the foreground with a notification; its tap
     * opens the playlist's page on the current track.
     */
    private void updateNotification() {
        // Stopped removes the notification and leaves the foreground.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating the same channel id again does not add a
        // second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            // The tap opens the playlist owner's activity with the current track under both extra
            // names.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("AutoPlayTrack", trackIndex);
            open.putExtra("fromNotification", true);
            // A podcast playlist's owner is its episode page, which opens on TRACK_INDEX.
            open.putExtra("TRACK_INDEX", trackIndex);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the previous pending intent's
            // extras with the current track.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over a playlist without interrupting playback: when the playing item is in the new
     * list, that list's current index follows it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Handing over the same list does nothing; the old list's playerState becomes Stopped so
        // its page no longer shows it playing.
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist == null) {
            return;
        }
        if (state != PlaybackState.Stopped && currentItem != null) {
            // The playing item is looked up by item, then by uri; example: the item at 4 in the
            // new list gives trackIndex 4, while not found gives -1 with playback continuing.
            int index = newPlaylist.indexOf(currentItem);
            if (index < 0) {
                index = newPlaylist.indexOf(currentItem.uri);
            }
            if (index >= 0) {
                newPlaylist.setCurrentIndex(index);
            }
            trackIndex = index;
        } else {
            // With nothing under way the service adopts the new list's current index.
            trackIndex = newPlaylist.getCurrentIndex();
        }
        newPlaylist.playerState = state;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        // Never null, so callers and broadcasts can read fields without checking.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        // -1 while no player is prepared.
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // -1 while unprepared and for live streams, which have no duration to report.
        return prepared && player != null && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // Both flags describe the last started item and read false once Stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isPlayingFromCache() {
        return fromCache && state != PlaybackState.Stopped;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults stand in when no playlist is held; setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Called by a playlist manager on its worker thread when it has read a playlist file, before
     * it broadcasts PLAYLIST_LOADED. The loaded copy takes over the service's place and state in
     * its playlist; a copy the service is waiting for (reloadAndPlay) is kept for the broadcast.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Runs on the manager's worker thread. A copy is kept only while a reload wait is active
        // and the ids match, or the wait has no id. If the copy matches the playing list, it gets
        // the current item's index and the state, but does not replace the service's playlist.
        AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        String wanted = service.reloadPlaylistId;
        if (service.reloadReceiver != null && (wanted == null || wanted.equals(loaded.id))) {
            service.reloadedPlaylist = loaded;
        }
        Playlist current = service.playlist;
        if (current != null && current.matches(loaded) && service.state != PlaybackState.Stopped) {
            int index = loaded.indexOf(service.getCurrentItem());
            if (index >= 0) {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = service.state;
        }
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded, before it broadcasts
     * PLAYLIST_EXPANDED. A service on the same playlist takes the expanded one, keeping its track,
     * so it plays on into the added tracks without waiting for a page to hand them over.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        // Posting to the main handler runs setPlaylist on the main thread; the match is checked
        // again when the runnable runs, since the playlist may have changed.
        final AudioService service = instance;
        if (service == null || expanded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.playlist != null && service.playlist.matches(expanded)) {
                    service.setPlaylist(expanded);
                }
            }
        });
    }
}
