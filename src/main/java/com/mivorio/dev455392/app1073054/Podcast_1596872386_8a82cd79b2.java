/*
 * Shows a podcast's episodes in a RecyclerView list and controls their playback, downloads and
 * sound settings from one screen. onCreate either builds the playlist from resource arrays or asks
 * the playlist manager service to load or expand the saved playlist. The result comes back as a
 * local broadcast that replaces the shared playlist field. onStart binds the audio and audio cache
 * services and registers four local broadcast receivers, and onStop undoes all of it in the same
 * order. The playlist, audioService and audioCacheService fields are read by nearly every method
 * and by the background CacheSyncTask. That task reconciles each episode's cache status with the
 * files on disk and with what the audio service is playing.
 */
package com.mivorio.dev455392.app1073054;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * Activity that hosts the episode list and is its click and context-menu host. It is handed to
 * EpisodeListAdapter as both, so row taps reach onItemClick and long presses reach
 * onCreateContextMenu(ContextMenu, int).
 */
@SuppressWarnings({"unused", "ConstantConditions"})
public class Podcast_1596872386_8a82cd79b2 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener, EpisodeListAdapter.ClickHost, EpisodeListAdapter.ContextHost {

	// Playback state data.
	private int pendingType = -1;
	// pendingType and pendingTrackIndex carry one "set as sound" request across the permission
	// dialogs and system screens that may come before it. 1 is ringtone, 2 notification and 3
	// alarm. -1 in either field means no request is waiting.
	private int pendingTrackIndex = -1;
	/*package*/ AudioItem pendingItem;
	/*package*/ MetadataLoaderTask pendingTask;
	/*package*/ volatile String lastBadHtml;
    // The playlist the list shows and the one handed to the audio service. The PLAYLIST_LOADED and
    // PLAYLIST_EXPANDED broadcasts replace it, and so does a connect to a service already holding
    // a matching list.
    private Playlist playlist;
    private AudioCacheHandle playlistCursor;
	// Refreshed from PodcastPreferences each time the activity starts.
	private PlayerType streamMode = PlayerType.STREAM;
	// One Toast is reused by setRepeatMode, so fast repeated taps change the text of the visible
	// toast instead of queuing new ones.
	private Toast toast = null;
	// Last text put in the title view. It is kept even when the view is missing, so
	// onSaveInstanceState can save it and onCreate can restore it.
	private String statusText;
	// Set only by onToolbarSwatchReady with a color other than -1.
	private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	// Theme handling.
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	// Whether download options are offered in the item context menu.
	private static boolean downloadsEnabled = true;

 	// Service related members.
 	private AudioService audioService;
 	private int pendingFlags = -536870913;
 	private int pendingFlagsMask = -536870913;
 	// serviceBinding turns true when bindService is called and serviceBound when the connection
 	// arrives. onStop unbinds when either is set, so a bind still waiting for its connection is
 	// also undone.
 	private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Same pattern for the cache service. cacheStarted marks that start and bind were requested,
    // and cacheBound that the connection arrived.
    private boolean cacheBound;
    private boolean cacheStarted;
	private AudioCacheService audioCacheService;

	// Playlist expansion and auto play.
	private boolean playlistExpandable;
	// When true and no explicit autoPlayTrack is set, the first service connection or list refresh
	// plays track 0 and then clears the flag.
	private boolean autoPlayPending;

	// Services related members.
	private LocalBroadcastManager localBroadcastManager;
	// Each receiver field is null while unregistered. onStart registers one only when its field is
	// null and onStop nulls it after unregistering, so a receiver is never registered twice.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	// Background reconciliation of cache entries. restartCacheSync cancels the previous task
	// before replacing it, and onStop cancels it.
	private CacheSyncTask cacheSyncTask;
	// True between onRetainCustomNonConfigurationInstance and the next onPause.
	private boolean retainingInstance;

	// Track info related members.
	private View trackInfoView;
	/*package*/ int trackInfoScrollY;
	/*package*/ String trackInfoTitle;
	/*package*/ String trackInfoAlbum;
	/*package*/ String trackInfoArtist;
	/*package*/ String trackInfoYear;
	/*package*/ String trackInfoShoutcast;
	/*package*/ String trackInfoDescription;
	/*package*/ boolean showingTrackInfo;

	// Media ux.
	private SeekBar seekBar;
	// titleView and currentTimeView are looked up lazily with findViewById. Nulling titleView
	// forces a fresh lookup on the next use.
	private TextView titleView;
	private TextView currentTimeView;
	private MenuItem refreshMenuItem;
	// Set when the refresh animation is requested before the refresh menu item exists.
	// onCreateOptionsMenu starts the animation once the item is created. Saved across recreation.
	private boolean progressWhenReady;
	// Whether the options menu keeps its refresh item. It is set for expandable playlists and
	// saved across recreation.
	private boolean needRefreshAction;

	// Sound setting options.
	private boolean canSetRingtone = false;
	// canSetRingtone, canSetNotification and canSetAlarm gate context menu groups 1, 2 and 3 in
	// onContextItemSelected.
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;

	// Other members.
	private int autoPlayTrack = -1;
	// Display rotation captured at the end of onCreate.
	private int screenRotation = -1;
	/*package*/ int appNameRes = -1;
	// Gates both the share entry, group 4, in the context menu and its handling.
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean titleBlinkVisible = false;
	// Created on the thread that builds the activity, the main thread. Loader callbacks use it to
	// post dialog and Toast work back to the UI.
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time text.
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
		// Each run flips the time text. Visibility is set from titleBlinkVisible before the flag
		// is inverted, so with the flag false the first run hides the text and the next run shows
		// it.
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

    /**
	 * Gets a PendingIntent that will start the AudioService and play the item at the
     * index specified.
     */
    /*package*/ static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // The request code keeps PendingIntents apart, because PendingIntent matching ignores
        // extras. Reusing a code for the same intent would hand back an existing PendingIntent
        // with its old track index.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds an intent used to start the AudioService and play the item at the index specified.
     * @param playlist the source of the items to play.
     * @param index the item to play
     * @param title optional title of the item.
     * @return Intent that will start and play the item.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The service gets the playlist ID and, as a fallback, an intent that
        // lets it reload the playlist through the playlist manager.
        Intent intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", index);
        // PLAYER_TYPE 2 matches the playerType value this activity sets on the service everywhere
        // else.
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
			intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_MANAGER_PREFIX",
        		Podcast_1596872386_8a82cd79b2_PlaylistManager.getActionPrefix());
        // The title extra is added only when the title is non-empty, so the service sees it either
        // absent or with real text.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev455392.app1073054.extra.TITLE", title);
        }
        // Build the pending intent that the service will use to load the playlist.
        Intent i = Podcast_1596872386_8a82cd79b2_PlaylistManager.createLoadIntent(context, "Podcast_1596872386_8a82cd79b2_playlist.json");
        // The load intent gets a fresh request code from RequestCodes.next(), so it never collides
        // with the play PendingIntent's code.
        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), i, 0));
        return intent;
    }

    /**
     * Constructs a string describing the current track.
     */
    private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, date) uri" and wraps it in the listening_to string. Each
		// missing part is dropped with its comma, and the parentheses appear only if at least one
		// part is present. A null item still yields the wrapper around "".
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Example: title "Ep 1", artist "Ann", no album or date gives s = "Ep 1 (Ann", and
				// then title = "Ep 1 (Ann)".
				if (hasArtist || hasAlbum || hasDate) {
					s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasDate) {
							// The publication date is parsed and formatted with the short month
							// and no time, so the output follows the device locale.
							Date d = DateParser.parse(date);
							s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasAlbum) {
						s += album;
						if (hasDate) {
							Date d = DateParser.parse(date);
							s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						s += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title = s + ")";
				}
				// Continuing the example with uri "u" gives s = "Ep 1 (Ann) u". The title here is
				// non-empty, so a space always comes before the URI.
				s = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				// No title, so use URI, if we have one, otherwise null string.
				String uri = item.uri;
				// Without a title only the URI is used. When it is also empty the wrapper gets "".
				s = (uri != null && uri.length() > 0) ? item.uri : "";
			}
		}
		return getString(R.string.listening_to, s);
	}

    // Shares a playlist with the bound audio service. When the service has none, ours is handed
    // over. When the service's list matches ours, the service's instance is adopted so that
    // current index and player state agree. A service on a different playlist is left alone, and
    // auto play does not run.
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder that holds a reference to the service, so audioService
			// can be null if that reference is already cleared.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service list counts the same as none, and ours replaces it.
				if (serviceList == null || serviceList.size() == 0) {
					// Service doesn't have a list, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else if (playlist.matches(serviceList)) {
					// Service has a list, so make sure our list is up to date.
					playlist = serviceList;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// Cache statuses depend on which item the service plays, so they are reconciled
				// again after every connect.
				restartCacheSync();

				// An explicit track from the launching intent wins over autoPlayPending. Both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
                } else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
                }
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show or hide
			// goto_current_track for the service's list.
			supportInvalidateOptionsMenu();
		}

		// Only the flag is cleared. audioService keeps its last reference until onDestroy nulls
		// it.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    // On connect the shared cache file is made active and the activity's own cache file is merged
    // into it. Its LOADED broadcast triggers another sync through AudioCacheServiceReceiver.
    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1596872386_8a82cd79b2_cache.dat");
            // setAutoPlay is called only when the service is on this screen's playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                // Auto play is enabled only when the service is already on this screen's playlist.
                audioService.setAutoPlay(true);
            }
            // The adapter gets the cache so rows can show download and progress state.
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }
            restartCacheSync();
        }

        // The adapter drops the cache on disconnect so rows stop reading a service that is gone.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistCursor = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCache(null);
			}
        }
    };

	// Runs a sound request once the storage permission is in place. With permission already
	// granted it acts at once and clears the pending fields. Otherwise it either shows a rationale
	// dialog or requests the permission directly. The request code is the sound type, which
	// onRequestPermissionsResult maps back to a RingtoneManager type.
	private final void ensureStorageThenSetSound(final int type, final int index) {
		pendingType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// showPermissionDialog wires this one listener to both buttons, so `which` tells
				// OK from Cancel. Any other value is treated like Cancel.
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is the request code, so a type of 1, 2 or 3 selects
								// the matching case in onRequestPermissionsResult.
								ActivityCompat
										.requestPermissions(
												Podcast_1596872386_8a82cd79b2.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
								break;
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), positive, cancel);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// A type outside 1 to 3 sets nothing, but the pending fields are still cleared below.
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}
 
	// Copies the service position to the seek bar and time text. It reposts itself every 1000 ms
	// while the service plays and stops on its own once playback stops. A position of -1 means
	// none is known, and the text then shows "0:00".
	private final Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);

					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText(formatTimeText(pos));
					}
				} else {
					// ProgressBar clamps progress into its range, so passing -1 leaves the bar at
					// its minimum.
					seekBar.setProgress(pos);

					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// Only this check keeps the loop going. A paused or stopped service ends it after
				// one update.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
	    }
	};

	// Asks the playlist manager to load the saved playlist file, with maxAgeMillis bounding how
	// old it may be. Callers pass DateUtils.DAY_IN_MILLIS (one day) or 0. The result arrives
	// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.action.LOAD", null, this, Podcast_1596872386_8a82cd79b2_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", "Podcast_1596872386_8a82cd79b2_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    // May be called from loader callbacks off the UI thread, so the dialog work is posted to the
    // handler. Clearing the pending task and item first means a cancel of the progress dialog
    // after this point finds nothing to cancel.
    private final void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		pendingTask = null;
    	pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable(){
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// The stats are compared by reference with what ListenerStats.empty() returns.
					// Any other instance is treated as real listener data.
					if (stats != null && stats != ListenerStats.empty()) {
						String nl = System.getProperty("line.separator");
						// Example: item title "Show" and song title "Track" give "Show", two line
						// separators, then "Track".
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The status field is non-zero for online and zero for offline. The
						// listener, peak, max and bitrate lines follow, each on its own line.
						shoutcast = ((stats.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ nl
								+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						// No shoutcast info, so just show the title.
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for every item shown through here.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

    // Applies the repeat mode to the service and to the playlist, then stores its name under
    // REPEAT_MODE. commit writes to disk before returning. A null or empty message skips the
    // toast.
    private final void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app1073054.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	// The same click listener serves OK and Cancel. The cancel listener covers the back key and
	// touches outside the dialog.
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positive,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Tells whether the downloaded file for the cache entry exists.
	 */
	private boolean existsLocal(String fileName) {
		// False when the cache service is unbound or the name is null or empty. Otherwise the name
		// is resolved against the cache directory and checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(), fileName).exists();
	}

	// lastBadHtml holds the URI of a live stream whose stats lookup failed. onPrepareDialog skips
	// fetching again for that URI. A null URI is never treated as new.
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Delegates to TimeFormat. Both the progress loop and the POSITION_CHANGED handler use it, so
	// both show the same format.
	private static String formatTimeText(int position) {
		return TimeFormat.format(position);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23, and below that the permission is
		// granted at install time. This is why older devices return true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettingsPermission(final int type, final int index) {
		// Shows a rationale dialog, and OK opens the system write-settings screen for this package
		// with request code 50. onActivityResult checks again and carries the stored request on to
		// ensureStorageThenSetSound.
		pendingType = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev455392.app1073054"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), positive, cancel);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current
	 * track when the service playlist has the same content.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		// A null service or null loaded list does nothing. When the service has no list, the
		// loaded one is handed over without copying player state.
		if (audioService != null && loaded != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Playlist.prepareComparison runs before isIdentical and matches are used.
				Playlist.prepareComparison();
				// When the service already holds this activity's current playlist, no index repair
				// is done. Only the player state is copied and the loaded list installed.
				if (!serviceList.isIdentical(playlist)) {
					// A service playing some other playlist keeps it, and the loaded list is not
					// installed.
					if (!serviceList.matches(loaded)) {
						return;
					}
					// If the service's index is unset or points at an item other than the one
					// playing, that item is looked up in the loaded list, first as an item and
					// then by URI. Example: the item sat at index 3 but is at 5 after loading, so
					// indexOf returns 5.
					int listIndex = serviceList.getCurrentIndex();
					if (listIndex == -1 || !AudioItem.areEqual(serviceList.getItem(listIndex), audioService.getCurrentItem())) {
						// The current index points to the wrong item, so find the service's current
						// item in the newly loaded playlist.
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							listIndex = loaded.indexOf(current);
							if (listIndex == -1) {
								listIndex = loaded.indexOf(current.uri);
							}
						} else {
							listIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the loaded list's own current
					// index unchanged.
					if (loaded.isValidIndex(listIndex)) {
						loaded.setCurrentIndex(listIndex);
					}
				}
				// Take over the playback state from the audio service.
				loaded.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 2;
		}
	}

	/**
	 * Sets the title text viewed on the screen.
	 * @param text text to display
	 */
	private void setTrackTitle(String text) {
		// The text is stored before the view lookup, so it survives even when the layout has no
		// track_title view.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Initiates playback of the track at the index specified with the service.
	 * @param index index of the track to play
	 */
	private void playTrackAt(int index) {
		// The current index is set on the playlist even if playback cannot start. The row then
		// shows as current, but no service command is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		// Playback needs both an item from the adapter and a bound service. The service gets this
		// playlist before the PLAY intent so the index refers to our list.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", index);
			// A saved progress of 0 or more from the cache is sent as SEEK_TO, so playback resumes
			// where the episode was left. A negative value starts from the beginning.
			if (audioCacheService != null) {
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev455392.app1073054.extra.SEEK_TO", position);
				}
			}
			// startService keeps the service running after unbind. The bind that follows is
			// skipped when already bound, so one connection is never bound twice.
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the track at the specified index as the current system default sound of the specified type.
	 * @param index index of track to set as system default sound.
	 * @param type one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
	 */
	private void setAsSound(int index, int type) {
		// Checked in order: external storage mounted, playlist present, index valid, item not a
		// live stream, and for ringtones a phone-capable device. Each failure shows its own toast.
		// When all pass, SetRingtoneService gets the item, its folder and the RingtoneManager
		// type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets a UI friendly name for the specified RingtoneManager type.
	 * @param type one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
	 * @return UI friendly name of sound type.
	 */
	private String soundTypeName(int type) {
		// Any value other than the three RingtoneManager types throws IllegalArgumentException.
		int res;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(res);
	}

	// Returns "podcast_event".
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase()+"_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1596872386_8a82cd79b2_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability depends on ParentChecker and the "material" key it is given.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Registers a template playlist with the playlist manager, then sends an EXPAND request that
	// names the resource arrays and the save file. The template has a fixed id, manual loading,
	// repeat off and the Episode activity as owner. The manager answers with PLAYLIST_EXPANDED or
	// ERROR and saves the result itself because SAVE_AFTER_EXPANDING is true.
	private final void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1596872386_8a82cd79b2_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1596872386_8a82cd79b2/podcast_playlist_1";
		builder.loadMode = Playlist.LoadMode.MANUAL;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = Podcast_1596872386_8a82cd79b2_Episode.class.getName();
		Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1596872386_8a82cd79b2_track_files);
		i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1596872386_8a82cd79b2_track_titles);
		i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1596872386_8a82cd79b2_track_descriptions);
		i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1596872386_8a82cd79b2_track_types);
		i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", "Podcast_1596872386_8a82cd79b2_playlist.json");
		i.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// The refresh spinner starts here. PLAYLIST_EXPANDED, the ERROR_EXPANDING status or onStop
		// stop it.
		startRefreshAnimation();
	}

    // Creates the adapter on first use, with this activity as click and context host, and
    // refreshes it after that. It then restores the scroll position and runs any pending auto
    // play.
    private final void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}
    	// The cache service can still be null here. The adapter picks it up later from the cache
    	// connection.
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1596872386_8a82cd79b2));
    	} else {
    		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    			if (audioCacheService != null) {
    				adapter.setAudioCache(audioCacheService);
    			}
    		}
    	}
    	// The position comes from preferences saved by saveScrollPosition in onPause and before a
    	// refresh.
    	restoreScrollPosition();
    	if (playlist != null && audioService != null) {
    		// Auto play starts only when the service is stopped, or is paused on another playlist.
    		// Example: a service paused on this same list does not restart, but autoPlayTrack is
    		// still cleared.
    		if (autoPlayTrack >= 0) {
    			boolean matchesService = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
    				playTrackAt(autoPlayTrack);
    			}
    			autoPlayTrack = -1;
    		} else {
    			// With neither an explicit track nor a pending auto play, nothing more happens.
    			if (!autoPlayPending) {
    				return;
    			}
    			boolean matchesService = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
    				playTrackAt(0);
    			}
    		}
    		autoPlayPending = false;
    	}
    }

	// As written it returns SEQUENTIAL, since mode starts non-null. New playlists, loaded
	// playlists and the shuffle indicator all start from this value.
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL; 
			}
		}
		return mode;
	}

    private final void restoreScrollPosition() {
    	final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
			// Reads the row saved as "listIndex" in this activity's private preferences. The
			// default is row 0.
			int rows = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
	    		layoutManager.scrollToPosition(rows);
			}
		}
    }

    private void saveScrollPosition() {
    	if (layoutManager != null) {
    		// The first fully visible row is saved. NO_POSITION, for example an empty list, is
    		// stored as row 0.
    		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (pos == RecyclerView.NO_POSITION) {
    			pos = 0;
    		}
	    	final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// The player state name and current track index are stored next to the
						// scroll row. commit writes them synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
    	}
    }

    /**
     * Tells whether the audio service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Tells whether the device has telephony (or the telephony manager is unavailable).
     */
    private boolean isPhone() {
    	// A missing TelephonyManager counts as a phone, so ringtone setting is blocked only when a
    	// manager reports PHONE_TYPE_NONE.
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Ringtone setting requires the storage state to be exactly MEDIA_MOUNTED, so read-only media
    // counts as unavailable.
    private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final void onItemClick(int index) {
    	// Negative indexes are ignored, because an index below zero names no row.
    	if (index < 0) {
    		return;
    	}
    	// CLEAR_TOP reuses an Episode activity already on the back stack instead of stacking a new
    	// one.
    	Intent intent = new Intent(this, Podcast_1596872386_8a82cd79b2_Episode.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("TRACK_INDEX", index);
    	// The Episode screen reads the playlist from the manager's static holder, so it must be
    	// set before launching. AdLoader.show gets the launcher, which starts the activity.
    	Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(playlist);
    	AdLoader.show(this, new IntentLauncher2(this, intent));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
    	// Group ids encode the action and the item id is the row index, and onContextItemSelected
    	// decodes both. Without a cache service only Share can be added. Remote items not yet
    	// stored locally get download and stream actions, and local or downloaded items get play,
    	// pause, stop, rewind and delete.
    	if (playlist != null && playlist.isValidIndex(index)) {
    		AudioItem item = playlist.getItem(index);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		if (audioCacheService != null) {
    			// This branch covers remote items that are neither local files nor already in the
    			// cache directory.
    			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
    				if (downloadsEnabled) {
    					CacheItem.Status status;
    					// The status is read once into `status`. Download is offered unless the
    					// item is queued, downloading, downloaded or playing.
    					boolean canDownload = audioCacheService != null
    							&& (status = audioCacheService.getStatus(item.uri)) != CacheItem.Status.QUEUED
    							&& status != CacheItem.Status.DOWNLOADING
    							&& status != CacheItem.Status.DOWNLOADED
    							&& status != CacheItem.Status.PLAYING;
    					// While streaming only plain Download is offered, without "download and
    					// play". Example: an item streaming now gets group 12 but not 11.
    					if (canDownload) {
    						if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
    							menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
    						}
    						menu.add(12, index, 0, R.string.audio_context_menu_download);
    					}
    				}
    				if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
    					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
    				}
    				CacheItem.Status streamStatus;
    				// Stream is offered unless the item is already streaming, downloading,
    				// downloaded or playing.
    				boolean canStream = audioCacheService != null
    						&& (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.Status.STREAMING
    						&& streamStatus != CacheItem.Status.DOWNLOADING
    						&& streamStatus != CacheItem.Status.DOWNLOADED
    						&& streamStatus != CacheItem.Status.PLAYING;
    				if (canStream) {
    					menu.add(14, index, 0, R.string.audio_context_menu_stream);
    				}
    				// An item counts as current only when the service holds this playlist and the
    				// row is its current index.
    				boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
    						&& playlist.isCurrent(index);
    				if (isCurrent && audioService.isPlaying()) {
    					menu.add(16, index, 0, R.string.audio_context_menu_pause);
    				}
    				// Rewind appears while the current item has a position above 0. For other
    				// items it appears when the cache saved progress above 0.
    				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
    					menu.add(17, index, 0, R.string.audio_context_menu_stop);
    					if (audioService != null && audioService.getPosition() > 0) {
    						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
    					}
    				} else if (audioCacheService.getProgress(item.uri) > 0) {
    					menu.add(18, index, 0, R.string.audio_context_menu_rewind);
    				}
    			} else {
    				// Local items use the playlist's stored playerState, not a live query of the
    				// service.
    				boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
    						&& playlist.isCurrent(index);
    				AudioService.PlaybackState state = playlist.playerState;
    				// Play is hidden only while this very item is playing. Pause shows while it is
    				// Playing or Preparing, and Stop in any state other than Stopped.
    				if (!isCurrent || state != AudioService.PlaybackState.Playing) {
    					menu.add(15, index, 0, R.string.audio_context_menu_play);
    				}
    				if (isCurrent) {
    					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
    						menu.add(16, index, 0, R.string.audio_context_menu_pause);
    					}
    					if (state != AudioService.PlaybackState.Stopped) {
    						menu.add(17, index, 0, R.string.audio_context_menu_stop);
    					}
    					if (audioService != null && audioService.getPosition() > 0) {
    						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
    					}
    				} else if (audioCacheService.getProgress(item.uri) > 0) {
    					menu.add(18, index, 0, R.string.audio_context_menu_rewind);
    				}
    				if (item != null && audioCacheService.hasLocalFile(item.uri)) {
    					menu.add(19, index, 0, R.string.audio_context_menu_delete);
    				}
    			}
    		}
    		// Share is offered for every valid row when sharing is enabled, whether or not a cache
    		// service is bound.
    		if (shareEnabled) {
    			menu.add(4, index, 0, R.string.audio_context_menu_share);
    		}
    	}
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
		// Request 50 returns from the system write-settings screen. If writing is now allowed and
		// a request is waiting, it moves on to the storage step. Otherwise the request is dropped.
		switch (request) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrackIndex != -1) {
						ensureStorageThenSetSound(pendingType, pendingTrackIndex);
					}
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(request, result, data);
	}

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
	public void onClick(View v) {
		// The play button replays the playlist's current index, or 0 without a playlist. Prev and
		// next go to the service only when it holds this playlist. Otherwise they move the local
		// current index and redraw the list.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
	 				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// PLAYER_TYPE 2 is sent with the index so the service stays in the mode set on
					// it just above.
					intent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	 				intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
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
				// When the service is on another list, moving here changes only which row is
				// marked current and starts no playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String msg = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String msg = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				// Without a playlist it starts from OFF, so the first tap asks for ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
						break;
					case ONE_TRACK:
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
						break;
					case ALL_TRACKS:
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, msg);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index and the group id the action, as set in
		// onCreateContextMenu. -1 goes to the superclass.
		int listIndex = item.getItemId();
		if (listIndex != -1) {
			int group = item.getGroupId();
			switch (group) {
				// Groups 1 to 3 go straight to the storage step when settings are writable, and
				// otherwise to the write-settings request first. Each is ignored when its canSet
				// flag is false.
				case 1: // Set as ringtone.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							ensureStorageThenSetSound(1, listIndex);
						} else {
							requestWriteSettingsPermission(1, listIndex);
						}
					}
					break;
				case 2: // Set as notification sound.
					if (canSetNotification) {
						if (canWriteSettings()) {
							ensureStorageThenSetSound(2, listIndex);
						} else {
							requestWriteSettingsPermission(2, listIndex);
						}
					}
					break;
				case 3: // Set as alarm sound.
					if (canSetAlarm) {
						if (canWriteSettings()) {
							ensureStorageThenSetSound(3, listIndex);
						} else {
							requestWriteSettingsPermission(3, listIndex);
						}
					}
					break;
				case 4: // Share.
					// A track without a description string still shares, because describeTrack
					// wraps even "" in the listening_to text. The app-name text is a fallback for
					// an empty result.
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem track = playlist.getItem(listIndex);
							if (track != null) {
								String text = describeTrack(track);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				case 6: // Track info.
					if (playlist != null) {
						AudioItem track = playlist.getItem(listIndex);
						if (track != null) {
							// The item is stored before showDialog(3). onPrepareDialog reads
							// pendingItem to start the metadata load.
							pendingItem = track;
							showDialog(3);
						}
					}
					break;
				case 11: // Download and play.
					if (playlist != null) {
						AudioItem track = playlist.getItem(listIndex);
						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
							// A fresh request code gives each download its own play PendingIntent,
							// so two downloads never share one index.
							int requestId = RequestCodes.next();
							PendingIntent pendingIntent = createPlayIntent(this, playlist, listIndex, track.title, requestId);
							if (pendingIntent != null) {
								// With the cache bound the download starts directly. Otherwise a
								// DOWNLOAD intent starts the cache service, and AUTOPLAY with the
								// PendingIntent lets it start playback when done.
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Download.
					if (playlist != null) {
						AudioItem track = playlist.getItem(listIndex);
						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.startDownload(track.uri, false);
							}
						}
					}
					break;
				case 13: // Cancel download.
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(listIndex);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14: // Stream.
				case 15: // Play.
					// Stream and Play share one path, and playTrackAt decides where playback
					// starts from saved progress.
					playTrackAt(listIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause.
					// Pause and Stop act only on the service's current item of this playlist. Any
					// other row's selection is consumed without effect.
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrent(listIndex)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17: // Stop.
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrent(listIndex)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// For the current item it seeks the player to 0 and resets saved progress. For
				// other items only the saved progress is reset. The list redraws when anything
				// changed.
				case 18: { // Rewind to start.
					boolean dirty = false;
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrent(listIndex)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemKey(listIndex), 0);
							}
							dirty = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(listIndex), 0);
							dirty = true;
						}
						if (dirty) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
                case 19: // Delete downloaded file.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null) {
                            // Without a bound cache service the delete is sent as an intent, and
                            // the service starts to handle it.
                            if (audioCacheService == null) {
                                Intent i = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", track.uri);
                                startService(i);
                            } else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
				default:
					// Unknown groups fall through to the superclass. Known groups return true even
					// when their guards skipped the action.
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores saved dialog and title state, and reads the auto-play track.
		// It then gets a playlist in one of three ways: loads it, builds it from resources, or
		// waits for a load already running.
		super.onCreate(savedInstanceState);
		// Obtained first, because the receivers registered in onStart use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1596872386_8a82cd79b2_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameRes is resolved once and kept for the share fallback text.
		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean trackInfoInProgress;
		// A saved pendingItem means a track info load was running, and it counts as in progress
		// even if the dialog flag was false.
		if (savedInstanceState != null) {
			trackInfoInProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoInProgress;
			// The key must match the one written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoInProgress = true;
			}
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoInProgress = false;
		}
		
		// Only a fresh start reads the auto-play track, so a recreated activity never replays it.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 when the launching intent names no track; a recreated page does not play it again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared before any playlist path below, so only an explicit track can auto play from
		// this start.
		autoPlayPending = false;

		// When the manager is idle, expandable playlists are loaded from the saved file and fixed
		// ones are built here at once.
		if (!Podcast_1596872386_8a82cd79b2_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1596872386_8a82cd79b2_track_types,
					R.array.Podcast_1596872386_8a82cd79b2_track_files);
			if (playlistExpandable) {
				// The refresh action item is shown for expandable playlists.
				needRefreshAction = true;
				// The saved file may be up to one day old. When a track info dialog was showing or
				// loading, a max age of 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoInProgress ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A fixed playlist comes from four parallel resource arrays under the same id used
				// by expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast_1596872386_8a82cd79b2/podcast_playlist_1";
				builder = builder.fromResources(this, R.array.Podcast_1596872386_8a82cd79b2_track_files, R.array.Podcast_1596872386_8a82cd79b2_track_titles, R.array.Podcast_1596872386_8a82cd79b2_track_descriptions, R.array.Podcast_1596872386_8a82cd79b2_track_types);
				builder.loadMode = Playlist.LoadMode.MANUAL;
				builder.shuffleMode = getPlaybackMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = Podcast_1596872386_8a82cd79b2_Episode.class.getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its later broadcast delivers the playlist. Only a fresh
			// start computes expandability, since a recreated one restored it from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1596872386_8a82cd79b2_track_types,
					R.array.Podcast_1596872386_8a82cd79b2_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast_1596872386_8a82cd79b2_PlaylistManager.isExpanding(this)) {
				// The playlist is expanding, so start the progress indicator on the
				// refresh action as soon as it's available.
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// WindowManager.getDefaultDisplay can return null, so the rotation keeps -1 then.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	// These are managed dialogs: showDialog builds each id once through this method and calls
    	// onPrepareDialog every time it is shown.
    	Dialog dialog = null;
    	switch (id) {
    		case 2:
    			LayoutInflater li = LayoutInflater.from(this);
    	        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
    	        // can read its scroll offset.
    	        trackInfoView = li.inflate(R.layout.audio_track_info, null);
		        dialog = new android.support.v7.app.AlertDialog.Builder(this)
    	        	.setTitle(R.string.track_info_dialog_title)
    	        	.setView(trackInfoView)
    		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		        	public final void onClick(DialogInterface arg0, int arg1) {
    		        		showingTrackInfo = false;
    		        	}
					})
    		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
    		        	public final void onCancel(DialogInterface arg0) {
    		        		showingTrackInfo = false;
    		        	}
					})
		        	.create();
    			break;
    		// Dialog 3 is the indeterminate wait shown while track info loads.
    		case 3:
    			ProgressDialog progress = new ProgressDialog(this);
    			dialog = progress;
    			progress.setMessage(getString(R.string.getting_track_info));
    			progress.setIndeterminate(true);
    			// Cancelling stops the running loader and removes the dialog, so the next
    			// showDialog(3) builds a fresh one. With no task pending the cancel only hides it.
    			progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
    				public final void onCancel(DialogInterface dlg) {
    					if (pendingTask != null) {
    						pendingTask.cancel(true);
    						pendingTask = null;
    						pendingItem = null;
    						removeDialog(3);
    					}
    				}
    			});
    			break;
    		default:
    			dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Share is forced into the action bar. Refresh is kept only when needRefreshAction, and
    	// its item is captured for the spinner.
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	// A spinner requested before the menu existed starts now that refreshMenuItem is set.
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressWhenReady) {
    			startRefreshAnimation();
    		}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}

    	return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
    	// Stops a running metadata load so its callbacks do not post dialog work after the
    	// activity is gone.
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
		pendingItem = null;
		// Dropped here rather than in onServiceDisconnected, so the reference lives until the
		// activity is destroyed.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The current-track entry opens the Episode screen at the service's index for this list,
		// or shows a toast if there is none. Share, repeat, refresh and stop are also handled
		// here, and anything unhandled goes to the superclass.
		boolean handled = false;
		int id = item.getItemId();
		// Requires the service to hold this playlist and an index other than -1, the same test
		// onPrepareOptionsMenu uses to show the item.
		if (id == R.id.goto_current_track) {
			if (playlist != null && audioService != null) {
				boolean are_equal = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (are_equal && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast_1596872386_8a82cd79b2_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);

					Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);

					handled = true;
				}
			}
			if (!handled) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
		} else if (id == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
        } else if (id == R.id.share) {
			String text = "";
			// With a prepared service the text is the now-playing text followed by the current
			// URI. Example: "Song" with URI u gives the listening_to text around "Song", then a
			// space and u. The service's no_track text is not used.
			if (audioService != null && audioService.isPrepared()) {
				String s = audioService.getNowPlayingText();
				if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, s);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += current.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem current = playlist.getCurrentItem();
					text = describeTrack(current);
				}
			}
			// With nothing playing and no current item, the app name is shared instead.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);	        		
			handled = true;
        } else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		} else if (id == R.id.refresh) {
			// The scroll row is saved before the list is replaced, so refreshList can restore it.
			saveScrollPosition();
			handled = true;
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		// Items already handled return true without reaching the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

    @Override
	public void onPause() {
    	// Saves the scroll row and player state each time the activity leaves the foreground.
    	super.onPause();
    	saveScrollPosition();
    	retainingInstance = false;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Dialog 2 fills each section from the trackInfo fields. Dialog 3 starts the right loader
    	// for pendingItem.
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    		case 2:
    			// Each section's heading, divider line and text are shown only when its string is
    			// non-empty and hidden with GONE otherwise, so empty sections take no space.
    			if (showingTrackInfo && trackInfoView != null) {
    				TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
    				if (title_text != null) {
		    			title_text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
    				}
    				View labelView = trackInfoView.findViewById(R.id.artist_heading);
    				View lineView = trackInfoView.findViewById(R.id.artist_line);
    				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    					if (labelView != null) {
    						labelView.setVisibility(View.VISIBLE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoArtist);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (labelView != null) {
    						labelView.setVisibility(View.GONE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    				labelView = trackInfoView.findViewById(R.id.album_heading);
    				lineView = trackInfoView.findViewById(R.id.album_line);
    				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    					if (labelView != null) {
    						labelView.setVisibility(View.VISIBLE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoAlbum);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (labelView != null) {
    						labelView.setVisibility(View.GONE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    				labelView = trackInfoView.findViewById(R.id.year_heading);
    				lineView = trackInfoView.findViewById(R.id.year_line);
    				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    				if (trackInfoYear != null && trackInfoYear.length() > 0) {
    					if (labelView != null) {
    						labelView.setVisibility(View.VISIBLE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoYear);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (labelView != null) {
    						labelView.setVisibility(View.GONE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
    				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
    				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    					if (labelView != null) {
    						labelView.setVisibility(View.VISIBLE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoShoutcast);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (labelView != null) {
    						labelView.setVisibility(View.GONE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    				labelView = trackInfoView.findViewById(R.id.description_heading);
    				lineView = trackInfoView.findViewById(R.id.description_line);
    				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
    				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    					if (labelView != null) {
    						labelView.setVisibility(View.VISIBLE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoDescription);
    						textView.setVisibility(View.VISIBLE);
    						// The scroll is posted so it runs after layout, when the description's
    						// height is known and the saved offset can be reached.
    						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    						if (scrollView != null) {
    							scrollView.post(new Runnable(){
    								public final void run() {
    									scrollView.scrollTo(0, trackInfoScrollY);
    								}
    							});
    						}
    					}
    				} else {
    					if (labelView != null) {
    						labelView.setVisibility(View.GONE);
    					}
    					if (lineView != null) {
    						lineView.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    			}
    			break;
    		case 3:
    			// A null pendingItem, for example after recreation without a pending load, just
    			// removes the wait dialog.
    			if (pendingItem != null) {
    				final AudioItem item = pendingItem;
    				if (item.type.isLiveStream()) {
    					// Live streams fetch listener stats unless this URI failed before. A
    					// failed URI shows its info at once without stats.
    					if (isNewHtml(item.uri)) {
    						pendingItem = item;
		    				final AudioLoader.Listener receiver = new AudioLoader.Listener() {
		    					public final void onStatsLoaded(ListenerStats stats) {
		    						showTrackInfo(item, stats);
		    					}
		    					// The failing URI is recorded so the next request skips the fetch.
		    					// The wait dialog is removed and a toast shown on the UI thread.
		    					public final void onStatsFailed() {
		    						lastBadHtml = item.uri;
		    						pendingTask = null;
		    						pendingItem = null;
		    						if (handler != null) {
		    							handler.post(new Runnable(){
		    								public final void run() {
		    									removeDialog(3);
		    									Toast.makeText(Podcast_1596872386_8a82cd79b2.this, R.string.getting_metadata_failed, Toast.LENGTH_LONG).show();
		    								}
		    							});
		    						}
		    					}
		    				};
	    					// The loader is kept as pendingTask so cancelling the dialog or
	    					// onDestroy can stop it.
	    					AudioLoader loader = new AudioLoader(receiver);
	    					pendingTask = loader;
	    					loader.execute(item.uri);
    					} else {
    						showTrackInfo(item, ListenerStats.empty());
    					}
    				} else {
    					pendingItem = item;
        				MetadataLoaderTask.Listener receiver = new MetadataLoaderTask.Listener() {
        					// The loaded tags are dropped and showTrackInfo is called with empty
        					// stats.
        					public final void onMetadataLoaded(String title, String album, String artist, String year) {
        						// The tags are dropped, so the dialog shows only
        						// the title and description.
        						removeDialog(3);
        						pendingItem = null;
        						pendingTask = null;
        						if (handler != null) {
        							handler.post(new Runnable(){
        								public final void run() {
		        							showTrackInfo(item, ListenerStats.empty());
        			    				}
        							});
        						}
        					}
        					// Failure here clears lastBadHtml instead of setting it, so a later
        					// live-stream lookup is not skipped because of this item.
        					public final void onMetadataFailed() {
        						lastBadHtml = null;
        						pendingTask = null;
        						pendingItem = null;
        						if (handler != null) {
        							handler.post(new Runnable(){
        								public final void run() {
        									removeDialog(3);
        									Toast.makeText(Podcast_1596872386_8a82cd79b2.this, R.string.getting_metadata_failed, Toast.LENGTH_LONG).show();
        								}
        							});
        						}
        					}
        				};
        				// Assets open through the AssetManager as file descriptors, and other
        				// items pass their URI to LocalInfoTask.
        				if (item.isAsset()) {
        					AssetInfoTask task = new AssetInfoTask(receiver);
        					pendingTask = task;
        					try {
        						// The playlist folder, when non-empty, is prefixed with "/".
        						// Example: folder "audio" and uri "ep.mp3" open "audio/ep.mp3".
        						String assetName = item.uri;
        						String folder = playlist.folder;
        						if (folder != null && !"".equals(folder)) {
        							assetName = folder + "/" + assetName;
        						}
								// openFd throws IOException when the asset is missing or
								// compressed, and the catch below then clears the pending state
								// and reports the failure.
								task.execute(getAssets().openFd(assetName));
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable(){
										public final void run() {
											removeDialog(3);
	        								Toast.makeText(Podcast_1596872386_8a82cd79b2.this, R.string.getting_metadata_failed, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
        				} else {
        					LocalInfoTask task = new LocalInfoTask(receiver);
        					pendingTask = task;
        					task.execute(item.uri);
        				}
    				}
    			} else {
    				if (handler != null) {
    					handler.post(new Runnable(){
    						public final void run() {
    							removeDialog(3);
    						}
						});
    				}
				}
    			break;
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service holds this playlist and it has a
		// current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean are_equal = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (are_equal && currentTrack != -1) {
					enabled = true;
				}
			}
			item.setVisible(enabled);
		}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types from ensureStorageThenSetSound. A denial or an
        // empty result sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, including codes for
        // the superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
	protected void onRestart() {
		// On return to an expandable list it checks the manager's status. EXPANDED runs the
		// expansion again, SAVED reloads with a one-day limit, and any other status leaves the
		// list as is.
		super.onRestart();
		if (playlistExpandable) {
	    	AdLoader.refresh();
	    	PlaylistStatus status = Podcast_1596872386_8a82cd79b2_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(DateUtils.DAY_IN_MILLIS);
	    	}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
    @Override
	public void onResume() {
    	super.onResume();
	}

    // Marks that the activity is being recreated for a configuration change. onPause resets the
    // flag.
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back by the same name in onCreate.
		super.onSaveInstanceState(outState);
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
		outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog view only while it is showing. Otherwise
    	// the last stored value is saved.
    	if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
	public void onStart() {
		// Binds the audio service, starts and binds the cache service, and registers the local
		// receivers. onStop undoes each of these.
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// Start the media service.
		if (!serviceBound && !serviceBinding) {
			// The flag is set before bindService so a second onStart cannot issue another bind
			// before the connection arrives.
			serviceBinding = true;
	        Intent intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

        // Start the media cache service.
        if (!cacheBound && !cacheStarted) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks for it to be treated as foreground-important while
            // bound.
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When still bound, the cache files are reloaded so statuses written while the
            // activity was stopped show up.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1596872386_8a82cd79b2_cache.dat");
        }

		// Register with the local broadcast manager so we get updates from the audio cache service.
        if (audioCacheReceiver == null) {
            // Local broadcasts stay inside this app's process. Registering here and unregistering
            // in onStop means updates arrive only while the activity is started.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
		// Register with the local broadcast manager so we get updates from the audio service.
		if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev455392.app1073054.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register with the local broadcast manager so we get updates from the ringtone setter service.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev455392.app1073054.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register with the local broadcast manager so we get updates from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

    @Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// tears down in this order: sync task, audio bind, adapter cache, cache save and unbind,
		// receivers, views.
		super.onStop();
    	if (playlistExpandable) {
            if (!Podcast_1596872386_8a82cd79b2_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
    	}
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		// A bind still waiting for its connection is undone too.
		if (serviceBound || serviceBinding) {
			// A bind still in progress counts too, so the connection is released whether or not
			// onServiceConnected has run.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
        // The adapter releases the cache before audioCacheService is nulled below, so rows never
        // keep a service reference.
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }
        // The save request gets the current cache reference before it is dropped, and it may be
        // null when the cache never connected.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// Shows the refresh item's expanded action view. Without the item yet it sets
	// progressWhenReady so onCreateOptionsMenu starts it.
	private void startRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		progressWhenReady = false;
    	} else {
    		progressWhenReady = true;
    	}
	}

	private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
		progressWhenReady = false;
	}

	// Hands the playlist to the manager through its static holder before the SAVE intent, because
	// the intent carries only the file name.
	private void savePlaylist() {
		// Ask the playlist manager to save the playlist.
		Intent intent = new Intent("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.action.SAVE", null, this, Podcast_1596872386_8a82cd79b2_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.FILENAME", "Podcast_1596872386_8a82cd79b2_playlist.json");
		Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Remembers the toolbar color once it is known.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int index) {
		// A color of -1 leaves the stored color unchanged.
		if (color != -1) {
			toolbarColor = color;
		}
	}

    /**
     * Handle broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app1073054.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Applies the playlist manager's results. A loaded or expanded list becomes the playlist, is
    // synced with the service and redrawn. A list that could not be loaded falls back to expanding
    // from resources.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	public PlaylistManagerReceiver() { }
    	@Override
    	public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the list shown
				// until now. A service with no list counts as playing this one.
				boolean playingThis = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist list = Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync runs before refreshList, so auto play inside refreshList sees the
					// service's corrected index and state.
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded list is saved again at once with its reset repeat and shuffle
					// modes.
					savePlaylist();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// NOT_LOADED, for example a missing file or one past its max age, starts a full
				// expansion and its spinner.
				expandPlaylist();
            } else if ("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThis = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist list = Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not the manager returned a list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String s = intent.getStringExtra("com.mivorio.dev455392.app1073054.PlaylistManager.extra.STATUS");
            	if (s != null) {
	    			// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
	    			// not a constant. Only ERROR_EXPANDING stops the spinner.
	    			PlaylistStatus status = PlaylistStatus.valueOf(s);
	    			switch (status) {
	    				case ERROR_EXPANDING:
							stopRefreshAnimation();
	    					break;
	    				default:
	    					break;
	    			}
            	}
            }
        }
    }

    // Reacts to cache service broadcasts. Status changes redraw rows, a deletion inside this
    // playlist shows a toast, a reload of either cache file restarts the sync, and error messages
    // appear as toasts.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
			if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               				"com.mivorio.dev455392.app1073054.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// An item was copied to local storage.
				String sourceUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0 && playlist != null) {
					playlist.indexOf(sourceUri);
				}
			} else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DELETED".equals(action)) {
				// An item was deleted from local storage.
				String sourceUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0) {
					int pos;
					if (playlist != null) {
						pos = playlist.indexOf(sourceUri);
					} else {
						pos = -1;
					}
					// The toast appears only when the deleted URI belongs to this playlist.
					if (pos != -1) {
						Toast.makeText(Podcast_1596872386_8a82cd79b2.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
            } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the shared cache file and this activity's own cache file trigger a resync.
                String cacheName = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                if (cacheName != null && (cacheName.equals("audio_cache.dat") ||
                        cacheName.equals("Podcast_1596872386_8a82cd79b2_cache.dat"))) {
                    restartCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
			} else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR".equals(action)) {
                // Only a non-empty message is shown, so an error without text has no visible
                // effect.
                String s = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                if (s != null && s.length() > 0) {
                    Toast.makeText(Podcast_1596872386_8a82cd79b2.this, s, Toast.LENGTH_LONG).show();
                }
            }
		}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is using this activity's playlist.
            if (isPlayingThisPlaylist()) {
                // STATE_CHANGED redraws every row, POSITION_CHANGED moves the seek bar and time
                // text, and ERROR puts the message in the title view.
                if ("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED".equals(action)) {
                	// The seek bar is null before layout lookup and after onStop, so the update is
                	// skipped then. A missing position extra defaults to 0.
                	if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);

						if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
                            currentTimeView.setText(formatTimeText(pos));
						}
					}
                } else if ("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev455392.app1073054.broadcast.ERROR".equals(action)) {
                    String s = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                    if (s != null) {
						setTrackTitle(s);
                    }
                }
            }
        }
    }

    /** Starts a fresh cache sync in place of one that may still be running. */
    private void restartCacheSync() {
        // cancel(true) also interrupts the old task's thread. Its loop stops on isCancelled and
        // its onPostExecute skips the redraw.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /*package*/ class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
        /**
         * Walks every playlist item on a background thread and corrects its cache entry. Pins
         * follow whether the file exists, queued downloads restart, and playing statuses follow
         * the service. It returns whether any entry changed so the list redraws only then.
         */
        public CacheSyncTask() { }
        @Override
        protected Boolean doInBackground(Void... params) {
            // The playlist field is read here, and it can be replaced on the main thread while the
            // loop runs.
            Playlist localPlaylist = playlist;
            // Read once: onStop and onDestroy clear the fields on the main thread.
            final AudioCacheService audioCacheService = Podcast_1596872386_8a82cd79b2.this.audioCacheService;
            final AudioService audioService = Podcast_1596872386_8a82cd79b2.this.audioService;
            Boolean dirty = false;
            if (localPlaylist != null && audioCacheService != null) {
				// With cache storage unusable, fileExists stays false. Every pinned entry is then
				// unpinned and every downloaded one drops back to NONE.
				boolean cacheAvailable = CachePrefs.isCacheAvailable();
				boolean downloadAllowed = CachePrefs.isDownloadAllowed();
				// With a bound audio service, playing statuses are reconciled as well. Without
				// one, only pins and downloaded files are checked.
				if (audioService != null) {
					boolean are_equal = playlist.matches(audioService.getPlaylist());
					// When the service is on another list, the current item is AudioItem.empty()
					// instead of the service's item.
					AudioItem currItem = are_equal ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.isSameAs(currItem);
							// Items with no cache entry are skipped, apart from the playing-status
							// update below.
							if (audioCacheService.isInCache(uri)) {
								boolean fileExists = false;
								CacheItem localItem = audioCacheService.getCacheItem(uri);
								// A pinned entry whose file is gone, or whose storage is
								// unavailable, loses its pin. A DOWNLOADED entry gets pinned when
								// its file exists and reset to NONE when it does not.
								if (localItem.cached) {
									if (cacheAvailable) {
										fileExists = existsLocal(localItem.fileName);
									}
									if (!fileExists) {
										audioCacheService.setKeepInCache(uri, false);
										dirty = true;
									}
								} else if (localItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheAvailable) {
										fileExists = existsLocal(localItem.fileName);
									}
									if (fileExists) {
										audioCacheService.setKeepInCache(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									dirty = true;
								}
								// The status is read from the CacheItem fetched before the updates
								// above, so it is the value the loop started with.
								CacheItem.Status status = localItem.status;
								// Queued entries restart only when downloads are allowed and the
								// item is remote and not a live stream.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.startDownload(item.uri, false);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// An entry marked PLAYING or STREAMING that the service is not
									// playing from this list is set to STOPPED.
									if (!are_equal || !isPlaying) {
										audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										dirty = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// and PAUSED while paused.
							if (are_equal && isPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								} else {
									// In any other service state the status is left alone and this
									// item does not count as a change.
									continue;
								}
								dirty = true;
							}
						}
					}
                } else {
					// Without a service, an intact pinned file and an entry that is neither pinned
					// nor downloaded are skipped without counting as changes.
					int count = playlist.size();
					for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isInCache(uri)) {
								boolean fileExists = false;
								CacheItem localItem = audioCacheService.getCacheItem(uri);
								if (localItem.cached) {
									if (cacheAvailable) {
										fileExists = existsLocal(localItem.fileName);
									}
									if (!fileExists) {
										audioCacheService.setKeepInCache(uri, false);
									} else {
										continue;
									}
								} else if (localItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheAvailable) {
										fileExists = existsLocal(localItem.fileName);
									}
									if (fileExists) {
										audioCacheService.setKeepInCache(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								} else {
									continue;
								}
								dirty = true;
							}
						}
					}
				}
            }
            return dirty;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. A cancelled task or an unchanged result leaves the list as
            // it is.
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        @Override
        protected void onCancelled() { }
    }
}
