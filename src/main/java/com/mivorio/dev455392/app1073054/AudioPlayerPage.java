/*
 * Drives a playlist screen for its subclass pages, which provide resources, a playlist-manager
 * IntentService and track-info helpers through the abstract methods. The list arrives through the
 * manager's local broadcasts, loaded from the saved file or built from the track arrays, and is
 * saved back in onStop. Playback goes through a bound AudioService whose broadcasts and state
 * refresh the controls via updateSeekBar. usePlaylist swaps in the service's own copy when it
 * matches, so rows and controls show live state. Track info is a chain: the context menu sets
 * pendingInfoItem, dialog 3's onPrepareDialog starts a loader, and the answer fills fields that
 * dialog 2 shows and that survive recreation.
 */
package com.mivorio.dev455392.app1073054;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio player screen of the pages Audioplayer_1589649709_be856c1af9 and
 * Audioplayer_1589650545_40badc81a0. Its list comes from the page's playlist manager: a saved
 * playlist file is loaded, and without one the manager builds the list from the page's track
 * arrays and saves it; the page saves its list again when it stops. The bound AudioService plays
 * it. A row's context menu shows the track's info: dialog 3 while the loader runs, then dialog 2.
 * Each page names its resources, its manager and the helper classes its track-info answers run
 * through.
 */
public abstract class AudioPlayerPage extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Prefix of every extra key sent to the manager.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.";
    /**
     * Dialog ids for showDialog: the activity keeps each dialog once created, so onPrepareDialog
     * runs on every show, and removeDialog is needed before it is built again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_INFO = 3;
    /**
     * Menu group that marks the track-info items; each item's id carries its row position.
     */
    private static final int CONTEXT_GROUP_AUDIO_TRACK_INFO = 6;

    /** The page's title string. */
    abstract int getTitleRes();

    /** The page's row layout. */
    abstract int getRowLayout();

    /** The page's track arrays: files, titles, descriptions, types. */
    abstract int[] getTrackArrays();

    /** The action and broadcast prefix of the page's manager ("...<Page>.PlaylistManager."). */
    abstract String getManagerPrefix();

    abstract Class<? extends IntentService> getManagerClass();

    abstract Intent createLoadIntent();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Playlist getCurrentPlaylist();

    /**
     * True while a LOADED or EXPANDED broadcast from the manager is still to come.
     */
    abstract boolean isLoadingOrExpanding();

    /**
     * True while the manager is saving or expanding; onStop then skips its own save.
     */
    abstract boolean isSavingOrExpanding();

    /** The page's helper for the listener figures of a live stream. */
    abstract ListenerStatsTask.Callback newStatsCallback(AudioItem item);

    /** The page's helper for a track's tags. */
    abstract MetadataCallback newMetadataCallback(AudioItem item);

    /** The page's helper for a track whose tags could not be read. */
    abstract Runnable newNoMetadataRunnable(AudioItem item);

    /** The page's helper for a request without a track. */
    abstract Runnable newErrorRunnable();

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks a bind still in flight,
     * so onStart does not bind twice and onStop still unbinds before the connection arrives.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Either the list from the manager or the service's own instance (see usePlaylist); row clicks
     * and prev/next act on it.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * The title last shown; updateSeekBar replaces it with the service's now-playing text only
     * when it is null or the "no track" string, so an error message stays.
     */
    private String statusText;
    private boolean labelVisible;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The track-info state below is saved in onSaveInstanceState and restored in onCreate, so the
     * dialogs come back with the same texts after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The uri for which loadTrackInfo skips the fetch and shows dialog 2 without figures.
     */
    volatile String lastBadHtml;
    AudioItem pendingInfoItem;
    /**
     * The running info loader; cancelling dialog 3 or destroying the page cancels it.
     */
    MetadataLoaderTask infoTask;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * Dialog 2's content, inflated in onCreateDialog; null until the dialog is first built.
     */
    private View trackInfoView;

    /** The service's copy of this page's list, when it has one, carries the live track and state. */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Binding within the process lets the binder hand over the service object itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Run again now that the service is known, so the page can switch to the service's
            // copy of its list and show its state.
            usePlaylist(playlist);
            updateSeekBar();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }
    };

    /** Flips the current-time label while paused. */
    private final BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            View currentTime = findViewById(R.id.time_current);
            // Each run swaps the label's visibility, so repeated runs make it blink.
            currentTime.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
            labelVisible = !labelVisible;
        }
    });

    /** Refreshes position and time once a second while the service plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops rescheduling itself once the service pauses, stops or moves to another list;
            // updateSeekBar starts it again.
            if (audioService != null && isPlaylistPlaying()) {
                showPosition(audioService.getPosition());
                if (audioService.isPlaying()) {
                    handler.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Broadcasts of the service are ignored unless it is on this page's list. */
    private class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service is shared with other pages, so broadcasts about another list are
            // dropped.
            if (!isPlaylistPlaying()) {
                return;
            }
            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                updateSeekBar();
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                // 0 when the extra is missing.
                showPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Empty text falls back to the "no track" string, which updateSeekBar later treats
                // as replaceable.
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** LOADED and EXPANDED bring the list; without a saved one the manager builds it. */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions mean the manager now holds this page's list in getCurrentPlaylist.
            if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                usePlaylist(getCurrentPlaylist());
                updateSeekBar();
            } else if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list that is recent enough: build it from the track arrays.
                expandPlaylist();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleRes());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return new MivorioActivity.ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private String getPlaylistFile() {
        // Named after the subclass, so each page keeps its own saved list.
        return getClass().getSimpleName() + "_playlist.json";
    }

    /** The page's list id, also the asset folder of its tracks. */
    private String getPlaylistId() {
        // A page named X gives "X/playlist_0", and its asset tracks are opened as "X/playlist_0/"
        // plus the item's uri.
        return getClass().getSimpleName() + "/playlist_0";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleRes());

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        musicControlsStub.inflate();
        // All four buttons go to onClick.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // These pages keep no shuffle or repeat mode
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // pendingInfoItem comes back too, so a dialog 3 shown again after recreation has its item
        // for loadTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        // While the manager is busy, its pending broadcast brings the list.
        if (!isLoadingOrExpanding()) {
            // A saved list older than one day is not loaded; the manager then answers NOT_LOADED
            // and the list is built again.
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
        // The volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /** Asks the manager for the saved list, if it is no older than maxAgeMillis. */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = createLoadIntent();
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Seeds the manager with this page's empty list; it adds the tracks of the arrays and saves it. */
    private void expandPlaylist() {
        // The new list has only its id and owner; the manager fills the list it holds, so it is
        // handed over before the request.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = getPlaylistId();
        builder.ownerClassName = getClass().getName();
        setCurrentPlaylist(builder.build());

        int[] arrays = getTrackArrays();
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
        // The arrays are in the order getTrackArrays promises: files, titles, descriptions, types.
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA + "FILENAME", getPlaylistFile());
        // Saving after the build lets the next onCreate load from the file instead of rebuilding.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** The manager saves the list it holds, so it is handed ours first. */
    private void savePlaylist() {
        setCurrentPlaylist(playlist);
        Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null, this, getManagerClass());
        intent.putExtra(EXTRA + "FILENAME", getPlaylistFile());
        startService(intent);
    }

    /** Shows a list of this page: the service's copy of it when the service holds one. */
    private void usePlaylist(Playlist loaded) {
        // A null list, for example when the manager holds none, is ignored and the page keeps what
        // it shows.
        if (loaded == null) {
            return;
        }
        playlist = loaded;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Only a non-empty service list that matches this page's list replaces it, so the rows
            // show the service's current track.
            if (servicePlaylist != null && servicePlaylist.size() != 0 && servicePlaylist.matches(loaded)) {
                playlist = servicePlaylist;
            }
        }
        // The first list creates the adapter; later lists go into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayout()));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind once per start; bindRequested covers the gap before onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered on each start and removed in onStop, so a stopped page gets
        // no broadcasts; the updateSeekBar call below catches up on anything missed.
        IntentFilter audioFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_ERROR);
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioReceiver, audioFilter);

        IntentFilter playlistFilter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            playlistFilter.addAction(getManagerPrefix() + "broadcast." + broadcast);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, since an expand request already saves
        // through SAVE_AFTER_EXPANDING.
        if (playlist != null && !isSavingOrExpanding()) {
            savePlaylist();
        }
        if (serviceBound || bindRequested) {
            // Also unbinds when the bind was only requested, since a pending bind still holds the
            // connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        // The ticker and the blink stop with the page; updateSeekBar in onStart restarts them.
        handler.removeCallbacks(progressUpdater);
        blinkHelper.stop();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            // Stops an info loader still running when the page goes away.
            infoTask.cancel(true);
            infoTask = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /** True when the service's playlist is this page's, whether it plays, pauses or stops. */
    private boolean isPlaylistPlaying() {
        // Guards every use of audioService in the receivers and controls, checking it for null
        // first.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        statusText = title;
        ((TextView) findViewById(R.id.track_title)).setText(title);
    }

    private void showPosition(int position) {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Negative positions show as 0, and the label shows "0:00" for 0 or less.
        seekBar.setProgress(Math.max(position, 0));
        ((TextView) findViewById(R.id.time_current)).setText(position > 0 ? TimeFormat.format(position) : "0:00");
    }

    /**
     * Syncs the controls from the service: title, times, seek bar, buttons, the paused blink and
     * the rows' markers. With no service, or the service on another list, they show no track.
     */
    private void updateSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Short-circuit order keeps audioService from being used when it is null.
        boolean playing = isPlaylistPlaying() && audioService.isPlaying();
        // Removed first so that at most one ticker is queued; it is posted again below only while
        // playing.
        handler.removeCallbacks(progressUpdater);
        if (isPlaylistPlaying() && audioService.isPrepared()) {
            seekBar.setEnabled(true);
            int duration = audioService.getDuration();
            // An unknown duration of -1 sets the bar's maximum to 0 and the total label to "0:00".
            seekBar.setMax(Math.max(duration, 0));
            ((TextView) findViewById(R.id.time_total)).setText(duration != -1 ? TimeFormat.format(duration) : "0:00");
            showPosition(audioService.getPosition());
            // Keeps a title from a broadcast or an error; only null or the "no track" string is
            // replaced.
            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            if (playing) {
                handler.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setEnabled(false);
            showPosition(0);
            ((TextView) findViewById(R.id.time_total)).setText("0:00");
            // While the service is on this list and not stopped, for example still preparing, the
            // title keeps its text.
            if (!isPlaylistPlaying() || audioService.isStopped()) {
                setTrackTitle(getString(R.string.no_track));
            }
        }
        // A new listener on each sync; it checks isPlaylistPlaying again at drag time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a drag seeks, and only while the service is on this list.
                if (fromUser && isPlaylistPlaying()) {
                    audioService.seekTo(progress);
                    showPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Blinks only while paused on this list; otherwise the label is forced visible, because a
        // stopped blink may have left it hidden.
        if (isPlaylistPlaying() && audioService.isPaused()) {
            blinkHelper.start();
        } else {
            blinkHelper.stop();
            findViewById(R.id.time_current).setVisibility(View.VISIBLE);
        }
        if (recyclerView.getAdapter() != null) {
            // The rows redraw to move the current-track marker.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** Hands this page's list to the service and plays the track at position. */
    private void playTrack(int position) {
        // With no list, no service yet or a bad index, the request is ignored.
        if (playlist == null || audioService == null || !playlist.isValidIndex(position)) {
            return;
        }
        playlist.setCurrentIndex(position);
        // The service takes this page's instance, so the receivers and updateSeekBar now treat the
        // service as on this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        startService(intent);
    }

    /** Prev and next step the service when it is on this list, else only the list's current track. */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // Play starts at the list's current track, or at row 0 when none is set (-1).
            playTrack(playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
        } else if (id == R.id.pause && audioService != null) {
            // Pause is ignored until the service is bound.
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (id == R.id.prev || id == R.id.next) {
            if (isPlaylistPlaying()) {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, AudioService.class));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // Without the service on this list, prev and next only move the list's index,
                    // and the next play starts from there.
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // Only usePlaylist assigns playlist, and it also sets an adapter, so the adapter
                // is never null here.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onItemClick(int itemPosition) {
        playTrack(itemPosition);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            menu.setHeaderTitle(playlist.getItem(itemPosition).title);
            // The row position travels as the item id, which onContextItemSelected reads back.
            menu.add(CONTEXT_GROUP_AUDIO_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == CONTEXT_GROUP_AUDIO_TRACK_INFO && playlist != null) {
            // onPrepareDialog of dialog 3 starts the loader for this item.
            pendingInfoItem = playlist.getItem(item.getItemId());
            // onPrepareDialog runs on every show, even of a kept dialog, so each request starts
            // its own loader.
            showDialog(DIALOG_GET_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept so that updateTrackInfo can fill this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so updateTrackInfo stops
                                // writing and a recreated page does not count dialog 2 as shown.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GET_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling dialog 3 stops the loader, forgets the request and removes
                        // the dialog, so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                        }
                        clearTrackInfo();
                        removeDialog(DIALOG_GET_INFO);
                    }
                });
                return infoDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Dialog 2 is refilled from the fields on every show, including one restored after
            // recreation.
            updateTrackInfo();
        } else if (id == DIALOG_GET_INFO) {
            loadTrackInfo(pendingInfoItem);
        }
    }

    /**
     * Starts the loader of dialog 3. A live stream gets its listener figures, unless the last
     * fetch for its uri failed; an asset or another track gets its tags. The page's helpers take
     * the answers.
     */
    private void loadTrackInfo(final AudioItem infoItem) {
        if (infoItem == null) {
            // Posted so that it runs after onPrepareDialog has returned rather than inside it.
            handler.post(newErrorRunnable());
            return;
        }
        if (infoItem.type.isLiveStream()) {
            // With no uri, or the uri whose fetch is on record as failed, dialog 2 opens at once
            // without figures.
            if (infoItem.uri == null || infoItem.uri.equals(lastBadHtml)) {
                showTrackInfo(infoItem, ListenerStats.empty());
                return;
            }
            final ListenerStatsTask.Callback callback = newStatsCallback(infoItem);
            AudioLoader task = new AudioLoader(new AudioLoader.Listener() {
                @Override
                public void onStatsLoaded(ListenerStats stats) {
                    callback.onStatsLoaded(stats);
                }

                @Override
                public void onStatsFailed() {
                    // The loader tells no server answer, so the uri is kept as the failed one:
                    // the next request for it skips the fetch.
                    callback.onError(infoItem.uri, -1);
                    showTrackInfo(infoItem, ListenerStats.empty());
                }
            });
            // Kept so that cancelling dialog 3 or onDestroy can stop it.
            infoTask = task;
            task.execute(infoItem.uri);
            return;
        }

        MetadataLoaderTask.Listener listener = new MetadataLoaderTask.Listener() {
            @Override
            public void onMetadataLoaded(String title, String album, String artist, String year) {
                newMetadataCallback(infoItem).onTrackInfo(new TrackInfo(artist, album, year));
            }

            @Override
            public void onMetadataFailed() {
                // Posted to this page's handler, not run inside the loader's callback.
                handler.post(newNoMetadataRunnable(infoItem));
            }
        };
        if (infoItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            try {
                // Asset uris are relative to the list's folder; after a rotation the list may
                // not have come back from the manager yet.
                task.execute(getAssets().openFd(getPlaylistId() + "/" + infoItem.uri));
                infoTask = task;
            } catch (IOException e) {
                handler.post(newNoMetadataRunnable(infoItem));
            }
            return;
        }
        // Every other type, remote files included, goes to LocalInfoTask with the raw uri.
        LocalInfoTask task = new LocalInfoTask(listener);
        infoTask = task;
        task.execute(infoItem.uri);
    }

    /**
     * Called by the stats helper: dialog 3 gives way to dialog 2 with the item and, when there
     * are any, the stream's listener figures.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        // Cleared at once, so a late cancel of dialog 3 finds no loader to cancel.
        clearTrackInfo();
        // The handler was made with the activity, so the dialog changes run on its thread even
        // when showTrackInfo is called from elsewhere.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_INFO);
                trackInfoTitle = audioItem.title;
                trackInfoShoutcast = "";
                // Compared by reference with the object ListenerStats.empty() returns; only that
                // one skips the figures.
                if (stats != null && stats != ListenerStats.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (stats.getSongTitle().length() > 0) {
                        // A title "Radio" and a song "Song" give "Radio", a blank line, then
                        // "Song".
                        trackInfoTitle = audioItem.title + newLine + newLine + stats.getSongTitle();
                    }
                    // A status of 0 reads as offline; any other value reads as online.
                    trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, stats.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, stats.bitrate);
                }
                // Stream figures carry no tags, so these sections stay hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                updateControls();
                // Set before showDialog, because onPrepareDialog's updateTrackInfo writes only
                // while this is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** Forgets the in-flight track-info request once its answer has come. */
    void clearTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** Pushes the trackInfo fields into dialog 2's view, when it is showing. */
    void updateTrackInfo() {
        // Nothing to fill while dialog 2 is closed or has not been built.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // Posted so that the scroll runs after layout, when the ScrollView knows its content
        // height.
        scroller.post(new Runnable() {
            @Override
            public void run() {
                scroller.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    /** A section of dialog 2 shows only with text. */
    private void showSection(int heading, int line, int textId, String text) {
        // Null or empty text hides the heading, the divider line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** A newly filled dialog 2 opens scrolled to its top. */
    void updateControls() {
        // updateTrackInfo scrolls to this value, so a newly filled dialog 2 starts at the top.
        trackInfoScrollY = 0;
    }
}
