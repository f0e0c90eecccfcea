/*
 * Runs a screen that lists audio tracks and drives their playback through a bound AudioService.
 * The track list is either built directly from string-array resources or, when those tracks need
 * expanding, loaded, expanded and saved by the PlaylistManager service. That service answers
 * through local broadcasts, which PlaylistManagerReceiver turns into a new playlist field and
 * hands on to the audio service. AudioServiceReceiver, a one-second polling runnable and
 * updateSeekBar keep the title, seek bar, times and play/pause buttons in step, and the receiver
 * ignores every broadcast unless the service's playlist matches this screen's playlist. A row's
 * context menu offers ringtone, share, track-info and cache actions, and ringtone setting passes
 * through write-settings and storage permission steps whose pending kind and row are kept in two
 * fields. Binding and receiver registration happen in onStart and are undone in onStop.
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
 * The activity is its own click listener for the transport buttons and indicators, and the
 * PlaylistAdapter host for row taps (onItemClick) and row context menus (onCreateContextMenu).
 */
public class Audioplayer_1589648613_fa1e4bcde7 extends MivorioActivity
                                                                implements View.OnClickListener,
                                                                PlaylistAdapter.ItemClickListener,
                                                                PlaylistAdapter.ItemContextListener,
                                                                EpisodeListAdapter.ClickHost,
                                                                EpisodeListAdapter.ContextHost {

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();


    // For showing track info
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState, restored after layout in populateTrackInfoDialog, and reset to 0
     * whenever fresh info is filled in.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener statistics text built by fillTrackInfo for live streams. An empty string
     * hides the whole statistics section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read when that progress
     * dialog is prepared, and cleared when an answer arrives or the fetch is cancelled. It is
     * saved as a parcelable, so a recreated screen counts as having an info request under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info loader. The progress dialog's cancel listener and onDestroy cancel it through
     * this field, so every loader start stores itself here first.
     */
    MetadataLoaderTask trackInfoTask;
    private View trackInfoView;
    /**
     * Last URI recorded by the stats error path; hasNewHtml compares against it to decide whether
     * a live stream's stats are fetched again. It is saved under the key "LastBad7Html", and
     * volatile makes writes from other threads visible to the UI thread.
     */
    volatile String lastBadHtml;


    // Permissions
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest is -1 when nothing is pending, otherwise the ringtone kind 1 to 3.
     * pendingTrackIndex is -1 or the playlist position that request is for.
     */
    private int pendingTrackIndex = -1;


    // Media fields
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This screen's list. It is replaced wholesale by PlaylistManager broadcasts, swapped for the
     * service's own copy in onServiceConnected when the two match, and stays null while an
     * expandable list is still loading.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every path
     * null-checks it before use.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart stops
     * a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection. When it is null, cache download and delete requests are sent
     * as service intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheHandle binderRef;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible period of the screen.
     */
    private CacheSyncTask syncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Assigned in onCreate. The receivers, onClick and playTrack read its adapter directly, so
     * they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, the next refresh or service connection plays track 0 if the service is free;
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the track resources must be expanded by the PlaylistManager. It gates loading in
     * onCreate, reloading in onRestart and saving in onStop, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested while no refresh menu item existed yet, so
     * onCreateOptionsMenu can start it once the item is there; it is also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the list is
     * expandable.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * One Toast is reused, so each showToast call updates its text and shows it again instead of
     * making another Toast.
     */
    private Toast toast = null;

    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Other code compares it
     * with the no_track string, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Looked up again on every updateSeekBar call and nulled in onStop, so it never holds a view
     * from a destroyed layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * Tint for the transport controls and the "on" state of the indicators; applyThemeColors
     * replaces this starting value in onCreate.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the indicators in their "off" state; applyThemeColors derives it from the toolbar
     * theme.
     */
    private int iconColor = -536870913;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart and playTrack do not bind again while a
     * connection is pending; onStop clears it together with the unbind.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate both adding the context menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, share is forced to show as a toolbar icon; when false, the item is removed from
     * the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on each blinker tick, so the current-time label alternates between shown and hidden.
     */
    private boolean labelVisible = false;

    /**
     * Created when the activity is constructed and used to post track-info results from loader
     * callbacks onto its thread.
     */
    private final Handler handler = new Handler();

    /**
     * Resolved once in onCreate; used for the share text that falls back to the app name.
     */
    int appNameRes = -1;

    private int displayRotation = -1;

    /**
     * Row requested by the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either by onServiceConnected or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;



    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1589648613_fa1e4bcde7_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /*
     * Settings
     */

    private SharedPreferences getPrefs()
    {
        // A named preferences file shared by every instance of this screen, holding the shuffle
        // and repeat modes. It is separate from getPreferences, which holds the list position in
        // an activity-private file.
        return getSharedPreferences("com.mivorio.dev455392.app1073054.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException. Null is returned only if getPrefs returned null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same rules as loadShuffleMode: a missing key gives OFF, and an unknown stored name throws
     * from valueOf.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * The stored preference always wins when prefs exist, because the default in getString makes
     * loadShuffleMode non-null. The playlist, service and SEQUENTIAL fallbacks are reached only
     * when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode: preference first, then the activity list, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /*
     * Saved state
     */

    private void saveListPosition()
    {
        // Runs from onPause and before a refresh; with no layout manager there is nothing to
        // record.
        if (layoutManager == null)
            return;

        // NO_POSITION comes back when no row is fully visible, for example with an empty list, and
        // 0 is stored instead so the later scrollToPosition stays in range.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION)
            pos = 0;

        // getPreferences is private to this activity class, so list positions of different screens
        // do not collide.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the position is on disk before onPause returns.
                editor.commit();
            }
        }
    }

    private void restoreListPosition()
    {
        // Only listIndex is read back; a missing key scrolls to the top.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int pos = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved JSON list. maxAgeMilliseconds is passed
     * through unchanged: onCreate sends 0 or one day, and onRestart sends one day. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.action.LOAD", null, this, Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", "Audioplayer_1589648613_fa1e4bcde7_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Rebuilds the list from the track resources through the PlaylistManager. An empty playlist
     * carrying this screen's id, current modes and owner class is placed in the manager's static
     * slot, then the four resource array ids are sent for it to fill. The refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist()
    {
        // Built on the application context, so the request does not hold this activity.
        Intent expandIntent = new Intent("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1589648613_fa1e4bcde7/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist tempList = builder.build();
        // The placeholder list must be in the manager's static slot before the intent is sent,
        // because the service reads it from there rather than from the intent.
        Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.setCurrentPlaylist(tempList);

        expandIntent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589648613_fa1e4bcde7_track_files);
        expandIntent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589648613_fa1e4bcde7_track_titles);
        expandIntent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589648613_fa1e4bcde7_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589648613_fa1e4bcde7_track_types);
        expandIntent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", "Audioplayer_1589648613_fa1e4bcde7_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylist reads.
        expandIntent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Hands the current list through the manager's static slot, then sends SAVE naming the JSON
     * file; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.action.SAVE", null, this, Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", "Audioplayer_1589648613_fa1e4bcde7_playlist.json");

        Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    // Carries the position and state of the service's current playlist over to a newly loaded one
    private void transferPlaybackState(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens. When the service's list is the very same
        // list this screen holds, only the playback state is copied. A service list that does not
        // match the new one is left alone and keeps playing. For a matching list the current row
        // is carried over, for example service row 4 holding track B while B now sits at row 7
        // gives current index 7.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before isIdentical and matches, which the Playlist comparisons below rely
                // on.
                Playlist.prepareComparison();
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist))
                        return;

                    // Try to get the current location within the old list
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service is
                    // playing; otherwise the new list is searched, first by item and then by its
                    // uri.
                    if (index == -1 || !AudioItem.areEqual(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The track may be at a different location, try to find the new copy
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        }
                        else {
                            index = -1;
                        }
                    }

                    // isValidIndex filters out -1 from a failed search, which leaves the new
                    // list's own current index in place.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Transfer the previous current-track state over
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list; the new list is then handed over with no
            // state copied. Every hand-over in this class resets playerType to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /*
     * Indicators
     */

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor, and
     * ALL_TRACKS the repeat icon ending with the accentColor tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the activity list and the service's list get the new mode. The service list is shuffled
     * only when it does not hold the same items as the activity list, so a list shared by both, or
     * already shuffled above, is not shuffled twice. The mode is then persisted and the indicator
     * redrawn. The toolbar button passes a message to toast, while the menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The service is told through its setter and the activity list through its field, then the
     * mode is persisted like the shuffle mode and the indicator redrawn.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The text is stored even when the view cannot be found, so saved state and no_track
     * comparisons still see it. The view is cached, and playTrack and onStop null the cache to
     * force a fresh lookup.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * The view is looked up lazily and cached; nothing is shown if the layout has no such view.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }


    /*
     * Playlist manager communication
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Five manager broadcasts are handled here; PLAYLIST_SAVED needs no action.
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the list is replaced. The service gets the loaded list only when
                // it had none, or when its list matches the list this screen showed before the
                // swap, so playback of another screen's list is not taken over.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The modes are read before the swap so that any fallback to playlist fields comes
                // from the list being replaced; they are then imposed on the loaded list.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager leaves its result in this static slot. Null leaves the screen as it
                // was, with no refresh or handover.
                Playlist savedPlaylist = Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    transferPlaybackState(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the current modes, is written straight back
                    // through the manager.
                    savePlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // A paused track on this list makes the current-time label blink, as the
                    // Paused broadcast does.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist couldn't be loaded, so build it again
                expandPlaylist();
            }
            else if ("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as for a loaded list, decided before the expanded list
                // replaces the field.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist savedPlaylist = Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    transferPlaybackState(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops whether or not an expanded list was available.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus constant name; any other non-null string
                // makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only a failed expansion stops the refresh spinner; other statuses leave
                        // it running.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Receiving notifications from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this screen's list, so playback
            // started elsewhere never changes these controls.
            if (!isPlaylistActive())
                return;
            if ("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state)
                {
                    // Stopped resets the bar and time to zero, shows the play button and stops
                    // blinking. A real title is cleared to blank, but the no_track text is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // Paused shows the play button and starts the blinking current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing already shows the pause button and the service's now-playing text,
                    // and rewinds the bar and time for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Each state change redraws every row, so the row marking the current track and
                // its state stay in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only if a seek bar is cached; it is written to both the
                // bar and the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTime(timeText);
                }
            }
            else if ("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. When the service is stopped, a real title
                // is replaced with blank, while an existing no_track display is left as is.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // The service gave us some text, but we're not really playing, so
                    // don't update the display with it.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app1073054.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title line; a null message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Polls the service once a second while it is playing. Each run reschedules itself through the
     * seek bar's queue, and the chain ends on the first run that finds the service not playing. A
     * position of -1 is written to the bar and shows the label as 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String timeText = TimeFormat.format(position);
                setCurrentTime(timeText);
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Keep updating while playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app1073054.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*
     * Service connections
     */

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds a reference to the service; get() may yield null, which the null
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the list comparison, so the controls show the service's current state as
            // soon as it connects.
            updateSeekBar();

            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Three cases: a non-empty service list that matches replaces this screen's list, so
            // its current row and state are kept; a non-empty list that does not match is left
            // playing untouched; an empty or missing service list is replaced by this screen's
            // list.
            if (playlist != null && audioService != null) {

                Playlist oldPlaylist = audioService.getPlaylist();

                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.matches(oldPlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = oldPlaylist;
                        audioService.playerType = 0;
                        // Don't auto-play, because this may be just UI initialization
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(oldPlaylist);
                    }
                }
                else {
                    // The audio service has no list, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // Don't auto-play, because this may be just UI initialization
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launch intent wins over a pending auto-play, and both are
                // cleared so the request plays once. If playlist or service is still missing, the
                // request stays pending for refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after the service connects, because the mode getters can
            // fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service is cast and used at once, so its reference is expected to be
            // present.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared active cache file is set first, then this screen's own cache file is
            // merged into it.
            audioCacheService.setActiveFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audioplayer_1589648613_fa1e4bcde7_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            // Both the bound flag and the binder reference are dropped on disconnect.
            binderRef = null;
        }
    };

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says it is
     * playing and the service's list is this screen's list, so playback of another list shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrentPlaylist = isPlaying && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ringtone setting requires external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE reports that
     * there is no telephony.
     */
    private boolean isTelephonyAvailable()
    {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                available = false;
        }
        return available;
    }

    /**
     * Before API 23 no special permission exists, so the answer is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SHOW_SET_RINGTONE_PERMISSION_RESULT = 50;
    /**
     * Used when this app may not write system settings. The kind and row are stored first, so
     * onActivityResult can retry them. OK opens the system write-settings screen for this package,
     * while the negative button or a cancel clears both pending values.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {

        // Save these values, so if the user grants permission we can
        // retry the request
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // If user says it's ok to see settings,
                        // request to show it
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app1073054"));
                        startActivityForResult(intent, SHOW_SET_RINGTONE_PERMISSION_RESULT);
                        break;
                    }

                    // The default branch covers the negative button, since showConfirmDialog gives
                    // both buttons this same listener.
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, buttonClickListener, cancelListener);
    }

    /**
     * The caller has already checked write-settings; this step checks the storage permission. The
     * ringtone kind 1 to 3 doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound type to set. When storage is already granted the ringtone is set at
     * once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, a confirm dialog explains the need first; OK then
            // sends the same permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The kind is read from the field when OK is pressed, so it must
                                // still be set from the start of this method.
                                ActivityCompat.requestPermissions(Audioplayer_1589648613_fa1e4bcde7.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, buttonClickListener, cancelListener);
            }
            else {
                // No rationale is needed, so the system prompt appears at once, with the kind as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Kind 1 is ringtone, 2 notification sound and 3 alarm sound; any other value sets
            // nothing.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // requestCode is the ringtone kind passed to requestPermissions, and pendingTrackIndex
        // holds the track index. An empty grantResults array, as when the request is interrupted,
        // sets nothing.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }


        // Reset so that repeating the exact same request will work
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled here. On return the permission is
        // checked again. If it was granted and both pending values are set, the request goes back
        // through setRingtoneWithPermission, which now checks storage access.
        if (requestCode == SHOW_SET_RINGTONE_PERMISSION_RESULT)
        {
            boolean can = canWriteSettings();
            if (can) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                // Not granted, so forget it
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // super still gets every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid row with an item, not a
     * live stream, and telephony present when the type is a phone ringtone. Each failure shows a
     * long toast. On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot become ringtones; the toast names which sound type was
                    // asked for.
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }


    /*
     * Audio
     */

    private void stopBlinking()
    {
        // Acts only once the time label has been cached. It forces the label visible, since the
        // blinker may have stopped while it was hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaylistActive()
    {
        // The test used throughout: the service exists, this screen has a list, and that list
        // matches the service's.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // A null or empty name gives false, as does having no cache service; otherwise the file
        // must exist under the cache service's path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(), fileName).exists();
    }

    private void updateSeekBar()
    {
        // Looked up again on every call, since onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlaylistActive()) {
            // Active branch: the bar is enabled. When the service is prepared, its max becomes the
            // duration, the position and total are shown, and -1 from either shows 0:00.
            seekBar.setEnabled(true);

            // If we already got some info, then may as well use it
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // If we didn't get the name through a broadcast intent, then get it manually
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }

                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeText);
                int duration = audioService.getDuration();
                timeText = "0:00";
                if (duration != -1)
                    timeText = TimeFormat.format(duration);
                setTotalTime(timeText);

                // Need progress bar to continue updating?
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else {
                seekBar.setProgress(0);
            }

            // When user adjusts slider, update audio
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        String timeText = TimeFormat.format(progress);
                        setCurrentTime(timeText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Play/pause follow the service's playing state once the active branch has set up the
            // bar.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // Inactive branch: the bar is disabled, zeroed, labelled 0:00/0:00 with no_track,
            // blinking stops and every row is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Something changed. Update everyone
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The activity list's current index is set first. The item is then taken from the adapter at
     * that index, and nothing more happens without an item and a service. The service gets this
     * list and a play intent with TRACK_INDEX even if it is already playing.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (playlistAdapter != null)
            item = (AudioItem)playlistAdapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // Even if already playing, ask the service to play the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulled so the next setTrackTitle looks the title view up again.
            trackTitleView = null;

            // The service may not be bound yet
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /*
     * Util
     */

    private String buildListeningText(AudioItem item)
    {
        // Builds share text. A titled item gives "title (artist, album, year)" with only the
        // present parts, for example title "Song", artist "A", no album and year "2001" gives
        // "Song (A, 2001)", plus its uri when the item has a shareable URL. An untitled item gives
        // just its uri. The result is always wrapped in the listening_to format.
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String subText = "";
                if (hasArtist) {
                    subText = subText + artist;
                    if (hasAlbum)
                        subText = subText + ", " + album;
                    if (hasYear)
                        subText = subText + ", " + year;
                }
                else if (hasAlbum) {
                    subText = subText + album;
                    if (hasYear)
                        subText = subText + ", " + year;
                }
                else if (hasYear) {
                    subText = subText + year;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    listeningText = listeningText + " (" + subText + ")";
                }

                boolean hasUrl = item.isShareableUrl();
                if (hasUrl) {
                    if (listeningText.length() > 0)
                        listeningText = listeningText + " ";
                    listeningText = listeningText + item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    private void refreshPlaylistView()
    {
        // The adapter is made once and later only given the new list. Auto-play starts a track
        // only when the service is stopped, or paused on a different list, so a track playing or
        // paused on this list is never interrupted. autoPlayPending is cleared only once both a
        // playlist and a service exist.
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as its click and context host; later
        // refreshes only swap its list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1589648613_fa1e4bcde7);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        // Restored after the adapter has its rows, so the stored index can be scrolled to.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A specific track was requested
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The request is dropped even when the service was busy and nothing played, so it
                // can never fire later.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending)
                    return;

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            // Reached only when both a list and a service exist, which is what leaves
            // autoPlayPending set otherwise.
            autoPlayPending = false;
        }
    }

    private void showToast(String s)
    {
        // Empty or null text shows nothing.
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }


    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses on this list, and stopped by stopBlinking and onDestroy.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (labelVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /*
     * UI events
     */

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589648613_fa1e4bcde7_activity_title);

        // The controls are inflated into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Create the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the view can skip measuring it again on data
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        boolean previouslyStarted = false;
        // Restores what onSaveInstanceState stored. previouslyStarted becomes true when the info
        // dialog was showing or an info fetch was pending.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            previouslyStarted = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                previouslyStarted = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // Figure out which track the user may have requested
        Intent intent = getIntent();
        // A recreated page does not play the launch's track again.
        if (intent != null && savedInstanceState == null) {
            // The track index is read once; -1 means no request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // With the manager idle, an expandable list is loaded from its saved file and arrives
        // later by broadcast, while a plain list is built from resources here and shown at once.
        // With the manager busy, this screen waits for its broadcast.
        if (!Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589648613_fa1e4bcde7_track_types,
                                            R.array.Audioplayer_1589648613_fa1e4bcde7_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // When resuming with track info in progress, re-use the current list.
                // Otherwise, only accept a saved list up to one day old.
                boolean live = previouslyStarted || showingTrackInfo;
                // For example, a plain fresh start passes one day in milliseconds, while a
                // recreation with track info shown or pending passes 0.
                long maxAge = 0;
                if (!live)
                    maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1589648613_fa1e4bcde7/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1589648613_fa1e4bcde7_track_files, R.array.Audioplayer_1589648613_fa1e4bcde7_track_titles,
                              R.array.Audioplayer_1589648613_fa1e4bcde7_track_descriptions, R.array.Audioplayer_1589648613_fa1e4bcde7_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Don't re-fetch list and restart track on simple rotate
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589648613_fa1e4bcde7_track_types,
                                                                R.array.Audioplayer_1589648613_fa1e4bcde7_track_files);

            // The refresh spinner appears only when the busy manager is expanding, not when it is
            // only loading.
            boolean fetchingList = Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.isExpanding(this);
            if (fetchingList)
                startRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when showShareAction is set; otherwise it
        // is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only for expandable lists, and a spinner requested before the menu
        // existed starts now that the item is there.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked shuffle entry follows getShuffleMode, so SHUFFLE checks the "on" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted mode check the "off" entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop is sent even when the service is playing another screen's list.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls only to a valid current row; otherwise a toast says there is none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.share:
                String msgText = "";
                // A prepared service's now-playing text is preferred, even when it plays another
                // list. Otherwise the current item of this list is used, and an empty text falls
                // back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        msgText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (msgText.length() > 0)
                            msgText = msgText + " ";
                        msgText = msgText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msgText = buildListeningText(playlist.getCurrentItem());
                }

                if (msgText.length() == 0)
                    msgText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                Intent msgIntent = new Intent(android.content.Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
                startActivity(msgIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The two shuffle entries leave handled false, so super.onOptionsItemSelected also
                // receives them.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a list exists; otherwise super gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so it can be restored
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, which RecyclerView uses for "no position", are ignored.
        if (position < 0)
            return;

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry encodes its action as the group id and the row as the item id, which
        // onContextItemSelected decodes. Invalid rows get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && isTelephonyAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDestroy()
    {
        // A running info loader is cancelled so it cannot post into a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped without unbinding, since onStop already unbinds.
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * Saved state
     */

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys here match the reads in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed. EXPANDED re-expands from resources, SAVED reloads
        // with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs before the activity may be stopped, so the row position survives.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /*
     * Service state
     */

    @Override
    public void onStart()
    {
        super.onStart();

        // The stored player type is read here, while every intent in this class sends player type
        // 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once; onStop unregisters and nulls it, so the next onStart
        // registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1073054.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev455392.app1073054.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The controls are refreshed even before the service connects, which shows the inactive
        // state until then.
        updateSeekBar();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        switch (v.getId())
        {
            case R.id.play:

                // Play hands over this list and asks for its current row, or row 0 when there is
                // no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    // Even if already playing, ask the service to play the track
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.next:
                // With this list active the service skips; otherwise only this list's current row
                // moves and the rows are redrawn, with no playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:

                // The toggle goes by the stored mode, not the icon, and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
                }
                else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }

                break;

            case R.id.indicator_repeat:

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                    }

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable) {
            boolean saved = Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.isSavingOrExpanding(this);

            if (!saved)
                savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so later lookups find those of the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    private void startRefreshProgress()
    {
        // With the menu item present the spinner shows at once and nothing stays pending;
        // otherwise the request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a pending spinner request is withdrawn.
        progressRunning = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items added by onCreateContextMenu carry the track position as item id. -1 goes to
        // super.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Groups 1 to 3 go through write-settings first; once that is allowed,
            // setRingtoneWithPermission handles storage access.
            case 1:
            {
                // Set ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            }

            case 2:
            {
                // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            }

            case 3:
            {
                // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            }

            // Share builds the listening text for the pressed row, not the playing one.
            case 4:
            {
                // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    String msg = "";

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            msg = buildListeningText(audioItem);

                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            // Info stores the row's item, then showDialog(3) prepares the progress dialog, whose
            // preparation starts the fetch.
            case 6:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Builds a play intent for the row, carrying the playlist id, the manager's action
            // prefix, the title and a nested reload intent. It is wrapped in a PendingIntent that
            // the cache service fires when the download completes. Each PendingIntent gets its own
            // RequestCodes.next() value, so the two do not match each other and neither replaces
            // the other.
            case 11:
            {
                // Add to cache, and play when downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Only remote, non-live items can be cached.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String name = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty())
                            intent.putExtra("com.mivorio.dev455392.app1073054.extra.TITLE", name);

                        Intent loadPlaylistIntent = Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.createLoadIntent(this, "Audioplayer_1589648613_fa1e4bcde7_playlist.json");
                        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same uri and the autoplay PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, pi);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT", pi);

                                startService(cacheIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same download without autoplay: the direct call takes only the uri, and the intent
            // marks AUTOPLAY false.
            case 12: // Add to cache without playing
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(audioItem.uri, false);
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13: // Cancel downloading
            {
                // Cancelling needs the bound cache service; there is no intent path.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            case 14:
            case 15: // Same as tapping the track in the playlist
            {
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: // Offline play
            {
                // Acts only on the current track of the active list, and sends the service's pause
                // action.
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: // Offline stop
            {
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: // Offline restart
            {
                // For the current track of the active list, the service rewinds to 0 and the
                // stored cache progress is reset. For any other row only the stored progress is
                // reset, which needs the bound cache service. Rows are redrawn only when something
                // was reset.
                if (audioService != null && playlist != null) {
                    boolean restartCurrent = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        restartCurrent = true;
                    }
                    else if (audioCacheService != null) {
                        // Reset the stored seek position
                        audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        restartCurrent = true;
                    }

                    if (restartCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case 19: // Offline delete
            {
                // A bound cache service deletes directly; otherwise a DELETE intent carries the
                // uri.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports the item as handled, even when its checks made it do nothing.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color, so the controls background keeps its layout color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int color)
    {
        // With -1 the accent comes from the toolbar theme's foreground color, and a missing theme
        // keeps the previous value. Any other value is used as the accent itself.
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainStyle(this, toolbarTheme));
        }
        else {
            accentColor = color;
        }

        // iconColor starts as the accent and is replaced by the theme's secondary color when the
        // theme exists, with the accent passed to that call.
        iconColor = accentColor;
        int appBarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (appBarTheme != 0)
            iconColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainStyle(this, appBarTheme), accentColor);


        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        ImageView view;
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // The indicators get iconColor here; the update indicator methods then give them the
        // accent color when a mode is on.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /*
     * Track info
     */

    private boolean hasNewHtml(String newHtml)
    {
        // True only for a non-null URI that differs from the one recorded after a failed fetch.
        // For example, after a failure on URI X, X gives false and Y gives true.
        boolean different = false;
        if (newHtml != null)
            different = !newHtml.equals(lastBadHtml);
        return different;
    }

    private void fillTrackInfo(AudioItem item, ListenerStats stats)
    {
        // ListenerStats.empty() is compared by reference. Stats with a song title give the item
        // title, a blank line and that song title; the statistics block lists status, current and
        // unique listeners, peak, maximum and bitrate on separate lines.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
            else
                trackInfoTitle = item.title;

            // A status of 0 shows offline; any other value shows online.
            trackInfoShoutcast = (stats.status != 0
                  ? getString(R.string.metadata_status_online)
                  : getString(R.string.metadata_status_offline)) + lineSep +
                 getString(R.string.metadata_current_listeners,
                               stats.currentListeners,
                               stats.uniqueListeners) + lineSep +
                 getString(R.string.metadata_peak_listeners,
                               stats.peakListeners) + lineSep +
                 getString(R.string.metadata_max_listeners,
                               stats.maxListeners) + lineSep +
                 getString(R.string.metadata_bitrate,
                               stats.bitrate);
        }
        else {
            // Nothing is known about the stream
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so those sections are hidden for this dialog;
        // the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // The request is forgotten before posting, so a late cancel of the progress dialog finds
        // no task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Loader callbacks may arrive off the UI thread, so the dialog swap is posted. The
            // progress dialog is removed before the info dialog opens at its top.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the in-flight track-info request once its answer has come.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Pushes the track info fields into the info dialog's view, when it is showing.
     */
    void updateTrackInfo()
    {
        populateTrackInfoDialog(trackInfoView);
    }

    /**
     * A newly filled info dialog opens scrolled to its top.
     */
    void updateControls()
    {
        trackInfoScrollY = 0;
    }

    void populateTrackInfoDialog(View view)
    {
        View heading;
        View line;
        TextView textView;

        // Nothing is filled unless the info dialog is marked as showing and its view exists.
        if (showingTrackInfo && view != null) {
            TextView titleTextView = (TextView)view.findViewById(R.id.title_text);
            if (titleTextView != null)
                titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title));

            heading = view.findViewById(R.id.artist_heading);
            line = view.findViewById(R.id.artist_line);
            textView = (TextView)view.findViewById(R.id.artist_text);
            // Each section shows its heading, rule and text only when its field is non-empty;
            // otherwise all three are hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = view.findViewById(R.id.album_heading);
            line = view.findViewById(R.id.album_line);
            textView = (TextView)view.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = view.findViewById(R.id.year_heading);
            line = view.findViewById(R.id.year_line);
            textView = (TextView)view.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = view.findViewById(R.id.shoutcast_heading);
            line = view.findViewById(R.id.shoutcast_line);
            textView = (TextView)view.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = view.findViewById(R.id.description_heading);
            line = view.findViewById(R.id.description_line);
            textView = (TextView)view.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scroller = (ScrollView)view.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // Restore the scroll position once the layout is done
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // The info dialog is filled each time it is shown, since the dialog object itself is
            // reused.
            case 2:
                populateTrackInfoDialog(trackInfoView);
                break;

            case 3:
            {
                // Live streams fetch listener stats unless their URI matches the one recorded
                // after a failure, in which case the info shows without stats. Assets read tags
                // from an asset file descriptor, and any other item reads tags from its uri. Each
                // started loader is stored in trackInfoTask, so cancelling the progress dialog can
                // stop it.
                final AudioItem newItem = pendingTrackInfoItem;
                if (newItem != null) {
                    if (newItem.type.isLiveStream()) {
                        if (hasNewHtml(newItem.uri)) {
                            pendingTrackInfoItem = newItem;
                            final Audioplayer_1589648613_fa1e4bcde7_TrackInfoLoadListener statsCallback = new Audioplayer_1589648613_fa1e4bcde7_TrackInfoLoadListener(this, newItem);
                            AudioLoader statsTask = new AudioLoader(new AudioLoader.Listener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats)
                                {
                                    statsCallback.onStatsLoaded(stats);
                                }

                                @Override
                                public void onStatsFailed()
                                {
                                    // Code -1 keeps the failing URI in lastBadHtml, so the next
                                    // request skips the fetch; the info shows without stats.
                                    statsCallback.onError(newItem.uri, -1);
                                    showTrackInfo(newItem, ListenerStats.empty());
                                }
                            });
                            trackInfoTask = statsTask;
                            statsTask.execute(new String[]{newItem.uri});
                            return;
                        }
                        showTrackInfo(newItem, ListenerStats.empty());
                        return;
                    }

                    pendingTrackInfoItem = newItem;
                    final MetadataCallback infoCallback = new Audioplayer_1589648613_fa1e4bcde7_TrackInfoDialogCallback(this, newItem);
                    final Runnable noInfoCallback = new Audioplayer_1589648613_fa1e4bcde7_TrackInfoDialogRunnable(this, newItem);
                    MetadataLoaderTask.Listener metadataListener = new MetadataLoaderTask.Listener() {
                        @Override
                        public void onMetadataLoaded(String title, String album, String artist, String year)
                        {
                            // The dialog title is the item's own title; the tags give artist,
                            // album and year.
                            infoCallback.onTrackInfo(new TrackInfo(artist, album, year));
                        }

                        @Override
                        public void onMetadataFailed()
                        {
                            handler.post(noInfoCallback);
                        }
                    };
                    if (newItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = newItem.uri;
                            String folder = playlist.folder;
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3",
                            // while a null or empty folder leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // On a missing asset the info is still shown, with title and
                            // description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(noInfoCallback);
                            }
                        }
                        return;
                    }

                    // Non-asset items are read from their uri through LocalInfoTask.
                    LocalInfoTask remoteTask = new LocalInfoTask(metadataListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{newItem.uri});
                    return;
                }

                // With no pending item, the progress dialog is removed by a posted call, after
                // preparation has finished, and the failure is reported.
                if (handler != null) {
                    // With no pending item, an error runnable is posted so it runs after this
                    // preparation returns.
                    handler.post(new Audioplayer_1589648613_fa1e4bcde7_ShowTrackInfoErrorRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so the dialog can be filled at prepare time and its
                // scroll offset saved.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, which stops later fills and
                                // scroll saving.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3:
            {
                // An indeterminate spinner shown while info loads. Its preparation in
                // onPrepareDialog starts the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel stops and forgets a running loader and removes the dialog, so the
                        // next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);

        builder.setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /*
     * Brings the cache state of each playlist item in line with the files on disk
     * and with what the audio service is currently playing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audioplayer_1589648613_fa1e4bcde7 activity;

        /**
         * Runs on a background thread and reads the activity's list and services directly. With a
         * service, each item's cache state is checked against its file and playback state is
         * pushed in; without one, only the files are checked. Returns whether any cache entry was
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePrefs.isCacheAvailable();
                boolean downloadAllowed = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this list is not active, the current item does not matter, because the
                    // active-and-current check fails in every branch anyway.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, loses its keep flag. A downloaded entry not yet
                                // marked cached is marked when its file exists, and otherwise
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeepInCache(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepInCache(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the snapshot taken before any setStatus
                                // above, so a reset to NONE still reads DOWNLOADED here.
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries restart only when downloads are allowed and the
                                // item is remote and not a live stream.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isActive && isCurrent) {
                                CacheItem.Status newStatus;
                                // The current item becomes STREAMING or PLAYING while playing, or
                                // PAUSED while paused; any other state skips the row unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only files are reconciled, by the same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeepInCache(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepInCache(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
