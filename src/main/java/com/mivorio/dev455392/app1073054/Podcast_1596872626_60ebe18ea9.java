/*
 * Shows a podcast's episode list and drives playback, downloads and per-episode actions for it
 * through two bound services and a playlist manager service. onCreate builds the playlist from
 * resource arrays, or asks the manager to load or expand a saved JSON copy; the manager's local
 * broadcasts hand the result back through PlaylistManagerReceiver, which installs it in the
 * playlist field and the list adapter. onStart binds AudioService and AudioCacheService and
 * registers four local receivers, and onStop undoes all of it, so the audioService and
 * cacheService fields are only usable between a connection callback and onStop. Playback requests
 * go to the audio service as intents carrying a track index, while CacheSyncTask reconciles each
 * episode's cache status with the files on disk and with the service's current track. A long-press
 * menu maps group ids to actions, and a two-step dialog flow loads and then shows track details.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1596872626_60ebe18ea9
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener,
        EpisodeListAdapter.ClickHost,
        EpisodeListAdapter.ContextHost {

    /**
     * True while the track-info dialog should be on screen. showTrackInfo sets it, the dialog's OK
     * button and cancel listener clear it, and it is saved with the instance state, so onCreate
     * can pass a zero max age to the playlist load when it was set.
     */
    boolean showingTrackInfo;
    /**
     * The episode whose details are being fetched. The track-details menu action sets it before
     * showing the progress dialog, onPrepareDialog reads it to pick a loader, and
     * onSaveInstanceState stores it under "GettingTrackInfo" so a recreated page knows a request
     * was in flight.
     */
    AudioItem trackInfoItem;
    /**
     * The list this page shows. It is replaced by the resource-built list in onCreate, by the
     * manager's current playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the service's own
     * instance in onServiceConnected when the two match.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in audioConnection.onServiceConnected from the binder's serviceRef and cleared in
     * onDestroy; until the connection arrives it is null, so almost every caller tests it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop after the unbind, so it is non-null only
     * between those two points.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
     * the live view, onPrepareDialog scrolls back to it, and showTrackInfo and updateControls
     * reset it to 0 so new info opens at the top.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Loader currently fetching track details; the progress dialog's cancel listener and onDestroy
     * cancel it and drop the reference.
     */
    MetadataLoaderTask trackInfoTask;
    private AudioCacheHandle cacheSnapshot;
    /**
     * At most one sync runs at a time: restartCacheSync cancels the previous task before starting
     * the next, and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean cacheEnabled = true;
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Resolved once in onCreate through AppInfo; -1 means not yet resolved.
     */
    int appNameRes = -1;
    /**
     * Context-menu group (ringtone, notification or alarm) of a sound request waiting on a
     * permission, or -1 for none. The group is also used as the requestPermissions request code,
     * so onRequestPermissionsResult can switch on it.
     */
    private int pendingPermissionGroup = -1;
    /**
     * Playlist position that goes with pendingPermissionGroup; both are reset to -1 together
     * whenever a request ends.
     */
    private int pendingPermissionItem = -1;
    /**
     * cacheStarted means a bind was requested and cacheBound means its connection arrived; onStart
     * binds only when both are false and onStop unbinds when either is true, so a bind still
     * pending at stop is undone too.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private static final String GROUP_ID = "Podcast";
    /**
     * Same pair of flags as for the cache service, for the audio service binding made in onStart
     * or playTrack.
     */
    private boolean audioBound = false;
    private boolean audioStarted = false;
    /**
     * Last text put on the track title view, kept even when the view is missing so
     * onSaveInstanceState can carry it across recreation.
     */
    private String statusText;
    /**
     * Whether the track arrays allow the playlist to be expanded by the manager; computed in
     * onCreate, saved with the instance state, and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 for
     * none; refreshAdapter or onServiceConnected consumes it and resets it to -1 so it plays at
     * most once.
     */
    private int autoPlayTrack = -1;
    private boolean configRetained;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner start was requested before the options menu existed; onCreateOptionsMenu
     * sees it and starts the spinner once the refresh item is found.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;
    private int savedColorA = -536870913;
    private int savedColorB = -536870913;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. PendingIntents that differ only in extras
     * are treated as the same by Android, so callers pass a fresh requestId to keep one episode's
     * play request from reusing another's extras.
     */
    static PendingIntent buildPendingPlay(Context context, Playlist playlist, int trackIndex, String itemTitle, int requestId) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, itemTitle);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds the PLAY intent the audio service receives: track index, player type 2, playlist id
     * when a playlist is given, the manager's action prefix, the title when non-empty, and a
     * nested PendingIntent that can reload the playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String itemTitle) {
        Intent intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1596872626_60ebe18ea9_PlaylistManager.getActionPrefix());

        if (itemTitle != null && !itemTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.TITLE", itemTitle);
        }

        // The load request is wrapped in its own PendingIntent under a new request code, so the
        // audio service can fire it later and have the manager reload the saved JSON file without
        // this activity.
        Intent plmIntent = Podcast_1596872626_60ebe18ea9_PlaylistManager.createLoadIntent(context, "Podcast_1596872626_60ebe18ea9_playlist.json");
        PendingIntent pendingPlmIntent = PendingIntent.getService(context, RequestCodes.next(),
                plmIntent, 0);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_LOAD_INTENT", pendingPlmIntent);

        return intent;
    }

    /**
     * Builds the share text for an item. With a title the text is the title, an optional bracket
     * of album, artist and date, a space, then the uri; without a title it is the uri alone; a
     * null item gives an empty body. Example: title "Ep", artist "Ann", no album or date gives "Ep
     * (Ann) u" for uri u, wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0)
                    listeningText = item.uri;
            } else {
                String album = item.album;
                String artist = item.artist;
                String yearString = item.pubDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // Builds "title (album, artist, date)" from the parts that are present
                    String currentDesc = title + " (";

                    if (hasAlbum) {
                        currentDesc += album;
                        if (hasArtist)
                            currentDesc += ", " + artist;
                        if (hasYear) {
                            // The publication date is parsed and shown as an abbreviated date
                            // through DateUtils, so the format follows the device locale.
                            Date releaseDate = DateParser.parse(yearString);
                            currentDesc += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        currentDesc += artist;
                        if (hasYear) {
                            Date releaseDate = DateParser.parse(yearString);
                            currentDesc += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        Date releaseDate = DateParser.parse(yearString);
                        currentDesc += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    currentDesc += ")";
                    title = currentDesc;
                }
                // title is non-empty on this branch, so a single space always separates it from
                // the uri.
                listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
            }
        }

        return getString(com.mivorio.dev455392.app1073054.R.string.listening_to, listeningText);
    }

    /**
     * Remembers the group and position, then either waits for WRITE_EXTERNAL_STORAGE or acts at
     * once. Without the permission it shows a rationale dialog or asks directly, and the answer
     * arrives in onRequestPermissionsResult; with it, the group is mapped to a RingtoneManager
     * type and setAsSound runs before the pending values are cleared.
     */
    private void handleStoragePermission(int itemGroup, int itemId) {
        pendingPermissionGroup = itemGroup;
        pendingPermissionItem = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.mivorio.dev455392.app1073054.R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu group (1, 2 or 3), which
                                // onRequestPermissionsResult uses to pick the sound type.
                                ActivityCompat.requestPermissions(Podcast_1596872626_60ebe18ea9.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            // Declining clears the pending request so a later permission result or
                            // settings return does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // When no rationale is needed the system prompt is shown directly, with the group
                // as request code as above.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        itemGroup);
            }
        } else {
            int type;
            // Groups other than the three sound groups do nothing here but still clear the pending
            // values below.
            switch (itemGroup) {
                case MENU_GROUP_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(itemId, type);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(itemId, type);
                    break;
                case MENU_GROUP_ALARM_TONE:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(itemId, type);
                    break;
                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load this page's saved JSON playlist, passing maxAgeMillis as
     * the age limit. The answer comes back as PLAYLIST_LOADED, handled by installing the list, or
     * PLAYLIST_NOT_LOADED, which triggers startPlaylistExpand.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final String action = "com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.action.LOAD";
        Intent i = new Intent(action, null, Podcast_1596872626_60ebe18ea9.this,
                Podcast_1596872626_60ebe18ea9_PlaylistManager.class);
        String filename = "Podcast_1596872626_60ebe18ea9_playlist.json";
        i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Called from loader callbacks; it drops the in-flight request, then on the main-thread
     * handler removes the progress dialog, fills the trackInfo fields and opens the info dialog.
     * With stats, the title gains the stream's song title after two line separators and the extra
     * section lists status, current and unique, peak and max listeners, and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String info;
                    // The comparison with ListenerStats.empty() is by reference, so only the
                    // instance that method returns takes the title-only branch.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0
                            ? item.title + nl + nl + stats.getSongTitle()
                            : item.title;
                        info = getString(stats.status != 0 ? com.mivorio.dev455392.app1073054.R.string.metadata_status_online : com.mivorio.dev455392.app1073054.R.string.metadata_status_offline) + nl +
                                getString(com.mivorio.dev455392.app1073054.R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl +
                                getString(com.mivorio.dev455392.app1073054.R.string.metadata_peak_listeners, stats.peakListeners) + nl +
                                getString(com.mivorio.dev455392.app1073054.R.string.metadata_max_listeners, stats.maxListeners) + nl +
                                getString(com.mivorio.dev455392.app1073054.R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Forgets the request in flight, as showTrackInfo does before it opens the dialog.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * onPrepareDialog pushes the fields into the info dialog's view when it is shown; a dialog
     * that is open already gets them at once.
     */
    void updateTrackInfo() {
        if (trackInfoDialog != null && trackInfoDialog.isShowing())
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
    }

    /**
     * A new track's info opens at the top.
     */
    void updateControls() {
        trackInfoScrollY = 0;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or outside dismissal goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to decide
     * between a network stats query and showing empty stats; for example, with lastBadHtml equal
     * to the item's uri it returns false and no query starts.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * volatile, so a write made on any thread is visible to the main thread that reads it in
     * isNewHtml; it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * On devices that need it, OK opens the system screen that lets this app write system
     * settings, with request code 50. onActivityResult then continues with handleStoragePermission
     * when the grant went through, or clears the pending request when it did not.
     */
    private void handleWriteSettingsPermission(final int itemGroup, final int itemId) {
        pendingPermissionGroup = itemGroup;
        pendingPermissionItem = itemId;

        final String message = getString(com.mivorio.dev455392.app1073054.R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app1073054"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });

    }

    /**
     * Stores the text first so it survives recreation even when no view is present, then looks the
     * title view up lazily. playTrack and onStop null the cached view so the next call finds the
     * one in the current layout.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(com.mivorio.dev455392.app1073054.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. If the service holds
     * a different playlist (matches false), the method returns and the service is left
     * alone. Otherwise the current track moves over to the new instance and the service's playback
     * state is copied in before the swap.
     */
    private void applyPlaylistToAudio(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // At both call sites the field already refers to newPlaylist, so this tests
                // whether the service holds an identical list; if it does, the index transfer is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the one it is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item, then by uri; for example, if it moved from index 3 to 5 after a
                    // refresh, index becomes 5.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOf(current.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Type 2 is the same value every play intent from this page sends as PLAYER_TYPE.
            audioService.playerType = 2;
        }
    }

    /**
     * Moves the playlist's cursor to trackIndex, then plays only when the adapter has an item
     * there and the audio service is connected. The service gets this playlist and autoplay, then
     * a PLAY intent with the index, plus a SEEK_TO position when the cache has saved progress for
     * the item.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // See if we have a saved play-position
                int progress = cacheService.getProgress(item.uri);
                // A negative value means no saved position; 0 is still sent, so playback starts
                // from the beginning.
                if (progress >= 0)
                    audioIntent.putExtra("com.mivorio.dev455392.app1073054.extra.SEEK_TO", progress);
            }
            startService(audioIntent);

            // The next setStatusText call must look the title view up again.
            trackTitleView = null;  // To force setStatusText to re-initialise trackTitleView

            if (!audioBound) {
                // audioStarted is set before binding so onStart does not bind a second time and
                // onStop unbinds even if the connection never arrives.
                audioStarted = true;
                bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists and the position is
     * valid, refusing live streams for any sound and ringtones on devices without telephony. Each
     * refusal shows a long toast; otherwise the item, playlist folder and sound type go to
     * SetRingtoneService, whose result comes back as local broadcasts.
     */
    private void setAsSound(int menuItemId, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(menuItemId))
                    audioItem = playlist.getItem(menuItemId);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Seems a live stream, so can't set it
                        String soundType = getSoundTypeLabel(type);
                        String message = getString(com.mivorio.dev455392.app1073054.R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(com.mivorio.dev455392.app1073054.R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    String message = getString(com.mivorio.dev455392.app1073054.R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(com.mivorio.dev455392.app1073054.R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeLabel(type);
            String message = getString(com.mivorio.dev455392.app1073054.R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, so callers must map to one of them first.
     */
    private String getSoundTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = com.mivorio.dev455392.app1073054.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = com.mivorio.dev455392.app1073054.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = com.mivorio.dev455392.app1073054.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Gives "podcast_event", the lower-cased GROUP_ID with "_event" appended.
     */
    private static String getEventName() {
        return GROUP_ID.toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the service and the playlist, persists its enum name under REPEAT_MODE
     * and, for a non-empty label, shows it as a short toast. The options menu passes a null label,
     * so those changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app1073054.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes to disk before returning, so the saved mode is on disk by the time
                // the toast appears.
                editor.commit();
            }
        }

        if (label != null && label.length() > 0) {
            // One Toast is kept and reused, so repeated taps replace the message already shown
            // instead of queueing new toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(label);
                toast.show();
            }
        }
    }

    /**
     * Hands the manager an empty playlist shell carrying this page's id, manual load mode, repeat
     * off and the episode activity as owner, then sends EXPAND with the four track resource arrays
     * and the JSON filename to save to. The manager replies with PLAYLIST_EXPANDED or an ERROR
     * status, and both paths stop the spinner started here.
     */
    private void startPlaylistExpand() {
        Intent i = new Intent("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1596872626_60ebe18ea9_PlaylistManager.class);

        // Set the current playlist before outputting the intent
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built from resources in onCreate.
        builder.id = "Podcast_1596872626_60ebe18ea9/podcast_playlist_5";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9_Episode";
        Podcast_1596872626_60ebe18ea9_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_files);
        i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_titles);
        i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_descriptions);
        i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_types);

        String filename = "Podcast_1596872626_60ebe18ea9_playlist.json";
        i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache,
     * then restores the saved scroll row. It then honours a pending autoplay: a requested track or
     * track 0 plays only when the service is stopped, or paused on a different playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService,
                    com.mivorio.dev455392.app1073054.R.layout.podcast_list_row_podcast_1596872626_60ebe18ea9));
        else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setAudioCache(cacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // If a track is playing, and it's also on this playlist,  play the alternate track
                boolean thisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean thisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylist))
                    playTrack(0);
            } else
                return;

            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        }
        return shuffle;
    }

    /**
     * getPreferences is private to this activity, so "listIndex" is not shared with other screens;
     * with no saved value the list opens at row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row so restoreScrollPosition can return to it after a refresh
     * or restart; NO_POSITION, as with an empty list or no row fully visible, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the playlist matches the
     * service's; AudioServiceReceiver and the previous and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                isPlaying = playlist.matches(audioService.getPlaylist());
            }
        }
        return isPlaying;
    }

    /**
     * Before API 23 the ability to write system settings comes with the install, so it is reported
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, so the save works on this page's current list.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.action.SAVE",
                null, this, Podcast_1596872626_60ebe18ea9_PlaylistManager.class);
        String filename = "Podcast_1596872626_60ebe18ea9_playlist.json";
        i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", filename);
        Podcast_1596872626_60ebe18ea9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * When connected, a non-empty service playlist that matches ours replaces the field, so page
     * and service share one instance; an empty or missing one is given ours. A non-matching
     * service playlist is left alone. Then the cache sync restarts, any pending autoplay runs, and
     * the options menu is rebuilt so the go-to-current-track item reflects the new state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // The service has a playlist, so use it if it's the same as the playlist we're managing
                    boolean sameAsServicePlaylist = playlist.matches(svcPlaylist);
                    if (sameAsServicePlaylist) {
                        playlist = svcPlaylist;

                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                restartCacheSync();

                // Unlike refreshAdapter, this plays the pending track without checking whether the
                // service is busy; it runs only when a playlist already exists, and otherwise
                // refreshAdapter handles the request later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // Sets the shared active cache file, then merges this page's own cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setActiveFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1596872626_60ebe18ea9_cache.dat");

            if (audioService != null && playlist != null) {

                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (isPlaying)
                    audioService.setAutoPlay(true);
            }

            // The adapter gets the cache service so rows can show download and progress state.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setAudioCache(cacheService);

            restartCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSnapshot = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setAudioCache(null);
        }
    };


    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a radio (PHONE_TYPE_NONE) reports false. A missing
        // TelephonyManager counts as having telephony.
        if (manager != null)
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage makes setAsSound refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Starts a fresh cache sync in place of one that may still be running. */
    private void restartCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Runs on a background thread over the outer playlist, returning true only when it changed
     * some cache entry. onPostExecute redraws the list only in that case, and only when the task
     * was not cancelled in the meantime.
     */
    final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Saved items lose the saved flag when the cache is unavailable or the file is gone.
         * DOWNLOADED items with a file become saved; without one they fall back to NONE. Then
         * stale PLAYING or STREAMING marks become STOPPED, and finally the active track gets the
         * service's current status.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once: onStop and onDestroy clear the fields on the main thread.
            final AudioCacheService cacheService = Podcast_1596872626_60ebe18ea9.this.cacheService;
            final AudioService audioService = Podcast_1596872626_60ebe18ea9.this.audioService;
            boolean doneSomething = false;
            if (playlist != null && cacheService != null) {

                // The two preference flags are read once per run, so a change during the loop
                // applies from the next sync.
                boolean cacheAvailable = CachePrefs.isCacheAvailable();
                boolean downloadAllowed = CachePrefs.isDownloadAllowed();

                if (audioService != null) {
                    boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is playing another list, an empty item is compared instead;
                    // every status write below also requires isOurPlaylist, so nothing is marked
                    // active for a foreign playlist.
                    AudioItem current = isOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean trackIsActive;
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked per item so cancel(true) from restartCacheSync or onStop ends
                        // the loop at the next track.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;

                        trackIsActive = item.isSameAs(current);

                        if (cacheService.isInCache(itemUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                // This is a saved file
                                if (!cacheAvailable || !isCachedFile(cacheItem)) {
                                    cacheService.setKeepInCache(itemUri, false);
                                    doneSomething = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // The status says it's available, so see if it's really available
                                if (cacheAvailable && isCachedFile(cacheItem)) {
                                    cacheService.setKeepInCache(itemUri, true);
                                } else {
                                    // Not actually available, so change the status to reflect this
                                    cacheService.setStatus(itemUri, CacheItem.Status.NONE);
                                }
                                doneSomething = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // With queued downloads allowed, a QUEUED remote, non-live item is sent
                            // for download again. Otherwise a leftover PLAYING or STREAMING mark is
                            // cleared unless this item is the one the service is playing from this
                            // playlist.
                            if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            } else {
                                if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!isOurPlaylist || !trackIsActive)) {
                                    cacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
                                    doneSomething = true;
                                }
                            }
                        }

                        // Runs for every item, cached or not, so the playing track always shows
                        // STREAMING, PLAYING or PAUSED from the service's live state.
                        if (isOurPlaylist && trackIsActive) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    cacheService.setStatus(itemUri, CacheItem.Status.STREAMING);
                                else
                                    cacheService.setStatus(itemUri, CacheItem.Status.PLAYING);
                                doneSomething = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(itemUri, CacheItem.Status.PAUSED);
                                doneSomething = true;
                            }
                        }
                    }
                } else {
                    // Don't know who owns the playlist
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;

                        if (cacheService.isInCache(itemUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                // This is a saved file
                                if (!cacheAvailable || !isCachedFile(cacheItem)) {
                                    cacheService.setKeepInCache(itemUri, false);
                                    doneSomething = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // The status says it's available, so see if it's really available
                                if (cacheAvailable && isCachedFile(cacheItem)) {
                                    cacheService.setKeepInCache(itemUri, true);
                                } else {
                                    // Not actually available, so change the status to reflect this
                                    cacheService.setStatus(itemUri, CacheItem.Status.NONE);
                                }
                                doneSomething = true;
                            }
                        }
                    }
                }
            }
            return doneSomething;
        }

        /**
         * Requires a non-empty file name and a file of that name under the cache path; it reads
         * the outer cacheService field, so it returns false once onStop has cleared that field.
         */
        private boolean isCachedFile(CacheItem cacheItem) {
            return cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(cacheService.getCachePath(), cacheItem.fileName).exists();
        }

        @Override
        protected void onPostExecute(Boolean refreshAdapter) {
            // Skipped after cancellation so a stopped page's list is not redrawn.
            if (!isCancelled() && refreshAdapter && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this page's playlist. A state change
     * redraws the list, a position change moves the seek bar and time label, and an error message
     * replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED".equals(act)) {
                intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED".equals(act)) {
                if (seekBar != null) {
                    // Position 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(com.mivorio.dev455392.app1073054.R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act)) {
            } else if ("com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED".equals(act)) {
            } else if ("com.mivorio.dev455392.app1073054.broadcast.ERROR".equals(act)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible; blinkVisible flips only while
     * the label exists.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service's position on the seek bar and time label, and reposts itself every 1000
     * ms through the seek bar while the service is playing. A position of -1 shows "0:00"; a
     * missing service or seek bar, or a service that is not playing, ends the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(com.mivorio.dev455392.app1073054.R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(com.mivorio.dev455392.app1073054.R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Listens to cache service broadcasts. STATUS_CHANGE redraws the list, DELETED toasts when the
     * uri belongs to this playlist, LOADED of either cache file restarts the sync and redraws, and
     * a non-empty ERROR message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.STATUS_CHANGE".equals(act)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (!"com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADED".equals(act) &&
                    !"com.mivorio.dev455392.app1073054.AudioCache.broadcast.ALREADY_IN_CACHE".equals(act)) {
                if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DELETED".equals(act)) {
                    String uri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                    if (uri != null && uri.length() > 0) {
                        if (playlist != null) {
                            if (playlist.indexOf(uri) != -1) {
                                Toast.makeText(Podcast_1596872626_60ebe18ea9.this, com.mivorio.dev455392.app1073054.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.LOADED".equals(act)) {
                    String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                    // Only the shared active file and this page's file start a new sync; other
                    // pages' files are ignored.
                    if (filename != null &&
                            (filename.equals("audio_cache.dat") ||
                                    filename.equals("Podcast_1596872626_60ebe18ea9_cache.dat"))) {
                        restartCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.CANCELLED".equals(act)) {
                } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR".equals(act)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        Toast.makeText(Podcast_1596872626_60ebe18ea9.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOf(uri);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with repeat off and the current shuffle mode, pass it to the service and rebuild
     * the list; LOADED also saves it back, and EXPANDED stops the spinner. NOT_LOADED starts an
     * expand, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(act)) {
                // Computed before the field is replaced, so it compares against the old list; it
                // is also true when the service has no playlist at all.
                boolean thisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist currentPlaylist = Podcast_1596872626_60ebe18ea9_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // applyPlaylistToAudio runs first so the new list picks up the service's
                    // current track and playback state before the adapter shows it.
                    applyPlaylistToAudio(playlist);

                    refreshAdapter();

                    savePlaylist();

                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(act)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(act)) {
                boolean thisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist currentPlaylist = Podcast_1596872626_60ebe18ea9_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistToAudio(playlist);

                    refreshAdapter();

                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(act)) {
            } else if ("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.ERROR".equals(act)) {
                String statusText = intent.getStringExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_SET".equals(act)) {
            } else if ("com.mivorio.dev455392.app1073054.SetRingtoneService.ERROR".equals(act)) {
            }
        }
    }

    /** * * * * * * * * * * * * * *
     Activity-specific overrides
     * * * * * * * * * * * * * * */

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as item id and an action as group id, which
        // onContextItemSelected reads back. All entries except the header and share need a
        // connected cache service. Remote episodes without a local file get download, stream and
        // playback entries; the rest get play, pause, stop, rewind and delete based on the
        // playlist's stored player state.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(com.mivorio.dev455392.app1073054.R.string.audio_context_menu_title);
            if (cacheService != null) {
                // Cache operations
                if (item != null &&
                        item.isRemote() &&
                        !item.isLocalFile() &&
                        !cacheService.hasLocalFile(item.uri)) {
                    // Item is one we CAN cache
                    if (cacheEnabled) {
                        CacheItem.Status status;
                        // The status is read once inside the condition; download entries are
                        // hidden while the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(item.uri)) != CacheItem.Status.QUEUED
                                && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED
                                && status != CacheItem.Status.PLAYING;
                        if (canDownload) {
                            // Example: a STREAMING item still offers plain download, but not
                            // download-and-play, since it is already playing.
                            if (cacheService.getStatus(item.uri) != CacheItem.Status.STREAMING)
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_download_and_play);
                            menu.add(MENU_GROUP_DOWNLOAD,  position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING)
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_cancel_download);

                    CacheItem.Status streamStatus;
                    // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.Status.STREAMING
                            && streamStatus != CacheItem.Status.DOWNLOADING
                            && streamStatus != CacheItem.Status.DOWNLOADED
                            && streamStatus != CacheItem.Status.PLAYING;
                    if (canStream)
                        menu.add(MENU_GROUP_STREAM, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_stream);

                    // Playback Control
                    boolean currentPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
                    boolean isCurrentItem = currentPlaylist && playlist.isCurrent(position);
                    if (isCurrentItem &&
                            audioService.isPlaying())
                        menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_pause);
                    if (isCurrentItem &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getPosition() > 0)
                            menu.add(MENU_GROUP_REWIND, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_rewind);
                    } else {
                        // For other rows, rewind appears only when the cache holds saved progress
                        // past 0.
                        if (cacheService.getProgress(item.uri) > 0)
                            menu.add(MENU_GROUP_REWIND, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Item is NOT one we can cache
                    boolean currentPlaylist = audioService != null && playlist.matches(audioService.getPlaylist());
                    boolean isCurrentItem = currentPlaylist && playlist.isCurrent(position);
                    // This path reads the playlist's stored playerState instead of asking the
                    // service, so it follows the state copied in by applyPlaylistToAudio.
                    AudioService.PlaybackState state = playlist.playerState;

                    // Play is offered unless this row is current and Playing; a current row that
                    // is Preparing shows both play and pause.
                    if (!isCurrentItem ||
                            state != AudioService.PlaybackState.Playing)
                        menu.add(MENU_GROUP_PLAY,  position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_play);
                    if (isCurrentItem) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing)
                            menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(MENU_GROUP_STOP, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getPosition() > 0)
                            menu.add(MENU_GROUP_REWIND, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_rewind);
                    } else
                    {
                        if (cacheService.getProgress(item.uri) > 0)
                            menu.add(MENU_GROUP_REWIND, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, with or without the cache service.
            if (showShareItem)
                menu.add(MENU_GROUP_SHARE,  position, Menu.NONE, com.mivorio.dev455392.app1073054.R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored. The episode screen receives TRACK_INDEX and the playlist
     * through the manager's static setter, and CLEAR_TOP reuses an episode screen already on the
     * back stack; the launch goes through AdLoader.show with an IntentLauncher2 instead of a
     * direct startActivity.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast_1596872626_60ebe18ea9_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", position);
        Podcast_1596872626_60ebe18ea9_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.show(Podcast_1596872626_60ebe18ea9.this, new IntentLauncher2(Podcast_1596872626_60ebe18ea9.this, intent));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev455392.app1073054.R.string.Podcast_1596872626_60ebe18ea9_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev455392.app1073054.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The static helper is shared by every instance of this page.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** * * * * * * * * * * * * * * *
     General Android Framework Code
     * * * * * * * * * * * * * * * */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes from handleWriteSettingsPermission. After a grant the remembered
        // request continues to the storage permission step; both pending values must still be set,
        // since a dialog cancel may have cleared them.
        if (requestCode == 50) { // Modify System Settings
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    handleStoragePermission(pendingPermissionGroup, pendingPermissionItem);
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service. Previous and next
     * go to the service only when it is playing this playlist, otherwise they move the playlist's
     * own cursor and redraw. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, with a
     * toast each time.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == com.mivorio.dev455392.app1073054.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.mivorio.dev455392.app1073054.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.mivorio.dev455392.app1073054.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.mivorio.dev455392.app1073054.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        String message = getString(com.mivorio.dev455392.app1073054.R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId  == com.mivorio.dev455392.app1073054.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        String message = getString(com.mivorio.dev455392.app1073054.R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId  == com.mivorio.dev455392.app1073054.R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode;
                String label;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    label = getString(com.mivorio.dev455392.app1073054.R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    label = getString(com.mivorio.dev455392.app1073054.R.string.audio_shuffle_is_off);
                }

            } else if (viewId  == com.mivorio.dev455392.app1073054.R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                String label;
                // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        label = getString(com.mivorio.dev455392.app1073054.R.string.repeating_current_song);
                        setRepeatMode(newMode, label);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        label = getString(com.mivorio.dev455392.app1073054.R.string.repeating_all_songs);
                        setRepeatMode(newMode, label);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        label = getString(com.mivorio.dev455392.app1073054.R.string.repeat_is_off);
                        setRepeatMode(newMode, label);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateContextMenu. A value of -1 means
        // the item did not come from that menu and goes to super.
        int position = item.getItemId();

        if (position != -1) {
            int itemGroup = item.getGroupId();
            switch (itemGroup) {
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem plItem = playlist.getItem(position);
                        if (plItem != null && plItem.isRemote() && !plItem.type.isLiveStream()) {
                            // Each download-and-play gets its own request code so its
                            // PendingIntent keeps this episode's extras.
                            int id = RequestCodes.next();
                            PendingIntent pendingPlay = buildPendingPlay(this, playlist, position, plItem.title, id);
                            if (pendingPlay != null) {
                                // With a connected cache service the download starts directly with
                                // autoplay; otherwise an explicit DOWNLOAD intent carries the same
                                // uri, autoplay flag and play PendingIntent to AudioCacheService.
                                if (cacheService != null)
                                    cacheService.startDownload(plItem.uri, false, true, pendingPlay);
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", plItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String message = getString(com.mivorio.dev455392.app1073054.R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem plItem = playlist.getItem(position);
                        if (plItem != null && plItem.isRemote() && !plItem.type.isLiveStream()) {
                            // Same two paths as above but with autoplay off and no play intent.
                            if (cacheService != null)
                                cacheService.startDownload(plItem.uri, false);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", plItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem plItem = playlist.getItem(position);
                        if (plItem != null)
                            cacheService.cancelDownload(plItem.uri);
                    }
                    break;
                // Streaming and playing both go through playTrack, which plays from a saved file
                // or by streaming as the service decides.
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the service's current
                        // item on this playlist; other rows are ignored.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current item the service seeks to 0 and the saved progress is reset; for
                // any other row only the saved progress is reset, which needs the cache service.
                // Progress is keyed by getItemKey, and the list is redrawn only after a reset.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);

                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (showShareItem) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(position);
                            if (playItem != null) {
                                String listeningText = buildNowPlayingText(playItem);

                                // An empty body falls back to a listening_to line naming the app.
                                if (listeningText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameRes);
                                    listeningText = getString(com.mivorio.dev455392.app1073054.R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                shareIntent = null;
                                String message = getString(com.mivorio.dev455392.app1073054.R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareIntent = null;
                            String message = getString(com.mivorio.dev455392.app1073054.R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem plItem = playlist.getItem(position);
                        if (plItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(plItem.uri);
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", plItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // matching loader when the dialog appears.
                case MENU_GROUP_TRACK_DETAILS:
                    if (playlist != null) {
                        AudioItem plItem = playlist.getItem(position);
                        if (plItem != null) {
                            trackInfoItem = plItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if (canSetRingtone) {
                        // Writing system settings is checked before storage, so a missing settings
                        // grant detours through the settings screen and returns through
                        // onActivityResult.
                        if (canWriteSettings())
                            handleStoragePermission(MENU_GROUP_RINGTONE, position);
                        else
                            handleWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings())
                            handleStoragePermission(MENU_GROUP_NOTIFICATION, position);
                        else
                            handleWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                    break;
                case MENU_GROUP_ALARM_TONE:
                    if (canSetAlarm) {
                        if (canWriteSettings())
                            handleStoragePermission(MENU_GROUP_ALARM_TONE, position);
                        else
                            handleWriteSettingsPermission(MENU_GROUP_ALARM_TONE, position);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else
            return super.onContextItemSelected(item);
    }

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Context Menu Groups
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    /**
     * Group ids of the row context-menu entries. Ringtone, notification and alarm (1 to 3) also
     * serve as permission request codes.
     */
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_TRACK_DETAILS = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM_TONE = 3;

    /**
     * The progress dialog is indeterminate and, when cancelled, cancels the loader in flight.
     * removeDialog drops the cached dialog, so the next showDialog builds a fresh one. The info
     * dialog inflates its view once and keeps both view and dialog in fields for onPrepareDialog,
     * updateTrackInfo and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(com.mivorio.dev455392.app1073054.R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no loader in flight, cancelling only dismisses the dialog, which
                        // stays cached for the next showDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                ((ProgressDialog) dialog).setOnCancelListener(cancelListener);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater i = LayoutInflater.from(this);
                trackInfoView = i.inflate(com.mivorio.dev455392.app1073054.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev455392.app1073054.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                trackInfoDialog = dialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, since findViewById below needs the layout that setContentView
        // supplies.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev455392.app1073054.R.string.Podcast_1596872626_60ebe18ea9_activity_title);

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev455392.app1073054.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        boolean restoredTrack = false;
        // Restores the track-info fields so onPrepareDialog can show the same dialog again after
        // recreation; restoredTrack records that a details request was in flight.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key spelling must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoredTrack = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent autoOpenIntent = getIntent();
        // A recreated page does not play it again.
        if (autoOpenIntent != null && savedInstanceState == null) {
            // Read only on a fresh start, so a recreated page does not replay the launch request.
            autoPlayTrack = autoOpenIntent.getIntExtra("AutoPlayTrack", -1);
            autoOpenIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not busy, an expandable playlist is requested from the manager and
        // arrives by broadcast; otherwise the playlist is built from the resource arrays right
        // here and shown at once.
        if (!Podcast_1596872626_60ebe18ea9_PlaylistManager.isSavingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_types, com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_files);

            if (playlistExpandable) {
                // We can (or should) expand the playlist
                needRefreshAction = true;
                // 24 hours is 86,400,000 ms.
                long EXPAND_THRESHOLD_MILLISECS = 24L * DateUtils.HOUR_IN_MILLIS;  // 1 day
                // A zero age is passed when track info was being fetched or shown before
                // recreation; a fresh start uses the one-day limit.
                long threshold = restoredTrack || showingTrackInfo ? 0 : EXPAND_THRESHOLD_MILLISECS;
                startPlaylistLoad(threshold);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1596872626_60ebe18ea9/podcast_playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_files,
                        com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_titles,
                        com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_descriptions,
                        com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = "com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9_Episode";
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_types, com.mivorio.dev455392.app1073054.R.array.Podcast_1596872626_60ebe18ea9_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1596872626_60ebe18ea9_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(Podcast_1596872626_60ebe18ea9.this, ((LinearLayout) findViewById(com.mivorio.dev455392.app1073054.R.id.contentAdLayout)));


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getRotation returns a Surface.ROTATION_* constant.
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startRefreshWhenReady = false;
        }
        else
            startRefreshWhenReady = true;
    }

    /**
     * Collapses the action view and always clears the pending start, so a later menu build shows
     * no spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startRefreshWhenReady = false;
    }


    /**
     * Share is forced onto the toolbar with its icon or removed; refresh is kept only when
     * needRefreshAction is set, and only then is refreshMenuItem held for the spinner calls.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev455392.app1073054.R.menu.podcast_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(com.mivorio.dev455392.app1073054.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(com.mivorio.dev455392.app1073054.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.mivorio.dev455392.app1073054.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev455392.app1073054.R.id.refresh);
            if (startRefreshWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev455392.app1073054.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(Podcast_1596872626_60ebe18ea9.this, ((LinearLayout) findViewById(com.mivorio.dev455392.app1073054.R.id.contentAdLayout)));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row, then expands the playlist; go-to-current-track opens the
     * episode screen for the current index when the service plays this playlist. Shuffle items are
     * passed on to super, repeat items change the mode without a toast, and share builds its text
     * from the service's now-playing text and uri, or from the current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case com.mivorio.dev455392.app1073054.R.id.refresh:
                saveScrollPosition();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case com.mivorio.dev455392.app1073054.R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isAudioPlaying = playlist.matches(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    // A toast is shown instead when the service is on another playlist or this one
                    // has no current index.
                    if (!isAudioPlaying || position == -1) {
                        String message = getString(com.mivorio.dev455392.app1073054.R.string.no_current_track);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Open the current track
                        Intent intent = new Intent(this, Podcast_1596872626_60ebe18ea9_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("TRACK_INDEX", position);
                        Podcast_1596872626_60ebe18ea9_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    }
                } else {
                    String message = getString(com.mivorio.dev455392.app1073054.R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case com.mivorio.dev455392.app1073054.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case com.mivorio.dev455392.app1073054.R.id.shuffle_mode_on:
            case com.mivorio.dev455392.app1073054.R.id.shuffle_mode_off:
                Playlist.ShuffleMode newMode;
                newMode = item.getItemId() == com.mivorio.dev455392.app1073054.R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case com.mivorio.dev455392.app1073054.R.id.repeat_mode_off:
            case com.mivorio.dev455392.app1073054.R.id.repeat_mode_single:
            case com.mivorio.dev455392.app1073054.R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode;
                    switch(item.getItemId()) {
                        case com.mivorio.dev455392.app1073054.R.id.repeat_mode_all:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case com.mivorio.dev455392.app1073054.R.id.repeat_mode_single:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case com.mivorio.dev455392.app1073054.R.id.repeat_mode_off:
                        default:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            break;
                    }
                    setRepeatMode(newRepeatMode, null);
                } else
                    handled = false;
                break;
            case com.mivorio.dev455392.app1073054.R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case com.mivorio.dev455392.app1073054.R.id.share:
                String text;
                if (audioService != null && audioService.isPrepared()) {
                    text = "";
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not used as share text; the playing item's uri
                    // is then appended after a space.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.mivorio.dev455392.app1073054.R.string.no_track))) {
                        text = getString(com.mivorio.dev455392.app1073054.R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += playingItem.uri;
                    }
                } else {
                    // Without a prepared service the share text comes from the playlist's current
                    // item, or stays empty and falls back to the app name below.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    else
                        text = "";
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(Podcast_1596872626_60ebe18ea9.this, appNameRes);
                    text = getString(com.mivorio.dev455392.app1073054.R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                handled = false;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        // The scroll row is saved on every pause; configRetained is set again only by
        // onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveScrollPosition();
        configRetained = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // Chooses a loader by track type: a live stream is queried over the network, an asset
            // is read from the APK, and anything else is read as a local file. Each reports
            // through the page's track-info callbacks (its _TrackInfo... and
            // _ShowTrackInfoErrorRunnable classes), which open the info dialog on the main thread.
            case DIALOG_GETTING_TRACK_INFO: {
                // Captured in a final local so the callbacks below report on this item even if the
                // field changes before they run.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri known to give no stats skips the network query and shows empty
                        // stats at once.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            // A uri that gave no stats is remembered in lastBadHtml.
                            // lastBadHtml survives rotation through the instance state.
                            final Podcast_1596872626_60ebe18ea9_TrackInfoLoadListener statsCallback = new Podcast_1596872626_60ebe18ea9_TrackInfoLoadListener(this, item);
                            AudioLoader.Listener loadListener = new AudioLoader.Listener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    statsCallback.onStatsLoaded(stats);
                                }

                                @Override
                                public void onStatsFailed() {
                                    // Remember the uri that failed to give stats
                                    statsCallback.onError(item.uri, -1);
                                    // On failure the info dialog still opens, with null stats,
                                    // showing only the title and description.
                                    showTrackInfo(item, null);
                                }
                            };
                            AudioLoader streamInfoTask = new AudioLoader(loadListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, ListenerStats.empty());
                    } else {
                        trackInfoItem = item;
                        MetadataLoaderTask.Listener loadListener = new MetadataLoaderTask.Listener() {
                            @Override
                            public void onMetadataLoaded(String title, String album, String artist, String year) {
                                // The loaded title is not passed on; the dialog callback receives
                                // artist, album and year.
                                final TrackInfo trackInfo = new TrackInfo(artist, album, year);
                                // Posted to the handler so the dialog callback runs on the main
                                // thread whatever thread reported the metadata.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Podcast_1596872626_60ebe18ea9_TrackInfoDialogCallback(Podcast_1596872626_60ebe18ea9.this, item).onTrackInfo(trackInfo);
                                    }
                                });
                            }

                            @Override
                            public void onMetadataFailed() {
                                handler.post(new Podcast_1596872626_60ebe18ea9_TrackInfoDialogRunnable(Podcast_1596872626_60ebe18ea9.this, item));
                            }
                        };

                        if (item.isAsset()) {
                            // Local asset
                            AssetInfoTask assetInfoTask = new AssetInfoTask(loadListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String baseUri = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3";
                                // an empty or missing folder opens the uri as given.
                                String relativePath = folder != null && !"".equals(folder) ? folder + "/" + baseUri : baseUri;

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1596872626_60ebe18ea9_TrackInfoDialogRunnable(this, item));
                                }
                            }
                        } else {
                            // Local file
                            MetadataLoaderTask localFileInfoTask = new LocalInfoTask(loadListener);
                            trackInfoTask = localFileInfoTask;
                            localFileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Podcast_1596872626_60ebe18ea9_ShowTrackInfoErrorRunnable(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Each of the five sections hides its heading, divider and text when its field is
                // null or empty and shows them otherwise; the title falls back to the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.title_text);
                    if (titleText != null) {
                        String text;
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                            text = getString(com.mivorio.dev455392.app1073054.R.string.track_has_no_title);
                        else
                            text = trackInfoTitle;
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Go-to-current-track is visible only when the service plays this playlist and it has a
     * current index; supportInvalidateOptionsMenu calls after connecting or loading bring it up to
     * date.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.mivorio.dev455392.app1073054.R.id.goto_current_track);
        if (item != null) {
            boolean isAudioPlaying = playlist != null && audioService != null
                    && playlist.matches(audioService.getPlaylist());
            int position = playlist != null ? playlist.getCurrentIndex() : -1;
            item.setVisible(isAudioPlaying && position != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group, so a grant maps straight to setAsSound with the
     * remembered position and the matching sound type; a denial does nothing. The pending values
     * are cleared in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_TONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed. An EXPANDED status starts another expand and
        // SAVED loads the file with the one-day age; any other status leaves the playlist as it
        // is.
        if (playlistExpandable) {

            AdLoader.refresh();

            PlaylistStatus status = Podcast_1596872626_60ebe18ea9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long EXPAND_THRESHOLD_MILLISECS = 24L * DateUtils.HOUR_IN_MILLIS;  // 1 day
                startPlaylistLoad(EXPAND_THRESHOLD_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause clears the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the previous value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(com.mivorio.dev455392.app1073054.R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Every key here is read back in onCreate, so renaming one on either side breaks
        // restoration.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read at each start so a change made on the preferences screen applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound, not started, with a START action; the flags keep it from
        // being bound twice across restarts.
        if (!audioBound && !audioStarted) {
            audioStarted = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1596872626_60ebe18ea9_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, keeping registrations paired.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);  // Local broadcasts
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1073054.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);  // Local broadcasts
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app1073054.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);  // Local broadcasts
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app1073054.Podcast_1596872626_60ebe18ea9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);  // Local broadcasts
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already loading or expanding, so a
        // save does not race a request still in flight.
        if (playlistExpandable && !Podcast_1596872626_60ebe18ea9_PlaylistManager.isLoadingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is undone too.
        if (audioBound || audioStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setAudioCache(null);

        // The save is requested while the cache reference is still held; the field is nulled just
        // after.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached from the current layout are dropped so the next start looks them up again,
        // and the spinner stops with the page.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A color of -1 is ignored, keeping the last one received.
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout used by MivorioActivity for this page; it must contain the recycler, track_title
        // and contentAdLayout views that onCreate and setStatusText look up.
        setContentView(com.mivorio.dev455392.app1073054.R.layout.audio_main);
    }

}
