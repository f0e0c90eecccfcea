/*
 * Runs playlist jobs that arrive as intents: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it to a file. Each job records its progress
 * through updateStatus, which sets the status field and also persists it. Each job reports its
 * outcome as a local broadcast whose action is one of the BROADCAST_ constants, with filename,
 * playlist id or status extras. A loaded or expanded playlist goes to AudioService and into a
 * static field, and EXPAND and SAVE jobs read from that field. A CANCEL intent marks the running
 * file or builder as cancelled, and jobs check for this after their work and report a CANCELLED_
 * status instead of a result.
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
 * onHandleIntent runs one intent at a time on a worker thread, while onStartCommand runs on the
 * main thread. Cancel therefore takes effect there while a job is still running, which is why the
 * shared fields are volatile. Status is also written to shared preferences, so the static
 * isLoadingOrExpanding/isSavingOrExpanding/isExpanding queries work without a service instance.
 */
public class Podcast_1596872386_8a82cd79b2_PlaylistManager extends IntentService {
    /**
     * All four job actions and all five BROADCAST_ actions begin with the text getActionPrefix
     * returns, so a prefix test matches every one of them; the EXTRA_ keys use a shorter prefix
     * and do not.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The private extras describe a job intent. The public ones (filename, playlist id and status)
     * are also put on outgoing broadcasts for receivers to read.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app1073054.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file that holds the status under STATUS_PREFS_STATUS_KEY;
     * persistStatus writes it and readStatus reads it.
     */
    private static final String STATUS_PREFS_KEY = "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager";
    private static final String STATUS_PREFS_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a service instance. It is replaced only by setCurrentPlaylist, a
     * successful uncancelled load, or a completed expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which runs before any onHandleIntent, and used by every broadcast this
     * service sends.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by the worker in the LOAD and EXPAND
     * paths; volatile makes that write visible to the worker.
     */
    private volatile boolean cancelled;
    /**
     * The builder or file of the job in progress. They are held in fields so that onStartCommand
     * and onDestroy, on the main thread, can reach and cancel them; loadPlaylist and savePlaylist
     * each store a new PlaylistFile here.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status set by updateStatus. broadcastError, the NOT_LOADED
     * broadcast and onDestroy read it, while the static queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast_1596872386_8a82cd79b2_PlaylistManager() {
        super("Podcast_1596872386_8a82cd79b2_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent that names this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1596872386_8a82cd79b2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist. The one-day default in
        // onHandleIntent (DateUtils.DAY_IN_MILLIS) applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, invalid header, stale file, missing file or I/O error. An invalid or
     * cancelled header leaves the status at the LOADING set by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Replaces the field before the read begins, so a cancel that arrives during the read
        // marks this file and not an earlier one.
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile == null) {
            return null;
        }
        try {
            // The clock is read before the header, so read time does not count toward the age.
            // With max age 86400000, a file stamped 90000000 ms ago is STALE.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.readHeader(this, fileName);
            if (this.playlistFile.isCancelled() || this.playlistFile.hasError()) {
                // A cancelled read is reported by the caller; an invalid header is ERROR_LOADING.
                if (this.playlistFile.hasError())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // A positive max age rejects files saved too long ago or in the future.
            if (maxAgeMillis > 0 && ((currentTimeMillis - this.playlistFile.timestamp) < 0 || (currentTimeMillis - this.playlistFile.timestamp) > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.playlistFile.readPlaylist(this);
            // FRESH is written even if a cancel comes in after the read; onHandleIntent then
            // overwrites it with CANCELLED_LOADING and drops the playlist.
            updateStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the caller stores it in currentPlaylist or
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * A missing preferences file or key yields UNKNOWN. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Takes any ContextWrapper, such as an activity, so callers outside the service read the
        // same preferences file this service writes.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains(STATUS_PREFS_STATUS_KEY)) {
            return playlistStatus;
        }
        // The default here is never used, since the key was checked just above.
        String name = sharedPreferences.getString(STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(name);
    }

    /**
     * Must stay equal to the leading text of the ACTION_ and BROADCAST_ constants, which repeat it
     * literally.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.";
    }

    /**
     * Replaces the playlist that EXPAND and SAVE jobs read, with no status change and no
     * broadcast; later loads and expansions replace it again.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING plus an error
        // broadcast. A null filename is left out of that broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is persisted before writing, so isSavingOrExpanding reports true for the whole
        // write.
        updateStatus(PlaylistStatus.SAVING);
        // Kept in the shared field so that a CANCEL arriving during the write can set its
        // cancelMode from onStartCommand.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.write(this, fileName);
            // SAVED is persisted before the broadcast goes out, so a receiver that calls
            // readStatus sees it.
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first and then persisted. commit() writes synchronously, so readStatus sees
     * the new value once this returns.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        persistStatus(STATUS_PREFS_STATUS_KEY, playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        // Stores name() rather than ordinal(), so readStatus rebuilds the constant with valueOf;
        // renaming a PlaylistStatus constant makes earlier stored text unreadable.
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so every caller sets the failing status
        // with updateStatus before calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These static checks read only the persisted status. They answer from any context without
        // a service instance and report whatever status was written last.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered with it inside this app's
        // process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress file read is cancelled on destroy unless the status is SAVING, so a save
        // underway is left to run. A builder is cancelled only if it has started or is running.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null || (!this.playlistFile.isStarted() && !this.playlistFile.isRunning()))) {
            this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if (!(this.playlistBuilder == null || (!this.playlistBuilder.isStarted() && !this.playlistBuilder.isRunning()))) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so an empty filename still moves
                // LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS));
                // Cancellation wins even if a playlist was read. The status then becomes
                // CANCELLED_LOADING and currentPlaylist keeps its old value.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the LOADED broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, so the whole expansion works from the
                // playlist present at its start even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Kept for the error broadcasts below, which report the id of the playlist
                    // being expanded.
                    String playlistId = currentPlaylist.id;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the save flag is set and the filename is not empty. A null
                    // filename passes this test and is rejected later in savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandPlaylist;
                    // A cancel seen here ends the job before any resources are read or a builder
                    // is made.
                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a cancel from
                            // onStartCommand reaches the builder during addTracks and build; the
                            // builder gets the current playlist's id and name.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (this.playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The volatile field is read once into a local, and every call
                                // that follows uses that same object.
                                Playlist.PlaylistBuilder builder = this.playlistBuilder;
                                // The expanded playlist carries over description, options, artwork and
                                // author from the current one.
                                builder.description = currentPlaylist.description;
                                builder.options = currentPlaylist.options;
                                builder.artwork = currentPlaylist.artwork;
                                builder.author = currentPlaylist.author;
                                expandPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandPlaylist = null;
                            }
                        } else {
                            expandPlaylist = null;
                        }
                    }
                    // Checked after build, so a cancel that arrives during addTracks or build
                    // discards the result and leaves currentPlaylist unchanged.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandPlaylist != null) {
                        // EXPANDED is persisted before AudioService or any receiver hears of the
                        // new playlist.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is replaced
                        // only below.
                        AudioService.onPlaylistExpanded(expandPlaylist);
                        if (expandPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Written through the class name because the local currentPlaylist
                            // shadows the static field here.
                            Podcast_1596872386_8a82cd79b2_PlaylistManager.currentPlaylist = expandPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the expanded broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandPlaylist, fileName);
                        }
                    } else {
                        // A null result, which happens when the resources or the builder was null,
                        // ends as ERROR_EXPANDING with the playlist id on the broadcast.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast has neither a filename nor a
                    // playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be mid-job. Setting the flag and
        // cancelling the file and builder lets the running job see the cancel. The intent still
        // goes to super, which queues it, but onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
