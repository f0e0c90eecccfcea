/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. ACTION_LOAD reads a
 * playlist file and keeps it only if it is young enough. ACTION_EXPAND builds a larger playlist
 * from the current one plus four string-array resources, and ACTION_SAVE writes the current
 * playlist to a file. Results go into the static currentPlaylist and are announced with local
 * broadcasts carrying the filename, playlist id or status name. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static readStatus helpers can
 * report progress from any ContextWrapper. ACTION_CANCEL is intercepted in onStartCommand on the
 * main thread, where it flags cancellation and stops the active loader or expander while the
 * worker is still busy.
 */
package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audioplayer_1589650545_40badc81a0_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them; each one also carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * onHandleIntent dispatches on these actions, except CANCEL, which takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.action.CANCEL";

    /**
     * FILENAME names the file to load or save. STATUS carries a PlaylistStatus name on error and
     * not-loaded broadcasts. The RES_ID extras are string-array resource ids read during
     * expansion.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The prefs file and key under which setStatus stores the status name; readStatus reads them
     * back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app1073054.Audioplayer_1589650545_40badc81a0.PlaylistManager.";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Track the playlist with the data from the last load/expansion.
     */
    private static Playlist currentPlaylist = null;
    private static final String TAG = "Audioplayer_1589650545_40badc81a0_PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread. They keep pointing at the last job after
     * it finishes.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * sendErrorBroadcast and the not-loaded broadcast put this value's name into the intent, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand. Nothing here resets it, so once set it
     * applies to every later load or expansion on the same instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses the given name for its worker thread.
     */
    public Audioplayer_1589650545_40badc81a0_PlaylistManager() {
        super(TAG);
    }


    /**
     * The explicit component in the intent means it reaches only this service, as an ACTION_LOAD
     * for the given file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589650545_40badc81a0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero max age: loadPlaylist treats any value <= 0 as "accept any age", so the cache never
        // goes stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist, or null when reading is cancelled, fails, finds no file or finds it
     * too old; the reason is left in status. Only the header is read before the age test. Example:
     * with maxAgeMillis of one day (86,400,000) and a timestamp two hours back, age is 7,200,000,
     * so the playlist is read and status becomes FRESH. A timestamp three days back gives STALE,
     * and so does one later than now, since its age is negative, unless maxAgeMillis is <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // now is taken before readHeader, so the time spent reading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.readHeader(this, filename);

                // A cancelled read with no error sets no status here, so the caller's LOADING
                // remains and null is returned.
                if (!(loader.isCancelled() || loader.hasError())) {
                    final long age = now - loader.timestamp;

                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        // Playlist is too old...
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last committed by any instance and returns UNKNOWN when none is stored.
     * valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The field is static and shared by every instance, so EXPAND and SAVE act on whatever was
     * stored last, here or by a successful load or expansion.
     */
    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * On success, status goes from SAVING to SAVED and a saved broadcast follows. A null playlist,
     * a null or empty filename, or an IOException while writing ends in ERROR_SAVING and an error
     * broadcast with no playlist id.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if ((pl == null) || (filename == null) || "".equals(filename)) {
            // Can't save nothing or nowhere.
            setStatus(PlaylistStatus.ERROR_SAVING);

            sendErrorBroadcast(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // This reuses the loader field, so a cancel arriving during the write reaches this
            // writer through onStartCommand; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistFile(pl);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then the value is committed to prefs. commit is synchronous, so
     * once this returns, readStatus in another component sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audioplayer_1589650545_40badc81a0_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit blocks until the value is written, and every caller runs on the worker thread.
     */
    private void writeStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * A null filename or playlistId is left out. The status extra comes from the current field, so
     * it reports whatever setStatus recorded just before.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {

        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audioplayer_1589650545_40badc81a0_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(Audioplayer_1589650545_40badc81a0_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(Audioplayer_1589650545_40badc81a0_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read prefs rather than the field, so they work without a service instance. After a job
     * ends they report its final status, such as SAVED or ERROR_LOADING.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus tempStatus = readStatus(contextWrapper);

        return (tempStatus == PlaylistStatus.LOADING) ||
                (tempStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus tempStatus = readStatus(contextWrapper);

        return (tempStatus == PlaylistStatus.SAVING) ||
                (tempStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load (but not a running save) and a running expansion
     * when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }

        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see work in
                // progress at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a loaded result. The shared flag, the loader's own
                    // cancel state, or a cancelled expander left from an earlier expansion each
                    // turn this load into CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed or stale load
                            // keeps the previous playlist for EXPAND and SAVE.
                            currentPlaylist = loadedPlaylist;
                            i.putExtra(Audioplayer_1589650545_40badc81a0_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audioplayer_1589650545_40badc81a0_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // A null result without a cancel gets its own broadcast carrying the
                        // status loadPlaylist set, e.g. STALE or NOT_FOUND.
                        final Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(Audioplayer_1589650545_40badc81a0_PlaylistManager.EXTRA_STATUS, status.name());
                        i.putExtra(Audioplayer_1589650545_40badc81a0_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from currentPlaylist. With none stored, it ends in
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist pl = currentPlaylist;
                String playlistId = null;

                if (pl != null) {
                    playlistId = pl.id;
                    // All four ids must name string-array resources. 0 is not a resource id, so
                    // getStringArray would throw Resources.NotFoundException when an extra is
                    // absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a save request without a
                    // filename still reaches savePlaylist, which ends in ERROR_SAVING. An empty
                    // filename skips saving.
                    final boolean saveAfterExpanding = !"".equals(newFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    else if (pl != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(pl.id, pl.name);

                            if (expander != null) {
                                final String[] pathsAndFiles = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = res.getStringArray(trackTypesResId);

                                // Metadata is carried over from the source playlist, so only the
                                // track list differs in the expanded one.
                                expander.description = pl.description;
                                expander.artwork = pl.artwork;
                                expander.author = pl.author;
                                expander.options = pl.options;
                                expandedPlaylist = expander.addTracks(pathsAndFiles, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // This is checked before the result, so a cancel that arrives mid-build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist. currentPlaylist is swapped only after
                        // this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(Audioplayer_1589650545_40badc81a0_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // When a save follows, the final status is SAVED or ERROR_SAVING instead
                        // of EXPANDED, and the saved broadcast comes after the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, newFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. It saves whatever currentPlaylist holds
                // when this intent is reached.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while onHandleIntent is still busy with an earlier intent. The intent
            // is still passed to super and later reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancel for a loader
                // or expander that is still started or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
