/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. It reports each outcome through local broadcasts and records a PlaylistStatus in
 * shared preferences, so other components can poll it through getStatus and the is... helpers.
 * LOAD reads the file header, compares its timestamp with a maximum age, then reads the playlist,
 * hands it to AudioService and stores it in the static currentPlaylist. EXPAND builds a new
 * playlist from currentPlaylist's metadata plus four string-array resources, publishes it and can
 * then save it. CANCEL is acted on in onStartCommand on the main thread, so it reaches a loader or
 * expander while a queued intent is still running.
 */
package com.mivorio.dev455392.app1073054;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589648613_fa1e4bcde7_PlaylistManager extends IntentService {

    /**
     * The four request actions. onHandleIntent dispatches LOAD, EXPAND and SAVE; CANCEL does its
     * work in onStartCommand and is a no-op once it reaches onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them. ERROR always carries EXTRA_STATUS and, when known, the filename or playlist id.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in int arithmetic. It applies only
     * when a LOAD intent lacks the max-age extra; createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Preferences file holding the last status under PREF_STATUS, stored as the enum constant's
     * name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
     * hence volatile. setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Serves as the reader during LOAD and is replaced by a writer during save. Cancellation and
     * onDestroy act on whichever one is current.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by the same
     * service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist.
     * It is replaced after a successful load or expand and is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;


    /**
     * A max age of 0 disables the age check, so the file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589648613_fa1e4bcde7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the file is stale, missing, unreadable or cancelled during the header
     * read, and sets the matching status. FRESH is set only when a playlist is actually read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistFile();

        if (this.loader != null) {
            try {
                boolean shouldLoad = true;
                long now = System.currentTimeMillis();
                long lastModifiedMillis = 0;
                // Fills loader.timestamp and its cancel and error state; each is checked before
                // the body is read.
                this.loader.readHeader(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasError()) {
					lastModifiedMillis = this.loader.timestamp;
					long age = now - lastModifiedMillis;
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms ago give age
					// 90,000,000 > maxAge, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						shouldLoad = false;
					}

					if (shouldLoad) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the persisted copy, so it works from any component whether or not the service is
     * running. It gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Every ACTION_ and BROADCAST_ string starts with this prefix, so callers can match this
     * service's intents by prefix. The EXTRA_ keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app1073054.Audioplayer_1589648613_fa1e4bcde7.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, null filename or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. Otherwise the status moves SAVING, then SAVED plus a saved broadcast, or
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader with a writer means a CANCEL in onStartCommand targets the write.
        // onDestroy leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistFile(playlist);

        if (this.loader != null) {
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Every change is written to preferences as well, so getStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so a receiver calling getStatus after the broadcast that
     * follows a setStatus reads the new value.
     */
    private void saveStatus(String statusPrefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPrefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name, so receivers can tell ERROR_* from CANCELLED_* outcomes.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * This helper and the two below read preferences on every call rather than the instance field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    public Audioplayer_1589648613_fa1e4bcde7_PlaylistManager() {
        super("Audioplayer_1589648613_fa1e4bcde7_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so it must be set here. The framework runs
        // onCreate before onStartCommand and onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save under way is not cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isStarted())) {
            this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }

        // An expander that is running or started is stopped whatever the status.
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isStarted())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * IntentService calls this on its single worker thread, one intent at a time, in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even an invalid request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel sources counts here: the CANCEL flag, the loader, or an
                    // expander left over from an earlier EXPAND in this instance. Any of them
                    // discards a playlist that loaded.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is updated before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // The status can be STALE, NOT_FOUND or ERROR_LOADING.
                            Intent playlistNotLoadedIntent = new Intent();
                            // EXTRA_STATUS lets the receiver tell the three null outcomes apart.
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The source is whatever currentPlaylist holds at this moment; it is captured
                // once, so a concurrent setCurrentPlaylist does not affect this expansion.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String sourcePlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four extras must name a real string-array resource.
                    // getStringArray throws Resources.NotFoundException for an invalid id such as
                    // the default 0, and nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still gives
                    // shouldSave true, and savePlaylist then reports ERROR_SAVING. An empty
                    // filename turns saving off.
                    final boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A CANCEL that arrived before this point ends the request before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Seeded with the source playlist's id and name; author, artwork,
                                // description and options are copied below.
                                this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (this.expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    this.expander.author = playlist.author;
                                    this.expander.artwork = playlist.artwork;
                                    this.expander.description = playlist.description;
                                    this.expander.options = playlist.options;
                                    // The four arrays go to addTracks as parallel lists.
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during the build discards the result, even if build returned a
                    // playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before currentPlaylist is
                            // replaced and the broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // The save runs synchronously on this worker thread after the EXPANDED
                            // broadcast, so the status then moves on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {}
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
     * expander that is busy on the worker thread. The CANCEL intent is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    // Sets the same cancel mode that onDestroy uses. Unlike onDestroy, this does
                    // not spare a save in progress.
                    this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf without a start id asks the framework to stop the service whatever
                // other start requests are pending, and that leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
