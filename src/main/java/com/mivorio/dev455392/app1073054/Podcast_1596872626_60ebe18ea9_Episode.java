/*
 * Shows one podcast episode from a playlist, with play and pause controls, a seek bar, a status
 * line and download, delete and share menus, and keeps them in line with the bound AudioService
 * and AudioCacheService. onStart picks the playlist and track, binds both services and registers
 * three local broadcast receivers. onStop saves the cache, unbinds and unregisters, so fields tied
 * to the services are only set between those two calls. User actions go out as service intents or
 * as direct calls on the bound services. The screen changes again when the services' broadcasts
 * come back, each one filtered by comparing its uri or file with the shown track's uri. playlist
 * and trackIndex together pick the shown item, and most checks compare trackIndex with the
 * service's track index and the playlist's current index.
 */
package com.mivorio.dev455392.app1073054;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The services are bound from onStart and released in onStop. The receivers and click listeners
 * below are inner classes, so they read and write the activity's fields directly.
 */
public class Podcast_1596872626_60ebe18ea9_Episode extends MivorioActivity {
    //<editor-fold desc="Fields">
    int                  activityId           = -1;
    /**
     * Index of the shown episode in playlist, or -1 while none is shown. It changes only when
     * showTrack finds an item at the requested index, or in onCreate when it is restored from the
     * saved "Track" value.
     */
    private int          trackIndex           = -1;
    /**
     * Taken from the playlist manager or from the bound service. When matches() reports the
     * service's playlist as equal, this field is replaced by the service's own instance, so its
     * current index then follows the player.
     */
    private Playlist     playlist;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop. Code here either checks
     * it for null or calls a helper such as isPlayingThisTrack or isPlaylistActive that checks it
     * first.
     */
    private AudioService audioService;


    private SeekBar     seekBar;
    private TextView    timeCurrentText;
    private TextView    statusText;
    private TextView    timeTotalText;
    // track play / pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View        buttonsView;
    private ProgressBar downloadProgress;
    // option menu items
    private MenuItem    downloadItem;
    private MenuItem    cancelDownloadItem;
    private MenuItem    deleteItem;
    private MenuItem    gotoTrackItem;
    // audio service
    private boolean         audioBindRequested;
    /**
     * True only after a connection has delivered a non-null service. startAudioService uses it to
     * choose between binding and refreshing the seek bar.
     */
    private boolean         serviceBound;
    /**
     * Player type used by the play button and by context item 15. onStart overwrites it from
     * PodcastPreferences, so the STREAM default only applies before the first onStart.
     */
    private PlayerType      streamMode    =PlayerType.STREAM;
    private AudioCacheService               audioCacheService;
    /**
     * Set true as soon as the cache connection arrives, even when the service reference inside the
     * binder is empty.
     */
    private boolean                         cacheBound;
    private boolean                         cacheBindRequested;
    // broadcast receivers
    private FileDownloaderReceiver       fileDownloaderReceiver;
    private AudioCacheServiceReceiver    audioCacheReceiver;
    private AudioServiceReceiver         audioServiceReceiver;
    // misc
    private LocalBroadcastManager        broadcastManager;
    /**
     * Toggled by the blink runnable on each tick, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean                      timeVisible;
    /**
     * Static, so one checker is shared by every instance of this screen. It is only used by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Bound to the thread that creates the activity. It schedules the delayed status refresh after
     * a cached file is deleted.
     */
    private final Handler                handler       = new Handler();
    // mostly opaque white
    private int                          tintColor     = 0xDFFFFFFF;
    /**
     * Last body colour from onToolbarSwatchReady. It is stored only when that callback passes
     * something other than -1.
     */
    private int                          toolbarBodyColor;
    /**
     * Read only in onCreateOptionsMenu. When true the share item is pinned to the toolbar with an
     * icon; when false the item is removed from the menu.
     */
    private boolean                      showShareOption = true;
    // option to switch downloads off/on
    private static boolean               downloadsEnabled = true;
    //</editor-fold>

    private SeekBar getSeekBar() {
        if (null == seekBar)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache service's status for the uri and falls back to the given status when there
     * is no cache service or it reports NONE. Example: a downloaded file that is playing shows
     * DOWNLOADED, while an uncached stream in the same state shows the PLAYING fallback.
     */
    private CacheItem.Status resolveCacheStatus( final String uri, final CacheItem.Status fallbackStatus ) {
        CacheItem.Status status = (null == audioCacheService) ? CacheItem.Status.NONE : audioCacheService.getStatus(uri);
        if (status != CacheItem.Status.NONE) {
            return status;
        }
        return fallbackStatus;
    }

    /**
     * Receives the player's local broadcasts. State, position and track broadcasts are applied to
     * this screen only when they concern the shown track of this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATE_CHANGED carries the state name, the player type and the item that is playing.
            if ("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.mivorio.dev455392.app1073054.extra.CURRENT_ITEM");
                boolean relevantBroadcast = false;
                // The broadcast counts only for player type 2, which is the type this screen sets
                // on the service. The playlist's current index must equal trackIndex and the
                // broadcast item must match the playlist's current item. Example: the service
                // plays index 3 while this screen shows index 5, so the else branch turns the
                // controls idle.
                if (playerType == 2) {
                    if (playlist != null) {
                        if (item != null) {
                            if (playlist.getCurrentIndex() == trackIndex) {
                                if (item.isSameAs(playlist.getCurrentItem())) {
                                    relevantBroadcast = true;
                                }
                            }
                        }
                    }
                }

                if (relevantBroadcast) {
                    // stateString has to name a PlaybackState constant, because Enum.valueOf
                    // throws for an unknown name or null.
                    AudioService.PlaybackState currState = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(currState == AudioService.PlaybackState.Playing);
                    if (currState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        String uri = getCurrentUri();
                        // While playing, the status line shows the cache status (for instance
                        // DOWNLOADED) when the cache knows the uri, and PLAYING otherwise.
                        showCacheStatus(resolveCacheStatus(uri, CacheItem.Status.PLAYING));
                    } else if (currState == AudioService.PlaybackState.Paused) {
                        // Paused is signalled by the blinking current-time text, which stopBlink
                        // ends in every other state.
                        startBlink();
                        showCacheStatus(CacheItem.Status.PAUSED);
                    } else if (currState == AudioService.PlaybackState.Stopped) {
                        // The bar returns to 0:00 on stop. The saved cache position is not
                        // reapplied here.
                        resetSeekBar();
                        stopBlink();
                        String uri = getCurrentUri();
                        showCacheStatus(resolveCacheStatus(uri, CacheItem.Status.STOPPED));
                    } else if (currState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem pitem = playlist.getItem(trackIndex);
                            if (pitem != null) {
                                if (pitem.isRemote()) {
                                    if (audioCacheService != null) {
                                        if (!audioCacheService.hasLocalFile(pitem.uri)) {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    } else {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // The go-to-track menu item is refreshed only once playback has really
                    // started. It is not refreshed on pause, stop or prepare.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Another track or player is active, so the controls fall back to the idle
                    // look, with this episode's saved place, instead of showing its state.
                    resetSeekBar();
                    restoreCachedProgress(getCurrentUri());
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILE");
                // Positions are matched by file against the shown track's uri. The position is
                // also stored through setProgress, so reopening the episode resumes there.
                if (isCurrentFile(fileName)) {
                    // The position goes straight into the bar. The bar's max comes from showTrack
                    // (item.duration*1000) or from the service's duration in setupSeekBar.
                    int pos = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    // Saved under the broadcast's file name, which isCurrentFile has already
                    // matched to the shown uri.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, pos);
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now-playing text is not shown on this screen
            } else if ("com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED".equals(action)) {
                // Defaults to -1 when the extra is missing. That value still reaches showTrack,
                // which changes nothing unless the playlist returns an item for it.
                int track = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", -1);
                // Follows the service to its new track in this playlist. An equal index is
                // skipped, so showTrack does not rebuild the same screen.
                if (track != trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev455392.app1073054.broadcast.ERROR".equals(action)) {
                // Player errors carry no uri here, so any error marks this screen as ERROR
                // whenever a service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Follows the file downloader's progress, cancel and error broadcasts. Each branch acts only
     * when FROM_URI is non-empty and equal to the shown track's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev455392.app1073054.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                // getCurrentUri returns an empty string when no item is shown. The length check
                // keeps an empty extra from matching it.
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if ( fromUrl.equals(getCurrentUri()) ) {
                        long doneBytes = intent.getLongExtra( "com.mivorio.dev455392.app1073054.extra.PROGRESS_BYTES", 0L );
                        long totalBytes = intent.getLongExtra( "com.mivorio.dev455392.app1073054.extra.TOTAL_BYTES", 0L );
                        // With a known total, the status shows done and total sizes and the
                        // progress bar is updated. With a total of 0 only the bytes so far are
                        // shown, and the bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormat.formatByteProgress(context,
                                                                                 doneBytes,
                                                                                 totalBytes,
                                                                                 context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts go through the same conversion, so progress and max
                            // stay comparable in the int-based ProgressBar.
                            int progress = TimeFormat.toProgressUnits(doneBytes);
                            int max = TimeFormat.toProgressUnits(totalBytes);
                            showDownloadProgress( progress, max);
                        }
                        else {
                            setStatusMessage(TimeFormat.formatByteSize(context, doneBytes,
                                                                                 context.getString(R.string.downloading_x_bytesize)));
                        }
                        // A running download changes which of download, cancel and delete should
                        // be offered.
                        updateMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev455392.app1073054.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if ( fromUrl.equals(getCurrentUri()) ) {
                        // Cancelling hides the bar and brings the download item back through
                        // updateMenuItems.
                        showCacheStatus(CacheItem.Status.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev455392.app1073054.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if ( fromUrl.equals(getCurrentUri()) ) {
                        String errorMessage = intent.getStringExtra( "com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE" );
                        // A non-empty error text from the downloader is shown in full; without one
                        // the generic ERROR status text appears.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                            showCacheStatus(CacheItem.Status.ERROR);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the cache service's broadcasts about loading, downloading, deleting and status
     * changes, and refreshes the status line and the menu for the shown uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra( "com.mivorio.dev455392.app1073054.extra.FILENAME" );
                if ( filename != null ) {
                    // Only the two cache files that the cache connection activates and merges
                    // trigger a menu refresh. Loads of other files are ignored.
                    if ( filename.equals("audio_cache.dat") || filename.equals("Podcast_1596872626_60ebe18ea9_cache.dat") ) {
                        updateMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra( "com.mivorio.dev455392.app1073054.extra.FROM_URI" );
                if ( from_uri != null && from_uri.length() > 0 ) {
                    if ( from_uri.equals(getCurrentUri()) ) {
                        updateMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev455392.app1073054.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from_uri = intent.getStringExtra( "com.mivorio.dev455392.app1073054.extra.FROM_URI" );
                if ( from_uri != null && from_uri.length() > 0 ) {
                    if ( from_uri.equals(getCurrentUri()) ) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.Status.DOWNLOADED);

                        // Stores the status together with the player's current position, so the
                        // resume point survives. pos stays -1 when no audio service is bound or it
                        // is on another track, and then only the status is written.
                        if(audioCacheService != null && playlist != null) {
                            int pos = -1;
                            if (audioService != null && isPlayingThisTrack()) {
                                pos = audioService.getPosition();
                            }
                            if(pos != -1) {
                                audioCacheService.setProgressAndStatus(from_uri, pos, CacheItem.Status.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus( from_uri, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.DELETED".equals(action)) {
                String from_uri = intent.getStringExtra( "com.mivorio.dev455392.app1073054.extra.FROM_URI" );
                if ( from_uri != null && from_uri.length() > 0 ) {
                    // The "deleted" note stays for 4.5 seconds, and then the delayed task below
                    // puts back the normal status.
                    if ( from_uri.equals(getCurrentUri()) ) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // The task can run after onStop has cleared both service fields. In
                            // that case neither status branch runs and only updateMenuItems, which
                            // copes with null services, takes effect.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The player's own state takes priority: playing or paused
                                    // beats whatever the cache reports for the uri.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.Status.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.Status.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            CacheItem.Status status = audioCacheService.getStatus(getCurrentUri());
                                            showCacheStatus(status);
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        CacheItem.Status status = audioCacheService.getStatus(getCurrentUri());
                                        showCacheStatus(status);
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        // The toast appears at once, alongside the temporary status text.
                        Toast.makeText(Podcast_1596872626_60ebe18ea9_Episode.this,
                                       context.getString(R.string.downloaded_file_deleted),
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra( "com.mivorio.dev455392.app1073054.extra.FROM_URI" );
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if ( from_uri.equals(getCurrentUri()) ) {
                        showCacheStatus(CacheItem.Status.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra( "com.mivorio.dev455392.app1073054.extra.FROM_URI" );
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if ( from_uri.equals(getCurrentUri()) ) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheStatus(CacheItem.Status.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action identifies the track by the FILE extra, not FROM_URI. STATUS must
                // name a CacheItem.Status constant, because valueOf throws for any other name.
                String fileName = intent.getStringExtra( "com.mivorio.dev455392.app1073054.extra.FILE" );
                if ((fileName != null) && (fileName.length() > 0)) {
                    if ( fileName.equals(getCurrentUri()) ) {
                        String status = intent.getStringExtra( "com.mivorio.dev455392.app1073054.extra.STATUS" );
                        if (status != null) {
                            CacheItem.Status newStatus = CacheItem.Status.valueOf(status);
                            showCacheStatus( newStatus );
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binding to the player service. The connection picks which playlist both sides use and brings
     * the controls in line with the current playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. When that reference is empty the method
            // returns early: serviceBound stays false, and audioBindRequested still makes onStop
            // unbind.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            setupSeekBar();

            // Reconciles the two playlists. An empty service list gets ours. An equal list means
            // we adopt the service's instance. A different list is replaced only when it is not
            // preparing, playing or paused, so another playlist's active playback is left alone.
            if (playlist != null) {
                Playlist spl = audioService.getPlaylist();
                if (spl == null || spl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.matches(spl)) {
                        playlist = spl;
                    } else {
                        if (!(spl.playerState == AudioService.PlaybackState.Preparing || spl.playerState == AudioService.PlaybackState.Playing || spl.playerState == AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The menu depends on the service, so it is rebuilt now that one is connected.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Restores the blinking paused look when the service is paused on the item
                    // this screen shows.
                    if( (playlist.getCurrentIndex() == trackIndex) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen takes the service's playlist if that
                // list uses player type 2 and was created for this screen, matched by class name
                // or by owner tag, and then shows its current track.
                Playlist spl = audioService.getPlaylist();
                if (spl != null && spl.size() > 0 && audioService.getPlayerType() == 2) {
                    String myClassName = Podcast_1596872626_60ebe18ea9_Episode.this.getClass().getName();
                    if (myClassName.equals(spl.ownerClassName) || myClassName.contains(spl.ownerTag)) {
                        playlist = spl;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flags are reset; audioBindRequested stays set, so onStop still unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Binding to the cache service. It selects the cache files, then loads status, saved progress
     * and menu state for the shown track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The active file is set before the screen's own cache file is merged into it.
                // onStart repeats the same pair when the binding already exists.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1596872626_60ebe18ea9_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // If the player is already on this track, its live position (applied by
                        // setupSeekBar and the position broadcasts) wins over the saved progress.
                        boolean startedPlaying = (audioService != null) && (playlist.matches(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
                        // restore progress
                        if (!startedPlaying)
                            restoreCachedProgress(item.uri);
                    }
                    // Runs whenever a playlist exists, even when the shown index has no item, so
                    // the menus match the new cache state.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    //<editor-fold desc="Blinker">
    private BlinkHelper blinkHandler    = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Starts the blink helper without touching the text's visibility; the first tick does that.
     */
    private void startBlink() {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * Stops the ticks and forces the text visible, so a blink interrupted on a hidden phase does
     * not leave the time hidden. It does nothing until timeCurrentText has been looked up.
     */
    private void stopBlink() {
        if (blinkHandler != null && timeCurrentText != null) {
            blinkHandler.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    //</editor-fold>

    private static void addMenuItemIfAbsent(ContextMenu menu, final int id, int title_res) {
        if (null == menu.findItem(id)) {
            menu.add(Menu.NONE, id, Menu.NONE, title_res);
        }
    }

    /**
     * Repeats every second while the service plays, moving the bar and time text only when the
     * service is on this playlist and track. When paused it does one update and does not post
     * itself again, so the loop ends until setupSeekBar starts it anew.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playingCurrentTrack
                            = (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && (audioService.trackIndex == trackIndex);
                    if (playingCurrentTrack) {
                        // Any non-positive position is shown as 0 and "0:00" instead of being
                        // formatted.
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormat.format(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L); /* only post new update task if still playing */
                }
            }
        }
    };

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or no item at
     * trackIndex. Every broadcast filter here compares against this value.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    //<editor-fold desc="Visual Updates">
    private void applyToolbarColor(int toolbar_text_color) {
        int finalColor = toolbar_text_color;
        // -1: take the color from the toolbar theme
        if (toolbar_text_color == -1) {
            // A resource id of 0 means the attribute did not resolve; that case is handled below.
            int theme_color_res = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve, tintColor keeps its previous value,
            // initially 0xDFFFFFFF.
            if (theme_color_res != 0) {
                finalColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainStyle(this, theme_color_res));
                tintColor = finalColor;
            }
        } else {
            tintColor = toolbar_text_color;
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with tintColor.
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Each view is looked up on every call, so the method also works before the view fields
        // have been filled.
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * Looks up the time view on first use and sets the text; it does nothing if the layout lacks
     * the view.
     */
    private void setCurrentTime(String s) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(s);
        }
    }
    /**
     * Same lazy lookup as setCurrentTime, for the total-duration text.
     */
    private void setTotalTime(String s) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(s);
        }
    }

    /**
     * STOPPED and READY empty the status line; every other status shows its own display text,
     * which getDisplayText resolves through this activity.
     */
    private void showCacheStatus(CacheItem.Status status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status == CacheItem.Status.STOPPED) || (status == CacheItem.Status.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(Podcast_1596872626_60ebe18ea9_Episode.this));
            }
        }
    }

    /**
     * Shows free text such as buffering, byte progress or error messages in the same line that
     * showCacheStatus uses.
     */
    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * Fills the whole screen for the item at the given index and makes it the shown track. If the
     * playlist has no item there, nothing changes, trackIndex included. It ends by syncing with
     * the player, so the controls reflect the service's state.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String track_title = item.title;
                String desc = item.description;

                String date = "";

                // A parsable date becomes an abbreviated relative span measured at minute
                // resolution, for example a few days back. An unparsable one is shown as the raw
                // feed text.
                if (null != item.pubDate && item.pubDate.length() > 0) {
                    Date pubDate = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.pubDate;
                    }
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(track_title);

                tv = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null ) {
                    // Shown numbering starts at 1: trackIndex 4 in a 10-item playlist is formatted
                    // from the values 5 and 10.
                    String track_number_and_total = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
                    if (tv != null) {
                        tv.setText(track_number_and_total);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    if (desc != null)
                        tv.setText(desc);
                    else
                        tv.setText(getString(R.string.no_description));
                }

                String data_name = "";
                String data_value = "";

                TextView tv_heading = (TextView) findViewById(R.id.artist_heading);
                View tv_line = findViewById(R.id.artist_line);
                tv = (TextView) findViewById(R.id.artist_text);
                if(data_name.length() > 0) {
                    if ( tv_heading != null ) {
                        tv_heading.setVisibility(View.VISIBLE);
                    }
                    if ( tv_line != null) {
                        tv_line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(data_value);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( tv_heading != null ) {
                        tv_heading.setVisibility(View.GONE);
                    }
                    if ( tv_line != null) {
                        tv_line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // The status line first takes the cache status. The download bar stays only while
                // that status is DOWNLOADING.
                updateCacheStatus(item.uri);

                CacheItem.Status cacheStatus = getCacheStatus(item.uri);
                if ( cacheStatus != CacheItem.Status.DOWNLOADING ) {
                    hideDownloadProgress();
                }
                // The saved position is applied before the duration, and only a positive value
                // moves the bar.
                restoreCachedProgress(item.uri);
                // A non-positive duration leaves the previous total text and the bar's max
                // unchanged. For 1800 the bar's max becomes 1800000.
                if ( item.duration > 0 ) {
                    setTotalTime( TimeFormat.formatSeconds( item.duration ) );
                    if ( getSeekBar() != null ) {
                        seekBar.setMax(item.duration*1000);
                    }
                }
                updateGotoTrackItem();
                updateMenuItems();
                // Last step, so the live player state overrides the cache-based status set above.
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppInfo.getActivityName(this, activityId)).append(")");
            }
        }
    }

    /**
     * Lazy lookup, then hides the bar; used when a download ends, is cancelled or fails.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar disappears once progress reaches max. For example, 50 of 100 is visible and 100 of
     * 100 is hidden.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility( (progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows exactly one of play or pause, and points the shared buttons area at the listener that
     * does the opposite of the current state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pulls the state straight from the bound service rather than waiting for a broadcast, mapping
     * each state to the same controls as the STATE_CHANGED receiver. It does nothing when no
     * service is bound.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            // update play button
            updatePlayPauseButtons(playing);
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                String uri = getCurrentUri();
                showCacheStatus(resolveCacheStatus(uri, CacheItem.Status.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheItem.Status.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                // As in the receiver, "buffering" appears only for a remote item with no local
                // copy. Without a cache service every remote item counts as uncached.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (audioCacheService == null) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                            else {
                                if (!audioCacheService.hasLocalFile(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                String uri = getCurrentUri();
                CacheItem.Status status = resolveCacheStatus(uri, CacheItem.Status.STOPPED);
                showCacheStatus(status);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Click Listeners">
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( final View v ) {
            startPlayback( streamMode );
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause is handled by pausePlayback, which ignores the tap unless the service is on this
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick( final View v )
        {
            pausePlayback();
        }
    }

    /**
     * Created once per activity and swapped onto the buttons area by updatePlayPauseButtons.
     */
    private PlayClickListener    playClickListener  = new PlayClickListener();
    private PauseClickListener   pauseClickListener = new PauseClickListener();
    //</editor-fold>

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if ( playlist.matches(audioService.getPlaylist())
             &&   (audioService.trackIndex == trackIndex)) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus( getCurrentUri(), CacheItem.Status.PAUSED);
                }
                startService(new Intent("com.mivorio.dev455392.app1073054.audio.action.PAUSE", null,
                             getApplicationContext(),
                             AudioService.class));
            }
        }
    }

    //<editor-fold desc="Menu Helpers">
    private boolean isCurrentTrack() {
        return (playlist != null ) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Checks position only, not whether audio is running: a paused or stopped service on this
     * playlist and index also counts.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
         &&   (audioService.trackIndex == trackIndex);
    }
    /**
     * The service is on an equal playlist, whatever track it is at.
     */
    private boolean isPlaylistActive() {
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Without a cache service nothing can be downloaded. Otherwise any status except QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows it; for example NONE, CANCELLED and ERROR return
     * true.
     */
    private boolean canDownload(String from_url) {
        if ( audioCacheService == null )
            return false;
        CacheItem.Status status = audioCacheService.getStatus(from_url);
        // if file is already downloaded or download is in progress,
        // we don't need download menu item
        return    (status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED)
               && (status != CacheItem.Status.PLAYING);
        }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED file returns false here.
     */
    private boolean isDownloading(String from_url) {
        if ( audioCacheService == null )
            return false;

        CacheItem.Status status = audioCacheService.getStatus(from_url);
        return (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Context menu and options menu use this to offer cancel as soon as the download is queued.
     */
    private boolean isQueuedOrDownloading(String from_url) {
        if ( audioCacheService == null )
            return false;

        CacheItem.Status status = audioCacheService.getStatus(from_url);
        return (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Requires a non-empty name, so an empty file never matches the empty uri of an unshown track.
     */
    private boolean isCurrentFile( final String fileName ) {
        return  fileName != null && fileName.length() > 0 && fileName.equals( getCurrentUri() );
    }

    /**
     * NONE stands in for "unknown" while the cache service is not bound.
     */
    private CacheItem.Status getCacheStatus(String from_uri) {
        return ( audioCacheService != null ) ? audioCacheService.getStatus(from_uri) : CacheItem.Status.NONE;
    }

    /**
     * Position handed to the service as SEEK_TO; it is 0 when the bar is not in the layout.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Only a positive saved position is applied. A stored 0 or a missing entry leaves the bar and
     * the time text as they are.
     */
    private void restoreCachedProgress( final String cache_uri ) {
        if(audioCacheService != null) {
            int progress = audioCacheService.getProgress( cache_uri );
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Menu Updates">
    private void updateMenuItems() {
        boolean changed = false;
        if ( audioCacheService != null && playlist != null ) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem( trackIndex );
            // True for a remote item with no local copy, which is the only kind that can be
            // downloaded or cancelled.
            boolean hasFile  = ( item != null ) && item.isRemote() && !audioCacheService.hasLocalFile(uri);
            if ( downloadItem != null ) {
                boolean current = downloadItem.isVisible();
                boolean desired = hasFile && canDownload(uri);
                if ( current != desired ) {
                    downloadItem.setVisible(desired);
                    changed = true;
                }
            }
            if ( cancelDownloadItem != null ) {
                boolean current = cancelDownloadItem.isVisible();
                boolean desired = hasFile && isDownloading(uri);
                if ( current != desired ) {
                    cancelDownloadItem.setVisible(desired );
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean current = deleteItem.isVisible();
                boolean desired = audioCacheService.hasLocalFile(getCurrentUri());
                if (current != desired) {
                    deleteItem.setVisible(desired);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or a playlist, all three cache actions are hidden.
            if ( downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if ( cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed ) supportInvalidateOptionsMenu();
    }

    /**
     * Offers the jump to the playing track only when the service is on this playlist and its
     * current index differs from the shown one. The menu is invalidated only when the visibility
     * flips.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean current = gotoTrackItem.isVisible();
            boolean desired = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();
            if (current != desired) {
                gotoTrackItem.setVisible(desired);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound; the cache connection calls it again once
     * bound.
     */
    private void updateCacheStatus( final String cache_uri ) {
        if ( audioCacheService != null ) {
            CacheItem.Status status = audioCacheService.getStatus(cache_uri);
            showCacheStatus( status );
        }
    }
    //</editor-fold>

    //<editor-fold desc="Playback and Downloads">
    private void startPlayback(final PlayerType streamMode) {
        // trackIndex must be a track of the list; otherwise nothing starts. The play request sets
        // it current, so a track still playing goes on to its own next one meanwhile.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets our playlist, player type 2 and autoplay before any PLAY intent, so
            // the index sent below refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets skip the cache and play directly in the final branch.
                // Only remote, non-live items go through the cache logic.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.type.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // A cached copy plays whatever the chosen mode.
                            if (audioCacheService.hasLocalFile(item.uri)) {
                                // already cached: play the local copy
                                Intent ai = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null,
                                                       getApplicationContext(), AudioService.class);
                                ai.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", trackIndex);
                                ai.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
                                // The bar position is sent as SEEK_TO and stored through
                                // setProgress, so the service and the cache start from the same
                                // point.
                                int seekTo = getSeekProgress();
                                ai.putExtra("com.mivorio.dev455392.app1073054.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                // The status reads STREAMING only if the service is already on
                                // this file and streaming it; otherwise it reads PLAYING.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                                && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                startAudioService(ai);
                                return;
                            }
                            // Stream mode plays at once. The status reads PLAYING when the service
                            // is already on this file from the cache, and STREAMING otherwise.
                            if (streamMode == PlayerType.STREAM) {
                                Intent ai = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null,
                                                       getApplicationContext(), AudioService.class);
                                ai.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", trackIndex);
                                ai.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                ai.putExtra("com.mivorio.dev455392.app1073054.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                                && audioService.isPlayingFromCache() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                                startAudioService(ai);
                                return;
                            }
                            // download first, playback starts once it is done
                            if (canDownload(item.uri)) {
                                String from_uri = item.uri;
                                if (from_uri != null && from_uri.length() > 0) {
                                    // The seek position is saved before the download starts, so
                                    // the pending play resumes there. If the cache storage is
                                    // unavailable, a storage toast appears instead.
                                    if (CachePrefs.isCacheAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekProgress());
                                        if (!audioCacheService.startDownload(from_uri, false, true, Podcast_1596872626_60ebe18ea9.buildPendingPlay(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                           Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                                   Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Remote items need the cache service for both streaming and
                            // downloading, so without it only a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local file or asset: played directly at the bar's position, with the
                    // position stored when the cache service is bound.
                    Intent ai = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null,
                                           getApplicationContext(), AudioService.class);
                    ai.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", trackIndex);
                    ai.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    ai.putExtra("com.mivorio.dev455392.app1073054.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    showCacheStatus(CacheItem.Status.PLAYING);
                    startAudioService(ai);
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Service Helpers">
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean playingCurrentTrack
                        = (playlist != null)
                        && playlist.matches(audioService.getPlaylist())
                        && (audioService.trackIndex == trackIndex);
                if (audioService.isPrepared() && playingCurrentTrack) {
                    seekBar.setMax(audioService.getDuration());
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A non-positive duration shows "0:00" as the total.
                    setTotalTime(duration > 0 ? TimeFormat.format(duration) : "0:00");
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else { // display cache progress
                    // Fallback when the service is idle or on another track: saved progress or 0,
                    // so the bar never shows another track's position.
                    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioCacheService != null && item != null) {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }
                // A new listener replaces the old one on each call. Drags seek the player only
                // when it is on this track, but the new position is always stored in the cache, so
                // a later play sends it as SEEK_TO.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if ((audioService != null)) {
                                boolean playingCurrentTrack
                                        = (playlist != null)
                                        && playlist.matches(audioService.getPlaylist())
                                        && (audioService.trackIndex == trackIndex);
                                if (playingCurrentTrack) { /* only seek the player when it plays this track */
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentUri(), progress);
                                }
                            }
                        }
                    }
                });
                // The pause button appears only when the service is actually playing this track.
                updatePlayPauseButtons(audioService.isPlaying() && playingCurrentTrack);
            }
        }
    }

    /**
     * Moves the bar and time text to zero without touching the stored cache progress.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * startService keeps the service running on its own, and the bind with the same intent
     * connects this screen if it is not yet connected. When already bound, the bar is refreshed at
     * once.
     */
    private void startAudioService(Intent ai) {
        startService(ai);
        if (!serviceBound) {
            audioBindRequested = true;
            bindService(ai, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Lifecycle - View">
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the analytics layer of the base activity; some handlers here call it
        // and drop the result.
        return getString(R.string.Podcast_1596872626_60ebe18ea9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The base activity leaves the window colour alone for this screen; onToolbarSwatchReady
        // colours the controls instead.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the fixed key shown here.
        return helper.isReachable(this, "material");
    }

    /**
     * Inflates the controls, wires the buttons and reads the restored track index. Audio and cache
     * work happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1596872626_60ebe18ea9_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the buttons area opens
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView  == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1) {
            // Looked up once per instance; the id only feeds the title text built in showTrack.
            activityId = AppInfo.getActivityId( this, "com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9" );
        }

        if (savedInstanceState != null) {
            // On a fresh instance playlist is still null here, so the restored index is shown by
            // onStart once the playlist is assigned.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }


        // no saved track: take the track from the launching intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track_index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1596872626_60ebe18ea9_PlaylistManager.getCurrentPlaylist();
                showTrack(track_index);
            }
        }

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, mainLayout);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Starts with the theme colours; onToolbarSwatchReady can later replace them with palette
        // colours.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        // Layout that holds the music_controls stub and the episode views used above.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A body colour of -1 means no colour came from the palette; the background then stays as it
     * is, but the contrast colour is applied anyway.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBodyColor, int contrastColor) {
        // if the palette yields a body color, use it as background of the controls and the header
        if (toolbarBodyColor != -1) {
            this.toolbarBodyColor = toolbarBodyColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarBodyColor);
            }
            ll = (LinearLayout)findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarBodyColor);
            }
        }
        applyToolbarColor(contrastColor);
    }

        //</editor-fold>

    //<editor-fold desc="Lifecycle - Menu">
    @Override
    public void onCreateContextMenu(ContextMenu menu, android.view.View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote track without a local copy gets download, cancel and stream choices
            // alongside pause and stop.
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentUri())) {
                // downloadable and not in cache yet
                if (Podcast_1596872626_60ebe18ea9_Episode.downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.Status status = audioCacheService.getStatus(uri);
                    // Streaming is offered only when the uri is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = (status != CacheItem.Status.STREAMING)
                            && (status != CacheItem.Status.DOWNLOADING)
                            && (status != CacheItem.Status.DOWNLOADED)
                            && (status != CacheItem.Status.PLAYING)
                            && (status != CacheItem.Status.PAUSED);
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            } else if ( audioService == null ) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            // rewind only once there is some progress
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            if (audioCacheService.hasLocalFile(getCurrentUri()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids match those added in onCreateContextMenu; unknown ids go to the base class.
        int id = item.getItemId();
        switch(id) {
            case 11: { // download & play
                if ( playlist != null ) {
                    AudioItem pitem = playlist.getItem(trackIndex);
                    if ( pitem != null ) {
                        // Each download-and-play pending intent gets a fresh request code.
                        int rcode = RequestCodes.next();
                        PendingIntent pi = Podcast_1596872626_60ebe18ea9.buildPendingPlay(this, playlist, trackIndex, pitem.title, rcode);
                        if ( audioCacheService != null ) {
                            audioCacheService.startDownload( getCurrentUri(), false,
                                                        true,
                                            pi );
                        }
                        else {
                            // Without a bound cache service the download is requested by intent,
                            // carrying the autoplay flag and the pending play intent.
                            Intent ai = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                            ai.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI",
                                        getCurrentUri());
                            ai.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", true);
                            ai.putExtra(
                                    "com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT",
                                    pi);
                            startService(ai);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: { // download
                if ( audioCacheService != null ) {
                    // Plain download without autoplay; the same call is used by the options menu.
                    audioCacheService.startDownload( getCurrentUri(), false );
                }
                else {
                    Intent ai = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                    ai.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI",
                                getCurrentUri());
                    ai.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
                    startService(ai);
                }
                return true;
            }
            case 13: // cancel download
                if ( audioCacheService != null ) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Forces streaming whatever the stored preference is.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                startPlayback(streamMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: {
                // Pause only applies when the service sits on this track.
                if (isPlayingThisTrack())
                    pausePlayback();
                return true;
            }
            case 17:
                // Stops the player whenever it is on this playlist, even if it is at another
                // track.
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev455392.app1073054.audio.action.STOP", null,
                                 getApplicationContext(),
                                 AudioService.class));
                }
                return true;
            case 18: {
                if (isPlaylistActive()) {
                    // Rewinds the player and clears saved progress for the playlist's current
                    // item, which can differ from the shown one. The bar resets only if the player
                    // is on the shown track. Example: playing index 2 while showing 5 rewinds
                    // index 2 and leaves this bar alone.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem pitem = playlist.getCurrentItem();
                        if (pitem != null) audioCacheService.setProgress(pitem.uri, 0);
                    }
                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19:
                if ( audioCacheService != null ) {
                    // Deletion reports back through the DELETED broadcast, which shows the
                    // temporary note and the toast.
                    audioCacheService.deleteCachedFile( getCurrentUri() );
                }
                else {
                    Intent ai = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    ai.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI",
                            getCurrentUri());
                    startService(ai);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }
//</editor-fold>

    //<editor-fold desc="Lifecycle - Options">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem( R.id.goto_current_track );
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // The share item is always on the toolbar as an icon when sharing is enabled.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                int playlistPlayingIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playingCurrentPlaylist && (playlistPlayingIndex != -1) && (playlistPlayingIndex != trackIndex));
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        // With downloads switched off, no cache service or no playlist, all three cache items are
        // hidden. Cancel is offered while the download is queued or running.
        if ( Podcast_1596872626_60ebe18ea9_Episode.downloadsEnabled && audioCacheService != null && playlist != null ) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(
                    trackIndex);
            boolean hasFile  = (item != null) && item.isRemote() && !audioCacheService.hasLocalFile(uri);
            if ( downloadItem != null ) {
                downloadItem.setVisible(hasFile && canDownload(uri));
            }
            if ( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible(hasFile && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null ) {
                deleteItem.setVisible(audioCacheService.hasLocalFile(getCurrentUri()));
            }
        } else {
            if ( downloadItem != null ) {
                downloadItem.setVisible(false);
            }
            if ( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                // Like context item 17, this stops the player only when it is on this playlist.
                if ( isPlaylistActive() )
                    startService(new Intent("com.mivorio.dev455392.app1073054.audio.action.STOP", null,
                                 getApplicationContext(),
                                 AudioService.class));
                return true;
            case R.id.download: {
                if ( audioCacheService != null ) {
                    audioCacheService.startDownload( getCurrentUri(), false );
                }
                else {
                    Intent ai = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                    ai.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI",
                                getCurrentUri());
                    ai.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
                    startService(ai);
                }
                return true;
            }
            case R.id.cancel_download: {
                if ( audioCacheService != null )
                    audioCacheService.cancelDownload( getCurrentUri() );
                return true;
            }
            case R.id.delete: {
                if ( audioCacheService != null ) {
                    audioCacheService.deleteCachedFile( getCurrentUri() );
                }
                else {
                    Intent ai = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    ai.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI",
                            getCurrentUri());
                    startService(ai);
                }
                return true;
            }
            case R.id.goto_current_track: { // go to current track
                if (playlist != null) {
                    // Shows the playlist's current track, or a toast when the playlist has none.
                    int playlistPlayingIndex = playlist.getCurrentIndex();
                    if ( playlistPlayingIndex != -1 ) {
                        showTrack( playlistPlayingIndex );
                        return true;
                    }
                    else {
                        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                        return true;
                    }
                }
                else
                    Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG  ).show();
                return true;
            }
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Same rewind as context item 18.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem pitem = playlist.getCurrentItem();
                        if (pitem != null)
                            audioCacheService.setProgress(pitem.uri, 0);
                    }
                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // Without a playlist the screen title is shared.
                String playingText = getTitle().toString();

                if (playlist != null) {
                    String itemText = "";
                    AudioItem pitem = playlist.getItem(trackIndex);
                    if (pitem != null) {
                        String title = pitem.title;
                        String artist = pitem.artist;
                        String album = pitem.album;
                        String date = pitem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Builds "title (artist, album, date) uri" from whatever parts exist,
                        // comma-separated. For example, a title "Intro" with only artist "Host"
                        // and a parsable date gives "Intro (Host, <date>) <uri>".
                        itemText += title;
                        if (hasArtist || hasAlbum || hasDate) {
                            itemText += " (";
                            if (hasArtist) {
                                itemText += artist;
                                if (hasAlbum) {
                                    itemText += ", " + album;
                                    if (hasDate) {
                                        Date pubDate = DateParser.parse(date);
                                        if (pubDate != null) {
                                            itemText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        itemText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemText += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        itemText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    itemText += DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemText += ")";
                        }
                        // The item's uri always follows the text, after one space.
                        itemText += " ";
                        itemText += pitem.uri;
                    }
                    playingText = itemText;
                }
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT,
                               getString(R.string.listening_to, playingText));
                startActivity(share);
                return true;
            }
            case R.id.preferences: {
                // Opens the settings screen; onStart reads the player type again on return.
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    //</editor-fold>

    //<editor-fold desc="Lifecycle - Other">
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved. The playlist comes back from the playlist manager or from the
        // service.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
//</editor-fold>

    //<editor-fold desc="Lifecycle - State">
    @Override
    public void onStart() {
        super.onStart();
        // Keeps an existing playlist, which can be the service's own instance adopted earlier.
        if (null == playlist)
            playlist = Podcast_1596872626_60ebe18ea9_PlaylistManager.getCurrentPlaylist();

        // first of all, show current track if still no track is shown
        if ( playlist != null ) {
            if ( trackIndex != -1 ) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track_index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track_index != -1)
                        showTrack(track_index);
                }
            }
        }
        // get player type preference immediately on start
        streamMode=PodcastPreferences.getPlayerType(this);
        // The player service is bound only, without startService, so it is started explicitly only
        // when playback begins in startAudioService.
        if (!serviceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev455392.app1073054.audio.action.START", null,
                                           getApplicationContext(),
                                           AudioService.class);
            bindIntent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE",
                                2);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When the binding is
        // still present, the cache files are selected and merged again directly.
        if ( ! cacheBound && ! cacheBindRequested) {
            cacheBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.START", null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
            startService(bindIntent);
            bindService(bindIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else {
            if (cacheBound && null != audioCacheService) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1596872626_60ebe18ea9_cache.dat");
            }
        }

        // Each receiver is created and registered once per start; onStop unregisters it and clears
        // the field.
        if ( null == audioServiceReceiver ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if ( null == fileDownloaderReceiver ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev455392.app1073054.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.mivorio.dev455392.app1073054.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.FileDownloader.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if ( fileDownloaderReceiver != null )
                broadcastManager.registerReceiver( fileDownloaderReceiver, filter );
        }

        if ( null == audioCacheReceiver ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADING" );
            filter.addAction( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if ( audioCacheReceiver != null )
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        // Before the connections arrive this only looks the bar up; the audio connection calls it
        // again once the service is there.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onNewIntent(Intent intent) {
        // Takes over the new intent, so later getIntent calls in onStart see it. The manager's
        // playlist replaces ours when it exists, then the requested track is shown.
        if (intent != null) {
            setIntent(intent);
            Playlist savedPlaylist = Podcast_1596872626_60ebe18ea9_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
                playlist = savedPlaylist;
            }
            int track_index = intent.getIntExtra("TRACK_INDEX", -1);
            if (track_index != -1)
                showTrack(track_index);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving runs before unbinding, while the cache service reference is still set.
        AudioCacheService.requestSave(this, audioCacheService);
        // Flags are reset together with unbinding, so the next onStart binds again.
        // A bind still waiting for its connection, or connected with an empty reference, is
        // undone too.
        if (serviceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // As with the player, a pending or empty cache binding is released too, so the next
        // onStart binds afresh.
        if ( cacheBound || cacheBindRequested ) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != fileDownloaderReceiver) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (null != audioCacheReceiver) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Cleared with the view lookups so they are found again on the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //</editor-fold>

    //<editor-fold desc="Lifecycle - Ads">
    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same container used in onCreate once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, mainLayout);
    }
//</editor-fold>

    //<editor-fold desc="Navigation">
    @Override
    public void onBackPressed() {
        // The activity is finished before the base back handling runs.
        finish();
        super.onBackPressed();
    }
    //</editor-fold>
}
