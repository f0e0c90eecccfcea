/*
 * Runs an audio playlist screen: a list of tracks plus play, pause, previous, next, shuffle and
 * repeat controls. Playback is done by a bound AudioService, which this screen drives through
 * start-service intents and which reports back through local broadcasts. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded or expanded by the
 * PlaylistManager service, whose playlist is read from a shared static slot when
 * PlaylistManagerReceiver hears back. Each arriving playlist is reconciled with the service's and
 * pushed into the adapter. onStart binds the service and registers receivers; onStop unbinds,
 * unregisters and saves the playlist file. Shuffle and repeat choices are kept in shared
 * preferences and mirrored onto both the local and the service playlist.
 */
package com.mivorio.dev455392.app1073054;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * host for the list adapters, so row taps arrive in onItemClick and row menus in
 * onCreateContextMenu with the row position.
 */
public class Audioplayer_1589647709_27e124aefb extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener, EpisodeListAdapter.ClickHost,
        EpisodeListAdapter.ContextHost {
    /**
     * Local broadcast manager obtained in onCreate; every receiver registered through it in
     * onStart is unregistered through it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar color received from onToolbarSwatchReady, also painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirror of whatever setTrackTitle last showed, kept even when the title view is missing.
     * Several paths compare it with the no_track string to decide whether the title may be
     * overwritten, and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * -1 means the string id has not been looked up yet; onCreate fills it once.
     */
    int appNameRes = -1;
    /**
     * Sound type (one of the DIALOG_SET_* codes) and list row waiting on a permission answer or on
     * the write-settings screen. Both are -1 when nothing is pending and are reset after every
     * grant, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a quick second message replaces the text of the first
     * instead of making a new toast.
     */
    private Toast toast = null;
    /**
     * Starting tint for the transport buttons and the title and time labels, kept until applyTheme
     * replaces it.
     */
    private int tintColor = -536870913;
    /**
     * Starting tint for the shuffle and repeat indicators; applyTheme sets it from the toolbar
     * theme's secondary color or to tintColor.
     */
    private int accentTint = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds. Together with serviceBound
     * it stops onStart from binding twice and lets onStop unbind a connection that has not
     * reported back yet.
     */
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu sound and share actions; each also guards its handler in
     * onContextItemSelected, and the ringtone entry additionally needs a phone radio.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the options menu pins share as an always-visible icon; when false the share item
     * is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick; it is flipped after each tick.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity, so posted work runs on the UI thread; track-info results from
     * background loaders come back through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate, -1 if no display was found.
     */
    private int displayRotation = -1;
    /**
     * Row requested through the AutoPlayTrack launch extra, or -1. It is used once, by
     * onServiceConnected or setupAdapter, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Views looked up lazily; each setter re-finds its view while the field is null, and onStop
     * clears titleView and seekBar so they are fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Binding callbacks for AudioService. On connect the service becomes reachable, the controls
     * are synced, the local and service playlists are reconciled and any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef, which
            // only works when the service returns that binder type; later code still checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist hand-over, so while the service still holds another
            // playlist the controls first show the idle state.
            updateSeekBar();

            // A service left paused on this playlist resumes the flashing elapsed-time label.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If we loaded the playlist
            if (playlist != null && audioService != null) {
                // matches decides whether the service's list is the same playlist; an empty
                // service list is treated like having none and gets ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // The service has a non-empty playlist that is the same as the one we loaded, use it
                        playlist = servicePlaylist;
                        // Each time a playlist is handed over or adopted, playerType is set to 0
                        // and autoplay is switched off. The same pair follows most setPlaylist calls in
                        // this class.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist or it's empty, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit row from the launch intent wins over the generic pending request,
                // which starts at row 0. Both are cleared after one use, so a later reconnect does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn because getShuffleMode and getRepeatMode can fall back to the
            // now-reachable service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy or a
            // new connection replaces it.
            serviceBound = false;
        }
    };

    /**
     * cacheBound mirrors the cache service connection; cacheBinder is cleared on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheHandle cacheBinder;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Binding callbacks for AudioCacheService. On connect the service reference is stored and
     * pointed at its data files, the shared file first and then this activity's own; on disconnect
     * only the flag and cacheBinder are cleared, leaving audioCacheService set.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1589647709_27e124aefb_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Drives the flashing elapsed-time label used while paused: each tick runs this runnable,
     * which applies labelVisible and then flips it, so the label alternates hidden, shown, hidden.
     * stopBlinking halts the helper and forces the label visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Needed because the label is looked up lazily and may still be null when ticks start.
            if (Audioplayer_1589647709_27e124aefb.this.currentTimeView != null) {
                Audioplayer_1589647709_27e124aefb.this.currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Turns AudioService broadcasts into screen updates. Every broadcast is ignored unless the
     * service holds a playlist matching this screen's, so playback of another list never repaints
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the extra is missing or names no PlaybackState, so the
                // service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing a track: show its title, show pause, stop any blink and zero the
                    // bar and label before the new track's position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        Audioplayer_1589647709_27e124aefb.this.setCurrentTimeText("0:00");
                        break;

                    // Stopped: clear progress, show play and stop blinking.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked only when it is not already no_track. Example: an
                        // old track name becomes empty, while a no_track label stays as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: a full resync, which also sets the bar's max and the total time and
                    // starts the one-second progress poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused: show play and flash the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position feeds both the bar's progress and the elapsed label, so
                // it must use the same units as the duration set as the bar's max.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    Audioplayer_1589647709_27e124aefb.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.NOW_PLAYING_TEXT");

                // An empty or missing text falls back to no_track. A real text arriving while the
                // service is stopped becomes an empty title, unless the current title is no_track
                // or unset, in which case the real text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev455392.app1073054.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app1073054.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to PlaylistManager results. The manager's playlist is read from the static
     * getLoadedPlaylist slot, then adopted with the user's shuffle and repeat modes, reconciled
     * with the service and pushed into the adapter. A NOT_LOADED answer falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistChanged is true when the service has no playlist or one matching the
                // current local playlist, so only then is the new list given to it; a service
                // holding some other playlist is left alone.
                boolean playlistChanged = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        playlistChanged = true;
                    }
                }
                // The modes are read before the swap, since both getters can fall back to the
                // outgoing playlist's modes, and are then copied onto the incoming one.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Use the loaded playlist from now on
                Playlist loadedPlaylist = Audioplayer_1589647709_27e124aefb_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // reconcileServicePlaylist compares the service list with the playlist field,
                    // so the field must be assigned first.
                    reconcileServicePlaylist(playlist);

                    // Update the recycler view adapter
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the adopted playlist back to its file; this also puts it into the
                    // manager's shared slot.
                    savePlaylistFile();
                    // audioService is non-null here because playlistChanged only becomes true
                    // inside the null check above.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Resync the controls now that isPlaylistPlaying may have changed, and restart
                    // blinking for a paused session.
                    updateSeekBar();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: ask the manager to build the playlist from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, except that no save is started here, since
                // the expand request already set SAVE_AFTER_EXPANDING, and the refresh spinner is
                // hidden even when no playlist came back.
                boolean playlistChanged = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        playlistChanged = true;
                    }
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1589647709_27e124aefb_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Use the loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    reconcileServicePlaylist(playlist);

                    // Update the recycler view adapter
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There was an exception loading, saving or expanding the playlist
                String resultString = intent.getStringExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.STATUS");
                if (resultString != null) {
                    PlaylistStatus lastStatus = PlaylistStatus.valueOf(resultString);
                    switch (lastStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created in onCreate; the layout manager is also used to save, restore and jump the scroll
     * position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Polls the service once a second while it plays: copies the position into the bar and the
     * elapsed label, then reschedules itself on the seek bar only while isPlaying holds, so the
     * loop ends by itself when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audioplayer_1589647709_27e124aefb.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // A position of -1 is still passed to setProgress, which ProgressBar
                        // clamps to its minimum; the label shows 0:00.
                        seekBar.setProgress(position);
                        Audioplayer_1589647709_27e124aefb.this.setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audioplayer_1589647709_27e124aefb.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText is stored before the view is touched, so the text survives a missing view and is
     * saved with the instance state. The view is found on first use; playTrack and onStop null it
     * to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Does nothing while the elapsed-time view has not been looked up, so blinking only stops once
     * that label exists.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Unlike updateSeekBar this leaves the bar's max, the total time and the enabled state alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Central resync of the bar, labels, title and buttons from the service. With no service, or a
     * service on another playlist, everything returns to idle; otherwise the bar is enabled and,
     * once the track is prepared, sized to its duration and moved to the current position. The
     * view is re-found and the change listener reinstalled on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration becomes the bar's max, so progress values and POSITION_CHANGED
                    // broadcasts share its units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it reads no_track, so an
                    // error or status message set earlier stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;

                    // -1 from the service means no position yet and shows as 0:00; the same rule
                    // applies to the duration below.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    Audioplayer_1589647709_27e124aefb.this.setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    Audioplayer_1589647709_27e124aefb.this.setTotalTimeText(timeText);

                    // Starts the one-second poll only while playing; progressUpdater keeps itself
                    // going from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Not prepared yet: the bar stays at zero and keeps its previous max until a
                    // Playing broadcast resyncs it.
                    seekBar.setProgress(0);
                }

                // Only user drags act. The service is asked to seek only while it holds this
                // playlist, but the elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                // Only seek when the service is playing this playlist
                                audioService.seekTo(progress);
                            }
                            Audioplayer_1589647709_27e124aefb.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Button state is taken from the service last, after the earlier steps.
                boolean isPlaying = audioService.isPlaying();
                Audioplayer_1589647709_27e124aefb.this.updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this screen's, whatever its playback
     * state, so paused and stopped sessions count too. False with no service or no local playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another list still shows the play button here. Example: isPlaying true
        // but a different service playlist gives false, so play is visible and pause is gone.
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts playback of a row. The local cursor moves first, even when nothing else can happen.
     * The item is read from the adapter, and only with both an item and a service is the playlist
     * handed over and a play intent sent with the row as TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null adapter gives no item, so nothing is played.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            // The intent targets the running service's own class and its own play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear this so it will be refreshed
            titleView = null;

            // When not bound, the same play intent is used to bind and onServiceConnected does the
            // resync; when bound the resync happens now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Called once a stream-statistics lookup has an answer. It forgets the in-flight task and
     * then, on the UI thread, removes the progress dialog, fills the trackInfo fields and shows
     * the info dialog; artist, album and year are blanked because only statistics come with this
     * path.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_INFO);

                    String shoutcastText;
                    // != compares references, so only the very object ListenerStats.empty()
                    // returned counts as no statistics.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream song title is appended after a blank line. Example:
                        // item "Radio" with song "Tune" gives "Radio", two line separators, then
                        // "Tune".
                        trackInfoTitle = stats.getSongTitle().length() > 0
                                ? audioItem.title + newLine + newLine + stats.getSongTitle() : audioItem.title;

                        // Any non-zero status reads as online. The five statistic lines are joined
                        // with the platform line separator.
                        String online = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);

                        shoutcastText = online + newLine + current + newLine + peak + newLine + max + newLine + bitrate;
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A newly filled dialog opens at the top of its scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared static checker whether the "material" parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int theme) {
        // barColor -1 leaves the controls background unchanged; the theme value goes straight to
        // applyTheme, where -1 means use the toolbar theme's foreground.
        if (barColor != -1) {
            toolbarColor = barColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(theme);
    }

    /**
     * Tints the player chrome: transport buttons, title and time labels get tintColor, while
     * shuffle and repeat indicators get accentTint. Passing -1 derives tintColor from the toolbar
     * theme attribute, and an attribute id of 0 keeps the previous tint.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int id = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                tintColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainStyle(this, id));
            }
        } else {
            tintColor = color;
        }

        // accentTint starts equal to tintColor and is replaced by the theme's secondary color when
        // the toolbar theme attribute exists, with tintColor passed along to getSecondaryColor.
        accentTint = tintColor;
        int id = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainStyle(this, id), tintColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(tintColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(tintColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589647709_27e124aefb_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void expandPlaylist() {
        // Asks the PlaylistManager service to rebuild the playlist from resources. A new playlist
        // shell with this screen's id, automatic load mode, current modes and owner class goes
        // into the manager's shared slot, and the request names the four resource arrays, the JSON
        // file and that the result be saved. The refresh spinner stays up until an EXPANDED or
        // expansion ERROR broadcast hides it.
        Intent intent = new Intent("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1589647709_27e124aefb_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1589647709_27e124aefb/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audioplayer_1589647709_27e124aefb_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589647709_27e124aefb_track_files);
        intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589647709_27e124aefb_track_titles);
        intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589647709_27e124aefb_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589647709_27e124aefb_track_types);
        intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", "Audioplayer_1589647709_27e124aefb_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void setupAdapter() {
        // Binds the current playlist to the list: the adapter is created once and afterwards only
        // given the new playlist, then the saved scroll row is restored. A pending autoplay fires
        // only if the service is stopped, or paused on another playlist, so an active session is
        // not interrupted.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589647709_27e124aefb));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        restoreScrollPosition();

        // Without a playlist or a service the autoplay fields are left untouched for
        // onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not it played, so a busy service makes the
                // request lapse.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // No autoplay pending: return before the shared clear below.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist this screen shows; it is replaced whenever the manager delivers a new one and
     * is handed to the service through setPlaylist.
     */
    private Playlist playlist;

    /**
     * Background cache sync task; onStop cancels it.
     */
    private Audioplayer_1589647709_27e124aefb.CacheSyncTask cacheSyncTask;

    /**
     * Set from the service binders on connect; many paths check them for null because the services
     * may not have connected yet.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private SharedPreferences getAudioPrefs() {
        // Named preference file, separate from this activity's own getPreferences file; it holds
        // REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev455392.app1073054.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Try to get the mode that the user set the last time they changed it
        Playlist.RepeatMode repeatMode = readRepeatMode();
        // readRepeatMode returns OFF when nothing was ever saved, so the playlist and service
        // fallbacks are only reached when the preferences object is null.
        if (repeatMode == null) {
            // Try for the loaded playlist mode
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // An unknown stored name makes valueOf throw.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private void saveScrollPosition() {
        // Saves the first fully visible row, or 0 when none is, into this activity's own
        // preferences, along with the playlist's player state and current index. Only listIndex is
        // read back, by restoreScrollPosition; commit writes synchronously.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Jumps to the saved row, or row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so callers tell them apart by the button id;
        // back or an outside tap goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Try to get the mode that the user set the last time they changed it
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        // As with repeat, readShuffleMode falls back to SEQUENTIAL when nothing was saved, so the
        // other fallbacks matter only when preferences are unavailable.
        if (shuffleMode == null) {
            // Try for the loaded playlist mode
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // An unknown stored name makes valueOf throw.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        // We set it on both our local playlist and the service playlist if we have one
        if (playlist != null) {
            // Turning shuffle on reshuffles the local playlist; turning it off only changes the
            // mode, leaving the current order.
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameItems says it differs from the
                // local one, or when there is no local playlist.
                boolean shuffleService = playlist != null ? !servicePlaylist.hasSameItems(playlist) : true;
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Then the indicator is redrawn, the choice committed to PLAYLIST_MODE and a toast shown
        // when a message is given.
        updateShuffleIndicator(newShuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL and any other mode reset the plain shuffle icon with the accent tint;
            // SHUFFLE keeps the current icon and switches to the main tint, which marks shuffle as
            // on.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        // Applies a repeat choice to the service, the local playlist and the indicator, commits it
        // to REPEAT_MODE and shows a toast only when a message is given.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF uses the plain icon in the accent tint; ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both ending in the main tint, which marks repeat as on.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylistFile() {
        // Saves the current playlist to its JSON file through the PlaylistManager service; the
        // playlist goes into the manager's shared slot and the SAVE intent carries only the file
        // name.
        Intent intent = new Intent("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1589647709_27e124aefb_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", "Audioplayer_1589647709_27e124aefb_playlist.json");

        Audioplayer_1589647709_27e124aefb_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void showToast(String toastMessage) {
        // Empty or null messages are dropped.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRingtoneWithPermission(int soundType, int trackIndex) {
        // Sets a track as a system sound once the storage write permission is held. The sound type
        // doubles as the permission request code, so onRequestPermissionsResult can tell which
        // sound was meant, and type and row wait in the pending fields. When the system wants a
        // rationale a confirm dialog comes first, and Cancel or back clears the pending pair.
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1589647709_27e124aefb.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Permission already held: map the DIALOG_SET_* code to the matching RingtoneManager
            // type and run it now, then clear the pending pair. Example: DIALOG_SET_ALARM_SOUND
            // (3) becomes TYPE_ALARM.
            switch (soundType) {
                case DIALOG_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case DIALOG_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case DIALOG_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant for system settings exists, so the result is true
        // there.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        // Explains the need and, on OK, opens the system screen that grants write-settings to this
        // package; onActivityResult with REQUEST_WRITE_SETTINGS then resumes with the pending type
        // and row. Cancel or back clears them.
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app1073054"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasCellularService() {
        // True when the device reports a phone radio, and also when no TelephonyManager is
        // available.
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Last checks before handing the item to SetRingtoneService: external storage mounted, a
        // playlist present and a valid row. Live streams are refused, and ringtones are refused on
        // devices without a phone radio; each refusal is a long toast naming the reason.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range row gives the could-not-get-item
                // toast.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName throws for unknown types, but only the three
                        // RingtoneManager types reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        final int soundTypeNameId;

        // Any type other than alarm, ringtone or notification throws IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeNameId);
    }

    private void loadPlaylist(long maxPlaylistAgeMillis) {
        // Asks the PlaylistManager to load the saved JSON playlist with a maximum acceptable age.
        // onCreate passes 0 when a track-info dialog is open or waiting and one day otherwise, and
        // onRestart passes one day.
        Intent intent = new Intent("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1589647709_27e124aefb_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", "Audioplayer_1589647709_27e124aefb_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds share text as "title (album, artist, year)" from whichever parts are non-empty,
        // appends the URI for shareable URLs and wraps the result in the listening_to string.
        // Example: title Song, artist Band, year 1999 and no album give "Song (Band, 1999)"; a
        // title alone gives "Song". Without a title the bare URI is used, and a null item gives
        // listening_to around an empty string.
        String nowPlayingText = "";

        if (audioItem != null) {
            // An empty title counts as no title.
            String title = audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : null;
            String album = audioItem.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String artist = audioItem.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            String year = audioItem.pubDate;
            boolean hasYear = year != null && year.length() > 0;

            if (title != null) {
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (audioItem.isShareableUrl()) {
                    // A space separates title and URI only when the title is not empty.
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }

                nowPlayingText = title;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * retainingInstance is true between onRetainCustomNonConfigurationInstance and the next
     * onPause. playlistExpandable says whether the playlist comes through the PlaylistManager
     * rather than straight from resources. autoPlayPending asks for row 0 to start once playlist
     * and service are both ready.
     */
    private boolean retainingInstance;
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Ids for the two managed dialogs shown through showDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_INFO = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sound-type codes, used only as permission request codes and switch keys and never passed to
     * showDialog.
     */
    private static final int DIALOG_SET_RINGTONE = 1;
    private static final int DIALOG_SET_NOTIFICATION_SOUND = 2;
    private static final int DIALOG_SET_ALARM_SOUND = 3;

    /**
     * Context-menu group ids; onContextItemSelected dispatches on the group while the item id
     * carries the row position.
     */
    private static final int CONTEXT_GROUP_AUDIO_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_GROUP_AUDIO_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_AUDIO_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_AUDIO_SHARE = 4;
    private static final int CONTEXT_GROUP_AUDIO_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_AUDIO_TRACK_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_AUDIO_TRACK_CACHE = 12;
    private static final int CONTEXT_GROUP_AUDIO_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_AUDIO_TRACK_PLAY = 14;
    private static final int CONTEXT_GROUP_AUDIO_CHOOSE_TRACK = 15;
    private static final int CONTEXT_GROUP_AUDIO_TRACK_PAUSE = 16;
    private static final int CONTEXT_GROUP_AUDIO_TRACK_STOP = 17;
    private static final int CONTEXT_GROUP_AUDIO_TRACK_CLEAR_ERROR = 18;
    private static final int CONTEXT_GROUP_AUDIO_DELETE = 19;

    private void showRefreshAction() {
        // Expands the refresh item's action view as a spinner. If the menu has not been built yet,
        // the request is stored in progressPending and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the spinner if the item exists and drops any stored request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * refreshMenuItem is null until the menu is built, or when refresh was removed.
     * progressPending and needRefreshAction survive recreation through the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;

    @Override
    public void onClick(View v) {
        // Handles the control bar. Play hands the playlist to the service and plays its current
        // row, or row 0 without a playlist; pause and stop just send the service's actions.
        // Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds this playlist; otherwise
                // they only move the local cursor and redraw the rows so each row's current state
                // follows it.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions are ignored.
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        // Builds the row menu. Each item's id is the row position and its group the action, which
        // is how onContextItemSelected decodes the choice. Invalid rows get no entries, and a row
        // whose item is null gets the generic header and no track-info entry.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem audioItem = playlist.getItem(itemPosition);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_AUDIO_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without a phone radio get no ringtone entry.
            if (ringtoneMenuEnabled && hasCellularService()) {
                menu.add(CONTEXT_GROUP_AUDIO_SET_AS_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_AUDIO_SET_AS_NOTIFICATION_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_AUDIO_SET_AS_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_AUDIO_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes a row menu choice: item id is the row, group id the action. An id of -1 and
        // unknown groups go to super, and every known group returns true.
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case CONTEXT_GROUP_AUDIO_TRACK_INFO:
                    // Storing the item and showing the progress dialog is what starts the lookup,
                    // because prepareDialog launches the loader for DIALOG_GET_INFO.
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(itemPosition);
                        if (trackInfoItem != null) {
                            pendingInfoItem = trackInfoItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_SET_AS_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Write-settings permission comes first; once it is granted,
                        // setRingtoneWithPermission checks the storage permission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(DIALOG_SET_RINGTONE, itemPosition);
                        } else {
                            requestWriteSettingsPermission(DIALOG_SET_RINGTONE, itemPosition);
                        }
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_SET_AS_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(DIALOG_SET_NOTIFICATION_SOUND, itemPosition);
                        } else {
                            requestWriteSettingsPermission(DIALOG_SET_NOTIFICATION_SOUND,
                                    itemPosition);
                        }
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_SET_AS_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(DIALOG_SET_ALARM_SOUND, itemPosition);
                        } else {
                            requestWriteSettingsPermission(DIALOG_SET_ALARM_SOUND, itemPosition);
                        }
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemPosition);

                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_TRACK_CACHE_AND_PLAY:
                    // Downloads a remote, non-live track and plays it afterwards. A play intent
                    // for AudioService (row, player type, playlist id, manager prefix, title) and
                    // a load intent for the saved playlist are wrapped in PendingIntents with two
                    // separate request codes, so the system keeps them distinct; the play one goes
                    // to the cache service, directly when connected or inside a DOWNLOAD intent.
                    boolean streamClicked = false;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", itemPosition);
                            intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1589647709_27e124aefb_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev455392.app1073054.extra.TITLE", title);
                            }

                            Intent loadIntent = Audioplayer_1589647709_27e124aefb_PlaylistManager.createLoadIntent(this, "Audioplayer_1589647709_27e124aefb_playlist.json");

                            intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                streamClicked = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    if (streamClicked) {
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_TRACK_CACHE:
                    // Plain download without autoplay: a direct call when the cache service is
                    // connected, otherwise a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_TRACK_CANCEL_DOWNLOAD:
                    // Cancelling needs the connected cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_TRACK_PLAY:
                case CONTEXT_GROUP_AUDIO_CHOOSE_TRACK:
                    playTrack(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_GROUP_AUDIO_TRACK_PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(itemPosition)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_TRACK_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(itemPosition)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_TRACK_CLEAR_ERROR:
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        // For the current track the service is also rewound. In both cases the
                        // saved play position for the item key is reset to 0 and the rows are
                        // redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemPosition)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(itemPosition), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(itemPosition), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_GROUP_AUDIO_DELETE:
                    // Deletes the cached copy, directly when the cache service is connected or by
                    // a DELETE intent otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type set by setRingtoneWithPermission. A grant uses the
        // pending row; a refusal does nothing. The pending pair is cleared for every code,
        // including those passed to super.
        switch (requestCode) {
            case DIALOG_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case DIALOG_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case DIALOG_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // continue into the storage permission step; otherwise drop the pending pair.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the music controls, wires the buttons to onClick, sets up
        // the list, restores saved state and then gets a playlist, either by asking the
        // PlaylistManager or by building one from resources at once.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589647709_27e124aefb_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Not null-checked: the layout must contain the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameRes holds the app name's string id, which AppInfo.getAppNameRes returns. It is
        // passed back to AppInfo.getAppName when building share text.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Restore state
        boolean needToLoad = false;
        // Restores the track-info dialog state, the status title and the menu flags written by
        // onSaveInstanceState. A saved pending info item means the dialog was still waiting for a
        // loader.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needToLoad = pendingInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. Any other value is played once the service connects
            // or the adapter is set up. A recreated page does not play it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is requested from it and any other is
        // built from the resource arrays now. If it is busy, only the flags are set and the
        // spinner shown, and PlaylistManagerReceiver handles its result.
        if (!Audioplayer_1589647709_27e124aefb_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589647709_27e124aefb_track_types, R.array.Audioplayer_1589647709_27e124aefb_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: an open or pending info dialog gives a maximum age of 0; otherwise
                // DAY_IN_MILLIS, 86,400,000 ms.
                long maxPlaylistAgeMillis = showingTrackInfo || needToLoad ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1589647709_27e124aefb/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audioplayer_1589647709_27e124aefb_track_files,
                        R.array.Audioplayer_1589647709_27e124aefb_track_titles,
                        R.array.Audioplayer_1589647709_27e124aefb_track_descriptions,
                        R.array.Audioplayer_1589647709_27e124aefb_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; a recreated screen keeps the ones
                // restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589647709_27e124aefb_track_types, R.array.Audioplayer_1589647709_27e124aefb_track_files);
            }
            if (Audioplayer_1589647709_27e124aefb_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 lets applyTheme take its tint from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned as an icon when enabled. The refresh item is kept only when
        // needRefreshAction is set, and keeping it also replays a spinner request made before the
        // menu existed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for items handled here; everything else also goes to super.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only to a valid current index; otherwise a toast says there is no
                // current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list can return to it, then the
                // playlist is expanded again.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a loaded playlist; without one the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share prefers the service's now-playing text, unless it reads no_track, plus the
                // URL when shareable; then the local current item; and finally listening_to with
                // the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle change applies here but handled stays false, so super also sees the
                // item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info loader, forgets the pending item, drops the service reference
        // and stops the blink timer.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row on every pause so setupAdapter can restore it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Releases what onStart took: saves an expandable playlist when the manager is not already
        // saving or expanding, cancels the cache sync, unbinds the service, unregisters the three
        // receivers, forgets cached views and hides the spinner.
        super.onStop();

        if (playlistExpandable && !Audioplayer_1589647709_27e124aefb_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are found again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private AudioServiceReceiver audioReceiver;

    @Override
    public void onStart() {
        // Reads the player preference, binds to AudioService with a START intent unless a bind is
        // already live or pending, registers the service, ringtone and playlist receivers once
        // each, and resyncs the controls.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1073054.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app1073054.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service has not connected yet this shows the idle state; onServiceConnected
        // repeats the sync.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // On return to an expandable playlist the ad is refreshed and the manager's last status
        // decides: after an expansion the list is expanded again, after a save it is reloaded
        // accepting a file up to a day old.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audioplayer_1589647709_27e124aefb_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxPlaylistAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys match those read in onCreate. The info dialog's scroll offset is read live from its
        // view while the dialog is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            // The pending item is saved only while a lookup is waiting, so onCreate can tell a
            // lookup was interrupted.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The info dialog's view is inflated here and kept in
        // trackInfoView for prepareDialog to fill; closing it by OK or cancel clears
        // showingTrackInfo. Cancelling the progress dialog stops the running loader and removes
        // the dialog.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GET_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;

                // Indeterminate spinner with a message, since the loaders report no progress
                // value.
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog and the field clears run only when a loader exists.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so each showing is refilled from the fields or starts a new
        // lookup.
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /**
     * Fills the info dialog's view from the trackInfo fields, or starts the loader for the
     * progress dialog.
     */
    private void prepareDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Each optional section (artist, album, year, stream statistics, description)
                    // shows its heading, divider and text only when its field is non-empty, and
                    // hides all three otherwise.
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutHead != null) {
                            shoutHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutTextView != null) {
                            shoutTextView.setText(trackInfoShoutcast);
                            shoutTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutHead != null) {
                            shoutHead.setVisibility(View.GONE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.GONE);
                        }
                        if (shoutTextView != null) {
                            shoutTextView.setVisibility(View.GONE);
                        }
                    }

                    View descHead = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHead != null) {
                            descHead.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // Posted to run after this pass, so the restored offset applies to the
                            // newly set text.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHead != null) {
                            descHead.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing this dialog starts the loader. Live streams get only listener statistics,
            // and only if the last fetch for the same URI did not fail. Assets are read through an
            // AssetFileDescriptor, and other items by URI. With no item, the dialog is removed and a toast says so.
            case DIALOG_GET_INFO:
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        // Live streams only get listener statistics, and only if the last attempt didn't fail
                        if (isNewHtml(infoItem.uri)) {
                            pendingInfoItem = infoItem;
                            // Success goes to the load-listener helper; failure remembers the URI
                            // in lastBadHtml so the next request skips the fetch and opens the
                            // dialog with empty statistics.
                            AudioLoader.Listener statsListener = new AudioLoader.Listener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    new Audioplayer_1589647709_27e124aefb_TrackInfoLoadListener(Audioplayer_1589647709_27e124aefb.this, infoItem).onStatsLoaded(stats);
                                }

                                @Override
                                public void onStatsFailed() {
                                    lastBadHtml = infoItem.uri;
                                    showTrackInfo(infoItem, ListenerStats.empty());
                                }
                            };
                            AudioLoader task = new AudioLoader(statsListener);
                            infoTask = task;
                            // infoTask keeps the running task so the progress dialog's cancel and
                            // onDestroy can stop it.
                            task.execute(new String[]{infoItem.uri});
                            return;
                        }
                        // A URI that failed last time opens the dialog straight away with empty
                        // statistics.
                        showTrackInfo(infoItem, ListenerStats.empty());
                        return;
                    }

                    pendingInfoItem = infoItem;
                    // Metadata answers come back through helper objects posted on the UI thread:
                    // success passes artist, album and year, failure posts the dialog runnable.
                    MetadataLoaderTask.Listener listener = new MetadataLoaderTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Audioplayer_1589647709_27e124aefb_TrackInfoDialogCallback(Audioplayer_1589647709_27e124aefb.this, infoItem).onTrackInfo(new TrackInfo(artist, album, year));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onMetadataFailed() {
                            handler.post(new Audioplayer_1589647709_27e124aefb_TrackInfoDialogRunnable(Audioplayer_1589647709_27e124aefb.this, infoItem));
                        }
                    };

                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = infoItem.uri;
                            // A recreated page may still wait for its list; the folder is its id.
                            String folder = playlist != null ? playlist.folder : "Audioplayer_1589647709_27e124aefb/playlist_0";
                            // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; an empty folder
                            // opens the uri as given.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is dropped and the dialog
                            // runnable is posted, as for a metadata failure.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1589647709_27e124aefb_TrackInfoDialogRunnable(Audioplayer_1589647709_27e124aefb.this, infoItem));
                            }
                            return;
                        }
                    }
                    // Items that are neither live streams nor assets are read by URI.
                    LocalInfoTask task = new LocalInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{infoItem.uri});
                    return;
                }
                // No item to look up: post the error runnable.
                if (handler != null) {
                    handler.post(new Audioplayer_1589647709_27e124aefb_ShowTrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Track-info dialog state, kept across recreation by the instance state. showingTrackInfo is
     * true while the info dialog should be up; pendingInfoItem is the item a lookup is running or
     * waiting for.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last stream whose statistics failed; volatile so each thread reads the latest
     * write.
     */
    volatile String lastBadHtml;
    AudioItem pendingInfoItem;
    /**
     * Running loader, typed as MetadataLoaderTask, to which the stats, asset and local loaders are
     * all assignable, so one cancel covers any of them.
     */
    MetadataLoaderTask infoTask;

    /**
     * Texts for the info dialog's sections; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Forgets the in-flight track-info request once its answer has come.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Pushes the trackInfo fields into the info dialog's view, when it is showing.
     */
    void updateTrackInfo() {
        prepareDialog(DIALOG_TRACK_INFO);
    }

    /**
     * A newly filled info dialog opens scrolled to its top.
     */
    void updateControls() {
        trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String html) {
        // True for a non-null string other than the last failed URI; null gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible
    private void reconcileServicePlaylist(Playlist loadedPlaylist) {
        // Both callers assign the playlist field to loadedPlaylist first, so isIdentical below in
        // effect compares the service list with the loaded one. A service list that neither is
        // identical nor matches makes the method return without any hand-over. In every other case
        // the service's playback state is copied over and the loaded list handed to the service;
        // without a service playlist it is handed over directly.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Comparison state is prepared before isIdentical runs. Keep this call directly ahead
                // of the comparison.
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched in the loaded list, first as an
                    // item and then by URI. Example: the item sits at 6 in the loaded list, so 6
                    // becomes current; if nothing is found, the loaded list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // False for a null or empty name or with no cache service; otherwise true when that name
        // exists under the cache path.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(), path).exists();
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback, returning whether any record changed; onPostExecute then redraws the rows.
     * activity must be assigned before execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1589647709_27e124aefb activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and download permission are read once for the whole pass.
                boolean storageAvailable = CachePrefs.isCacheAvailable();
                boolean downloadAllowed = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of a current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Marked cached but the file or storage is gone: drop the keep
                                // flag.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeepInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the status read before the updates above. Queued remote
                                // non-live items start downloading when downloads are allowed; a
                                // PLAYING or STREAMING status on a row that is not the service's
                                // current one becomes STOPPED.
                                CacheItem.Status state = cacheItem.status;
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left alone in any other
                            // state.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback statuses are not
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeepInCache(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
