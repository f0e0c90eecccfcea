/*
 * Runs playlist work on the IntentService worker thread: a load request reads a stored playlist's
 * header, checks its age and then reads the body; an expand request rebuilds the loaded playlist
 * with tracks from string-array resources; a save request writes a playlist to a file. Each step
 * records a PlaylistStatus in both the instance field and SharedPreferences, so the static helpers
 * can report progress from any ContextWrapper. Results go out as local broadcasts carrying a
 * filename, playlist id or status name. The loaded or expanded playlist is kept in a static field
 * that later expand and save requests read, and a cancel request is acted on at once in
 * onStartCommand instead of waiting behind queued work.
 */
package com.mivorio.dev455392.app1073054;

import static com.mivorio.dev455392.app1073054.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audioplayer_1589647709_27e124aefb_PlaylistManager extends IntentService {
    /**
     * Action names that route incoming intents in onHandleIntent; ACTION_CANCEL is also checked
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.action.CANCEL";

    /**
     * Actions of the results sent through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on incoming command intents and on outgoing broadcasts (filename,
     * status and playlist id).
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file and key under which setStatus persists the status and readStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager";
    private static final String STATUS = "STATUS";

    // Default maximum playlist age: one day
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives a service instance: expand and save requests handled by a later
     * instance read the playlist that an earlier load or expand stored here.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because it is replaced on the worker thread but read in onStartCommand and
     * onDestroy on the main thread, which flag it as cancelled.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a cancel request and read by the worker between steps; each new
     * service instance starts with false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN for each instance; the persisted copy in preferences keeps the last value
     * written by any instance.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Audioplayer_1589647709_27e124aefb_PlaylistManager() {
        super("Audioplayer_1589647709_27e124aefb_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as accepting a playlist of any age;
     * without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1589647709_27e124aefb_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1589647709_27e124aefb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running store is cancelled unless a save is under way, so an unfinished write is left
        // to complete; a started or running expander is always cancelled.
        if ((status != SAVING) && (store != null) && (store.isStarted() || store.isRunning())) {
            store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent processes one intent at a time, so a cancel
            // queued behind a long load would only be seen after it. The intent is still queued
            // below and reaches an empty branch there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread and returns the
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day (86400000 ms); an extra of 0 or less
                // disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loading returns; if any of the three
                    // flags is set, a playlist that was read is neither broadcast nor stored in
                    // loadedPlaylist, and receivers get an ERROR broadcast with CANCELLED_LOADING.
                    if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Also stores the playlist in loadedPlaylist before broadcasting,
                            // making it the source for later expand and save requests.
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The status name tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Works on whichever playlist the last load, expand or setLoadedPlaylist left;
                // with none, the outer else reports ERROR_EXPANDING with no id.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean save = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final Resources res = getResources();
                    // A missing resource id defaults to 0 and is passed straight to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    String[] files = null;
                    // Saving needs the flag to be true and the filename to be non-empty; a null
                    // filename with the flag set still sets save, and savePlaylist then reports
                    // ERROR_SAVING.
                    if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = false;
                    } else {
                        save = true;
                    }
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] types = null;
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if ((playlist != null) && (res != null)) {
                        // The new playlist keeps the id and name, and below copies description,
                        // options, author and artwork from the source; only its tracks come from
                        // the four resource arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            types = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.options = playlist.options;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                    // A cancel from the main thread may arrive while build runs, so this check
                    // takes priority over a built result and drops it.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the expanded playlist, as the broadcast does.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (save) {
                            // The save runs after the broadcast, so receivers may see EXPANDED
                            // before the file is written; the status then moves on to SAVING and
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared loadedPlaylist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Load playlist
     *
     * @param filename       Filename of playlist
     * @param maxAgeMillisecs Maximum age of playlist in milliseconds
     * @return Playlist or null if failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh store for each load, kept in the field so onStartCommand and onDestroy can
        // cancel it mid-read.
        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // Time is taken before reading so that age = load time minus the header timestamp.
                // Example: with a maximum of 86400000 and a timestamp three hours old, age is
                // 10800000, so the body is read; a timestamp in the future gives a negative age,
                // which is STALE unless the maximum is 0 or less.
                long loadTimeMillisecs = System.currentTimeMillis();
                store.readHeader(this, filename);
                if (!store.isCancelled() && !store.hasError()) {
                    long ageMillisecs = loadTimeMillisecs - store.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        // FRESH is set only after the body has been read and AudioService has been
                        // handed the result.
                        playlist = store.readPlaylist(this);
                        setStatus(FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (store.hasError()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save playlist
     *
     * @param playlist Playlist
     * @param filename Filename to which playlist shall be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any file is touched, with the
        // filename, if any, in the error broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // Replacing the field while the status is SAVING means onDestroy leaves this store
            // alone, but a cancel request still flags it.
            store = new Playlist.PlaylistFile(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                // SAVED is set and broadcast only after write returns without throwing.
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set new playlist status value
     *
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so a broadcast built right after carries this status; commit
        // writes synchronously, so readStatus on another thread sees the new value once this
        // returns.
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    /**
     * Broadcast that the playlist was loaded
     *
     * @param playlist the playlist
     * @param filename the filename
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver that calls getLoadedPlaylist from its handler
            // sees this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that the playlist was expanded
     *
     * @param playlist the playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // An expanded playlist replaces the loaded one, so a later save request writes the
            // tracks added by expansion.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that the playlist was saved
     *
     * @param filename Filename of saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        // Sent unconditionally; callers check the playlist and filename first.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error
     *
     * @param filename Filename of playlist
     * @param playlistId ID of playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which step failed or was cancelled; filename and id
        // are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Read out the playlist manager status
     *
     * @param context Context in which the status is stored
     * @return Playlist manager status or UNKNOWN if no status was found
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing was stored yet; otherwise the stored constant name is
        // turned back into the enum with valueOf, which throws IllegalArgumentException for a name
        // that is not a constant.
        PlaylistStatus status = UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String statusString = null;
        if (pref != null && pref.contains(STATUS)) {
            statusString = pref.getString(STATUS, UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Save playlist manager status in persistent way
     *
     * @param key Key
     * @param value Status
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        // Must use the same file name and mode as readStatus, or the static helpers would not see
        // the stored status.
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed;
            ed = pref.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

    /**
     * Get prefix
     *
     * @return Prefix
     */
    public static String getPrefix() {
        // Matches the start of the action and broadcast names above, but not the extra keys, which
        // lack that middle segment.
        return "com.mivorio.dev455392.app1073054.Audioplayer_1589647709_27e124aefb.PlaylistManager.";
    }

    /**
     * Get currently loaded playlist
     *
     * @return Playlist
     */
    static Playlist getLoadedPlaylist() {
        // Static access lets code outside the service read the playlist without a service
        // instance.
        return loadedPlaylist;
    }

    /**
     * Set currently loaded playlist
     *
     * @param playlist Playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other code set the playlist that the next expand or save request will use.
        loadedPlaylist = playlist;
    }

    /**
     * Is playlist manager currently loading/expanding a playlist?
     *
     * @param context the context
     * @return true if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works without a
        // reference to the service and returns the last status any instance wrote.
        PlaylistStatus status = readStatus(context);
        return ((status == LOADING) || (status == EXPANDING));
    }

    /**
     * Is playlist manager currently expanding a playlist?
     *
     * @param context the context
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // True only while an expand is in progress, before EXPANDED, CANCELLED_EXPANDING or
        // ERROR_EXPANDING is written.
        PlaylistStatus status = readStatus(context);
        return status == EXPANDING;
    }

    /**
     * Is playlist manager currently saving or expanding a playlist?
     *
     * @param context the context
     * @return true if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // An expand that saves afterwards passes through EXPANDED before SAVING, so there is a
        // short interval in which this returns false.
        PlaylistStatus status = readStatus(context);
        return ((status == SAVING) || (status == EXPANDING));
    }
}
