/*
 * Shows one podcast episode from a shared playlist and keeps its controls in step with two bound
 * services, an audio playback service and an audio cache and download service. onStart takes the
 * playlist from the playlist manager and a track index from saved state or the intent. It loads
 * that track into the views, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them. Connection callbacks and receivers update
 * the seek bar, play and pause buttons, status text and download menu items. User actions become
 * direct service calls when a service is bound, or start-service intents when it is not. Nearly
 * every helper reads the shared playlist, trackIndex, audioService and cacheService fields, and
 * most check them for null first.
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

public class Podcast_1596872386_8a82cd79b2_Episode extends MivorioActivity {

    /**
     * Read by onPrepareOptionsMenu and onCreateContextMenu. When false, the download, cancel and
     * delete options items are hidden, and the context menu offers neither the "download and play"
     * entry nor the "download" entry.
     */
    private static boolean downloadEnabled = true;

    /**
     * onCreateOptionsMenu reads this flag. When true, the share item is pinned to the app bar with
     * a share icon. When false, the item is removed from the menu.
     */
    private boolean showShareOption = true;

    private Playlist playlist;

    /**
     * Stays -1 until onCreate looks it up from AppInfo by this screen's class-name string.
     * loadTrack passes it to AppInfo.getActivityName.
     */
    int activityId = -1;      // From AppInfo
    /**
     * -1 means no episode is loaded yet. loadTrack sets this only after playlist.getItem(index)
     * returns an item, so a bad index leaves the previous value. The value is saved under the
     * "Track" key.
     */
    private int trackIndex = -1;      // Index into playlist
    private boolean audioServiceBound;      // Is the AudioService bound?
    /**
     * Set before bindService returns, so onStop unbinds even when onServiceConnected never ran. It
     * also keeps a second onStart from issuing a second bind while the first is pending.
     */
    private boolean audioBindRequested;     // Have we previously requested a bind to the AudioService?
    private AudioService audioService;      // AudioService instance
    /**
     * onStart replaces this default with the stored preference. The play button and the context
     * "Play" item use it, while the context "Stream" item always forces STREAM.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * applyTintColor(-1) overwrites this starting value only when the toolbar theme attribute
     * resolves to a non-zero resource.
     */
    private int tintColor = -536870913;
    /**
     * Filled from the toolbar swatch and painted behind the transport controls and the episode
     * header.
     */
    private int toolbarColor;

    // Menuitem references
    private MenuItem gotoCurrentTrackItem;
    /**
     * All four references come from onCreateOptionsMenu and stay null until the menu exists, so
     * every method that changes their visibility checks them for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * A non-null receiver means it is registered. onStart creates and registers a receiver only
     * when it is null, and onStop unregisters it and nulls it, so registrations stay paired.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Audio cache service instance
    private AudioCacheService cacheService;
    /**
     * cacheBound turns true in onServiceConnected. cacheBindRequested turns true in onStart before
     * bindService is called. onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    // System objects
    private final Handler handler = new Handler();

    // UI references
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonContainer;

    /**
     * The blink runnable reads this flag on each tick and then flips it, so the elapsed-time label
     * alternates between visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * One checker instance is shared by every instance of this screen because the field is static.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1596872386_8a82cd79b2_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Finds the seek bar lazily and caches it. onStop nulls the cache, so the next call finds the
     * view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * The runnable shows the label on one tick and hides it on the next. startBlink runs it while
     * playback is paused, and stopBlink ends it. The tick timing belongs to BlinkHelper.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }


    /**
     * Forces the label visible after stopping, so a blink that ends on its hidden phase does not
     * leave the time blank. While currentTimeText is still null, the method does nothing,
     * including not stopping the timer.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The "go to current track" item is shown only when the service is bound, an episode is
     * loaded, the service holds this playlist, and the playlist's current index differs from the
     * episode on screen. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean show = false;
            boolean currentShown = gotoCurrentTrackItem.isVisible();

            if ((audioService != null) && (trackIndex != -1)) {
                if (isServicePlayingPlaylist()) {
                    if (!isCurrentTrack()) {
                        show = true;
                    }
                }
            }

            if (currentShown != show) {
                gotoCurrentTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * A value of -1 means "use the toolbar theme's foreground colour". If that theme attribute
     * does not resolve, tintColor keeps its earlier value. The chosen colour goes to the play and
     * pause icons and to five text views.
     */
    private void applyTintColor(int newColor) {
        if (newColor == -1) {
            int tbr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (tbr != 0) {
                newColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainStyle(this, tbr));
                tintColor = newColor;
            }
        } else {
            tintColor = newColor;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces all of its colour with the tint.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            musicControls = (LinearLayout)findViewById(R.id.episode_header);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Finds the progress bar lazily and hides it with GONE, so it takes no space in the layout.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up activity
        setToolbarTitle(R.string.Podcast_1596872386_8a82cd79b2_activity_title);

        // Set up transport control bar
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // These lookups come after the stub is inflated, so views inside the controls layout can
        // be found. Registering the buttons and their container for context menus makes a long
        // press open the episode menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonContainer == null) {
            buttonContainer = findViewById(R.id.buttons);
        }
        if (buttonContainer != null) {
            registerForContextMenu(buttonContainer);
        }

        // Look up this activity's id
        if (activityId == -1) {
            activityId = AppInfo.getActivityId(this, "com.mivorio.dev455392.app1073054.Podcast_1596872386_8a82cd79b2");
        }

        // Restore last state
        if (savedInstanceState != null) {
            // The "Track" key matches the one written in onSaveInstanceState. The playlist field
            // is only filled later in onStart, so the restored index is mainly loaded there.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // The local trackIndex hides the field. loadTrack sets the field only if the intent's
        // index names an existing item.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // The ad goes into contentAdLayout here, and onDelayedAdLoad repeats the load.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Resolves the theme tint right away, before any toolbar swatch colour arrives.
        applyTintColor(-1);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist savedPlaylist = Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
                playlist = savedPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The same id can be reached from more than one branch of onCreateContextMenu, so an item is
     * added only if it is not already in the menu. Group and order are Menu.NONE.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService == null) || (playlist == null)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if ((item == null) || (!item.isRemote()) || (cacheService.hasLocalFile(getCurrentUrl()))) {
            if (audioService == null) {
                if (!isThisTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play appears unless this track is the one the service plays and it is playing.
                // Pause appears only in that playing case. Stop appears when this track is the
                // service's and it is playing or paused.
                if ((!isThisTrackPlaying()) || (!audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }

                if ((isThisTrackPlaying()) && (audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if ((isThisTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            if ((downloadEnabled) && (isDownloadable(getCurrentUrl()))) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream is hidden while the file is already streaming, downloading, downloaded,
            // playing or paused, so a second stream cannot be started over it.
            boolean showStream = true;
            String url = getCurrentUrl();
            if (cacheService != null) {
                CacheItem.Status status = cacheService.getStatus(url);
                if ((status == CacheItem.Status.STREAMING) || (status == CacheItem.Status.DOWNLOADING) || (status == CacheItem.Status.DOWNLOADED) || (status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.PAUSED)) {
                    showStream = false;
                }
            }

            if (showStream) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isThisTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isThisTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Reads the seekBar field directly rather than through getSeekBar, so after onStop the
        // rewind item is missing until the bar has been looked up again.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (cacheService.hasLocalFile(getCurrentUrl())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayerType mode;
        PendingIntent pi;

        // Handle item selection
        switch (item.getItemId()) {
            case 15:
                // Play follows the stored preference mode. Item 14 passes STREAM whatever that
                // preference is.
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;

            case 16:
                if (isThisTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop goes to AudioService as an intent, and only when the service holds this
                // playlist, so playback of another playlist is left alone.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 14:
                mode = PlayerType.STREAM;
                startPlayback(mode);
                getActivityTitleForAnalytics();
                return true;

            // A plain download with autoplay false. It uses the bound cache service when
            // available, otherwise a DOWNLOAD intent that carries the URI and the autoplay flag as
            // extras.
            case 12:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // "Download and play" builds a play PendingIntent for this playlist, track index and
            // title from the list page class, with a request code from RequestCodes.next(). It is
            // handed over with autoplay true, either as a startDownload argument or as the
            // AUTOPLAY_INTENT extra.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        int requestCode = RequestCodes.next();
                        pi = Podcast_1596872386_8a82cd79b2.createPlayIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUrl(), false, true, pi);
                        } else {
                            intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Cancelling needs the bound cache service. Without it, the item is still consumed and
            // nothing happens.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            // Delete uses the bound service when present, otherwise a DELETE intent carrying the
            // episode URI.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            // Rewind seeks the service to 0 and zeroes the stored progress of the playlist's
            // current item, which may differ from the shown episode. The bar and label reset only
            // when the service's track is the one on screen.
            case 18:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isThisTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to the items we need to manage later
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null) {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                sharedItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        String title;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                title = "";

                // The screen title is the default text. With a playlist loaded it is replaced by
                // the built title, which is empty when no item exists at trackIndex.
                String shareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        title = track.title;

                        String artist = track.artist;
                        String album = track.album;
                        String date = track.pubDate;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);

                        // Builds "title (artist, album, date) uri" from whichever parts are
                        // non-empty. For example, title "Ep 5" with artist "Host" and no album
                        // gives "Ep 5 (Host, <short date>) <uri>". The date is dropped, but the
                        // parentheses stay, when DateParser cannot parse it.
                        if (hasArtist || hasAlbum || hasDate) {
                            title = title + " (";
                            if (hasArtist) {
                                title = title + artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title = title + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }

                        title = title + " ";
                        title = title + track.uri;
                    }

                    shareText = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The finished text is wrapped in the listening_to string and sent as plain text
                // through the system share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev455392.app1073054.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;

            // Same rewind steps as context item 18: seek to 0, zero the stored progress of the
            // current item, and reset the bar only for the playing track.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isThisTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                handled = true;
                break;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    // Cache service not bound; request the download through an intent
                    intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.AUTOPLAY", false);
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }

                handled = true;
                break;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }

                handled = true;
                break;

            // Loads the playlist's own current index. A toast explains a missing playlist or a
            // missing current track, and a successful load shows no toast.
            case R.id.goto_current_track:
                int messageId = -1;
                boolean doShowToast = true;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        doShowToast = false;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }

                handled = true;

                if (doShowToast) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }

        // Items this switch does not handle go to the base activity.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean showGoto = false;

            if ((playlist != null) && (audioService != null)) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if ((playingPlaylist) && (currentTrackIndex != -1)) {
                    if (currentTrackIndex != trackIndex) {
                        showGoto = true;
                    }
                }
            }

            gotoCurrentTrackItem.setVisible(showGoto);
        }

        if (downloadEnabled) {
            if (cacheService != null) {
                String url = getCurrentUrl();
                boolean available = false;
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // "available" means a remote episode that is not yet cached. Download then also
                // needs a downloadable status, cancel needs a queued or downloading status, and
                // delete needs a cached remote file.
                if ((item != null) && (item.isRemote())) {
                    if (!cacheService.hasLocalFile(url)) {
                        available = true;
                    }
                }

                if (downloadItem != null) {
                    downloadItem.setVisible(available && isDownloadable(url));
                }

                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(available && isQueuedOrDownloading(url));
                }

                if (deleteItem != null) {
                    deleteItem.setVisible((available == false) && (cacheService.hasLocalFile(getCurrentUrl())));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing without a playlist or with an index that has no item. Otherwise it records the
     * index, fills the header and description, then refreshes cache status, download progress,
     * saved position and duration. Finally it updates both menus and matches the controls to the
     * service's state.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                // No artist text is provided for episodes
                String artist = "";
                String date = "";

                // A parseable pubDate becomes a relative phrase measured from now in minutes or
                // larger units. An unparseable one is shown as its raw string, and an empty one
                // hides the date line.
                if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
                    Date pd = DateParser.parse(item.pubDate);
                    Date nd = new Date();
                    if (pd != null) {
                        date = DateUtils.getRelativeTimeSpanString(pd.getTime(), nd.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.pubDate;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shows a 1-based position. For example, index 0 in a 12-item playlist formats
                    // x_of_y with 1 and 12.
                    String episodeStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(episodeStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // Only null gets the placeholder. An empty description is shown as empty text.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);

                // artist is always "" here, so the artist heading, divider line and text are
                // always hidden.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                String url = item.uri;
                // Cache status goes to the status line first. The download bar stays visible only
                // when the status is DOWNLOADING.
                refreshCacheStatus(url);

                CacheItem.Status status = getCacheStatus(url);
                if (status != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreProgress(item.uri);

                // A duration of 0 or less leaves the total-time label and the bar maximum as they
                // were.
                if (item.duration > 0) {
                    String timeStr = TimeFormat.formatSeconds(item.duration);
                    setTotalTime(timeStr);

                    if (getSeekBar() != null) {
                        // item.duration is in seconds, while the seek bar works in milliseconds
                        // like the service positions and TimeFormat.format. For example, 1800 s gives a
                        // max of 1,800,000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menus are updated before syncPlaybackState applies the service's current state
                // to the buttons, blink and status text.
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();

                String screenTitle = getActivityTitleForAnalytics();
                String screenName = "Podcast (" + AppInfo.getActivityName(this, activityId) + ")";
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1596872386_8a82cd79b2_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getPlayerType(this);

        if ((!audioServiceBound) && (!audioBindRequested)) {
            audioBindRequested = true;
            // bindService alone does not deliver this intent to onStartCommand; the service sees
            // it only through binding. BIND_AUTO_CREATE creates the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev455392.app1073054.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if ((!cacheBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev455392.app1073054.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after this screen
            // unbinds. BIND_IMPORTANT raises its priority to that of a foreground client.
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // Reached when a cache bind is already pending or done. The two cache files are
            // reactivated only if the service is connected.
            if ((cacheBound) && (cacheService != null)) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1596872386_8a82cd79b2_cache.dat");
            }
        }

        // All three receivers register with the in-process LocalBroadcastManager, so they only
        // hear broadcasts sent inside this app. Each filter lists the actions that its receiver
        // matches.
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

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Covers the case where the audio service is already connected and the bar must match its
        // position straight away.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the service reference is cleared below.
        AudioCacheService.requestSave(this, cacheService);

        // A bind still waiting for its connection is undone too.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Nulling the service references makes every helper treat the services as unbound until
        // the next onStart binds them again.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The status and seek bar views are looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies the service's current playback state to this screen, the same way the STATE_CHANGED
     * broadcast does. Playing and Stopped prefer the cache's own status over the fallback. Paused
     * starts the blink, and Preparing shows "buffering" only for a remote episode with no local
     * copy.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        updateControlButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();

            String url = getCurrentUrl();
            CacheItem.Status status = CacheItem.Status.PLAYING;
            status = resolveCacheStatus(url, status);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            showCacheStatus(CacheItem.Status.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();

            String url = getCurrentUrl();
            CacheItem.Status status = CacheItem.Status.STOPPED;
            status = resolveCacheStatus(url, status);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist == null) {
                return;
            }

            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && (item.isRemote())) {
                if ((cacheService == null) || (!cacheService.hasLocalFile(item.uri))) {
                    showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Playing shows pause and hides play, and the container's click toggles to the matching
     * action. Missing buttons are looked up lazily.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonContainer == null) {
            buttonContainer = findViewById(R.id.buttons);
        }

        if (buttonContainer != null) {
            buttonContainer.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE :  View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE :  View.GONE);
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * One instance of each listener serves both the buttons and the container, so swapping the
     * container's listener needs no allocation.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Compares trackIndex with the playlist's own current index, not with the service's track
     * index.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeText == null) {
            totalTimeText =  (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }

    /**
     * Returns the bar's progress in milliseconds, or 0 with no bar. startPlayback sends it as
     * SEEK_TO and stores it as cache progress.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Looks up the bar again each time instead of using the cache. When the service is bound,
     * prepared and on this track, the bar shows the service's duration and position. Otherwise it
     * shows this episode's stored cache progress. Nothing happens while the audio service is
     * unbound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {

                boolean playlistMatch = (playlist != null) && (playlist.matches(audioService.getPlaylist()));
                boolean trackMatch = playlistMatch && (audioService.trackIndex == trackIndex);

                if (audioService.isPrepared() && trackMatch) {
                    seekBar.setMax(audioService.getDuration());

                    int progress = audioService.getPosition();
                    String currentStr;

                    // For example, a position of 75000 ms becomes a label through
                    // TimeFormat.format, while 0 or a negative position shows "0:00".
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        currentStr = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentStr = "0:00";
                    }

                    setCurrentTime(currentStr);

                    progress = audioService.getDuration();

                    currentStr = "0:00";
                    if (progress > 0) {
                        currentStr = TimeFormat.format(progress);
                    }
                    setTotalTime(currentStr);

                    if (audioService.isPlaying()) {
                        // Starts the one-second ticker only while playing. Each ticker run reposts
                        // itself until playback stops.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    AudioItem item = null;

                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }

                    if ((cacheService != null) && (item != null)) {
                        int progress = cacheService.getProgress(item.uri);
                        String currentStr;
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            currentStr = TimeFormat.format(progress);
                        } else {
                            seekBar.setProgress(0);
                            currentStr = "0:00";
                        }

                        setCurrentTime(currentStr);
                    } else {
                        // With no cache service or no item, the bar goes to 0 but the label keeps
                        // its text.
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it holds this track,
                        // but the label and the stored cache progress always follow the drag.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playlistMatch = (playlist != null) && (playlist.matches(audioService.getPlaylist()));
                                boolean trackMatch = playlistMatch && (audioService.trackIndex == trackIndex);

                                if (trackMatch) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));

                                // Store the cache position for future reference
                                if (cacheService != null) {
                                    cacheService.setProgress(getCurrentUrl(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // Shows pause only when the service is playing this same track.
                updateControlButtons(audioService.isPlaying() && trackMatch);
            }
        }
    }

    /**
     * Moves the bar only for stored progress above 0, so an episode without a saved position keeps
     * the bar and label as they were.
     */
    private void restoreProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            String currentStr;

            // Set initial state
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    currentStr = TimeFormat.format(progress);
                    setCurrentTime(currentStr);
                }
            }
        }
    }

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
     * Each run copies the service position to the bar when the service plays this track. It
     * reposts itself after 1000 ms only while playing, so a pause gives one final update and then
     * the loop ends.
     */
    private Runnable progressTicker = new Runnable()  {

        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if ((audioService.isPlaying()) || (audioService.isPaused())) {
                    boolean playlistMatch = (playlist != null) && (playlist.matches(audioService.getPlaylist()));
                    boolean trackMatch = playlistMatch && (audioService.trackIndex == trackIndex);

                    if (trackMatch) {
                        int progress = audioService.getPosition();
                        String currentStr;

                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            currentStr = TimeFormat.format(progress);
                        } else {
                            seekBar.setProgress(0);
                            currentStr = "0:00";
                        }

                        setCurrentTime(currentStr);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * A null service from the binder leaves the audio service unbound. Otherwise the two playlists
     * are reconciled. This screen's playlist goes to an empty service. An equal playlist means the
     * service's instance is adopted, so index changes are shared. A different one replaces the
     * service's only when it is not preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.matches(newPlaylist)) {
                        // Both refer to the same playlist
                        playlist = newPlaylist;
                    } else if ((newPlaylist.playerState != AudioService.PlaybackState.Preparing) && (newPlaylist.playerState != AudioService.PlaybackState.Playing) && (newPlaylist.playerState != AudioService.PlaybackState.Paused)) {
                        // The service's other playlist is idle, so this screen's playlist replaces
                        // it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                supportInvalidateOptionsMenu();

                // A paused service on the shown track starts the blink right away, just as a
                // Paused broadcast would.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when the player type is 2 and the playlist's owner name or tag matches this
                // class name. It then loads that playlist's current track.
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String myClassName = getClass().getName();

                        if ((myClassName.equals(newPlaylist.ownerClassName)) || (myClassName.contains(newPlaylist.ownerTag))) {
                            playlist = newPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Marks the cache as bound even if the binder's reference is null. With a service, it
        // activates the shared cache file, merges this podcast's file, and shows the episode's
        // status.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            if (cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1596872386_8a82cd79b2_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        boolean isCurrentTrack = false;

                        // Set initial state
                        if (audioService != null) {
                            if (playlist.matches(audioService.getPlaylist()) == true) {
                                if (audioService.trackIndex == trackIndex) {
                                    isCurrentTrack = true;
                                }
                            }
                        }

                        // The stored progress is restored only when the audio service is not on
                        // this track. Otherwise the service's own position fills the bar.
                        if (!isCurrentTrack) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * True whenever the service holds this playlist, whether or not it is playing or is on the
     * shown track.
     */
    private boolean isServicePlayingPlaylist() {
        boolean rc = false;

        if ((audioService != null) && (playlist != null)) {
            rc = playlist.matches(audioService.getPlaylist());
        }

        return rc;
    }

    private void refreshCacheStatus(String url) {
        if (cacheService != null) {
            CacheItem.Status cacheStatus = cacheService.getStatus(url);
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * "setVisible" means a remote episode not yet cached. Each item changes only when its
     * visibility differs, and the menu is invalidated once at the end. Unlike
     * onPrepareOptionsMenu, cancel here appears only while DOWNLOADING, not while QUEUED.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false;
        boolean setVisible = false;

        if ((cacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemotePodcast = (item != null) && (item.isRemote());

            if ((isRemotePodcast) && (!cacheService.hasLocalFile(url))) {
                setVisible = true;
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();

                if ((setVisible) && (isDownloadable(url))) {
                    if (visible != true) {
                        downloadItem.setVisible(true);
                        refreshMenu = true;
                    }
                } else {
                    if (visible != false) {
                        downloadItem.setVisible(false);
                        refreshMenu = true;
                    }
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();

                if ((setVisible) && (isDownloading(url))) {
                    if (visible != true) {
                        cancelDownloadItem.setVisible(true);
                        refreshMenu = true;
                    }
                } else {
                    if (visible != false) {
                        cancelDownloadItem.setVisible(false);
                        refreshMenu = true;
                    }
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = ((!setVisible) && (cacheService.hasLocalFile(getCurrentUrl())));

                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    // setVisible is still false on this path, so the delete item is hidden.
                    deleteItem.setVisible(setVisible);
                    refreshMenu = true;
                }
            }
        }

        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns "" when no item is loaded. isCurrentItem and the receivers reject empty URLs, so ""
     * never matches a broadcast.
     */
    private String getCurrentUrl() {
        String url = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                url = item.uri;
            }
        }

        return url;
    }

    private boolean isCurrentItem(String url) {
        String currentUrl = getCurrentUrl();
        return ((url != null) && (url.length() > 0) && (url.equals(currentUrl)));
    }

    /**
     * An unbound cache counts as not downloadable. Queued, downloading, downloaded and playing
     * statuses block a new download, and any other status allows one.
     */
    private boolean isDownloadable(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.Status status = cacheService.getStatus(url);
        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING) || (status == CacheItem.Status.DOWNLOADED) || (status == CacheItem.Status.PLAYING)) {
            return false;
        }

        return true;
    }

    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.Status status = cacheService.getStatus(url);
        if (status == CacheItem.Status.DOWNLOADING) {
            return true;
        }

        return false;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.Status status = cacheService.getStatus(url);
        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
            return true;
        }

        return false;
    }

    /**
     * Falls back to NONE when the cache service is unbound.
     */
    private CacheItem.Status getCacheStatus(String url) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(url);
        }

        return status;
    }

    /**
     * The service is always started. If it is not yet bound, a bind is also requested, and the bar
     * is refreshed later by onServiceConnected. If it is already bound, the bar is refreshed right
     * away.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            return;
        }

        updateSeekBar();
    }

    /**
     * Needs a valid index. Local files and assets play directly. A remote, non-live episode plays
     * its cached copy if one exists, streams in STREAM mode, and otherwise downloads and plays
     * after the download. Any other item falls through without action.
     */
    private void startPlayback(PlayerType mode) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            if (audioService != null) {
                // With the service bound, this playlist and autoplay are set on the service before
                // the play intent is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.type.isLiveStream() && item.isRemote()) {
                        if (cacheService != null) {
                            if (cacheService.hasLocalFile(item.uri)) {
                                // Play the already downloaded file
                                Intent playIntent = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev455392.app1073054.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                // Shows STREAMING only when the service is already on this URL and
                                // streaming. Otherwise it shows PLAYING for the cached file.
                                showCacheStatus((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                startAudioService(playIntent);
                                return;
                            }

                            if (mode == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev455392.app1073054.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                showCacheStatus((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                                startAudioService(playIntent);
                                return;
                            }

                            // Download first, then play
                            if (isDownloadable(item.uri)) {
                                String url = item.uri;
                                if ((url != null) && (url.length() > 0)) {
                                    // When CachePrefs reports no cache storage, a
                                    // storage-unavailable toast appears instead of a download.
                                    if (CachePrefs.isCacheAvailable()) {
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        // The play PendingIntent of the list page goes with the
                                        // download, as on the intent path, so playback follows the
                                        // download. A false return only raises a toast.
                                        if (!cacheService.startDownload(url, false, true, Podcast_1596872386_8a82cd79b2.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }

                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                // An episode that is already queued, downloading, downloaded or
                                // playing gets no new download and no message.
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local media plays directly
                    Intent playIntent = new Intent("com.mivorio.dev455392.app1073054.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev455392.app1073054.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekTo);
                    }
                    showCacheStatus(CacheItem.Status.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * Only pauses when the service is on this playlist and track. The cache status is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if (playlist != null) {
                boolean isPlaying = (playlist.matches(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
                if (isPlaying) {
                    if (cacheService != null) {
                        cacheService.setStatus(getCurrentUrl(), CacheItem.Status.PAUSED);
                    }

                    Intent pauseIntent = new Intent("com.mivorio.dev455392.app1073054.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(pauseIntent);
                }
            }
        }
    }

    /**
     * Despite the name, this checks only that the service holds this playlist and track index, not
     * that it is playing. Callers pair it with isPlaying or isPaused.
     */
    private boolean isThisTrackPlaying() {
        boolean rc = false;

        if (audioService != null) {
            if (playlist != null) {
                boolean playlistTypeMatch = (playlist.matches(audioService.getPlaylist()));
                rc = (playlistTypeMatch == true) && (audioService.trackIndex == trackIndex);
            }
        }

        return rc;
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own display text.
     */
    private void showCacheStatus(CacheItem.Status status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            String statusStr;

            if ((status == CacheItem.Status.STOPPED) || (status == CacheItem.Status.READY)) {
                statusStr = "";
            } else {
                statusStr = status.getDisplayText(this);
            }

            statusText.setText(statusStr);
        }
    }

    /**
     * The cache's status wins unless it is NONE. For example, if the cache says DOWNLOADED and the
     * fallback is PLAYING, DOWNLOADED is shown. If the cache says NONE, PLAYING is shown.
     */
    private CacheItem.Status resolveCacheStatus(String url, CacheItem.Status status) {
        CacheItem.Status result = CacheItem.Status.NONE;

        if (cacheService != null) {
            result = cacheService.getStatus(url);
        }

        if (result == CacheItem.Status.NONE) {
            result = status;
        }

        return result;
    }

    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Updates the controls from service broadcasts: state changes, position, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.PLAYER_TYPE", 0);
                AudioItem newTrack = intent.getParcelableExtra("com.mivorio.dev455392.app1073054.extra.CURRENT_ITEM");

                // A state change applies to this screen only when the player type extra is 2, a
                // playlist is loaded, and the broadcast's item is the playlist's current one at
                // the shown index.
                boolean updateControlButtons = (playerType == 2) && (playlist != null) && (newTrack != null);
                if (updateControlButtons) {
                    boolean matchingFile = (playlist.getCurrentIndex() == trackIndex) && newTrack.isSameAs(playlist.getCurrentItem());
                    updateControlButtons = matchingFile;
                }

                if (updateControlButtons) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);

                    updateControlButtons(state == AudioService.PlaybackState.Playing);

                    CacheItem.Status status = CacheItem.Status.NONE;

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();

                        String url = getCurrentUrl();
                        status = CacheItem.Status.PLAYING;
                        status = resolveCacheStatus(url, status);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        status = CacheItem.Status.PAUSED;
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();

                        String url = getCurrentUrl();
                        status = CacheItem.Status.STOPPED;
                        status = resolveCacheStatus(url, status);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && (item.isRemote())) {
                                if ((cacheService == null) || (!cacheService.hasLocalFile(item.uri))) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // For any other track, the bar resets and then shows this episode's stored
                    // progress, the play button returns, and the blink stops.
                    resetSeekBar();
                    // Another track's change leaves this episode's saved place on the bar.
                    restoreProgress(getCurrentUrl());

                    updateControlButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev455392.app1073054.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the shown episode's position is copied to the bar and the label and saved
                // as its cache progress.
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILE");
                boolean currentItem = isCurrentItem(filename);
                if (currentItem == true) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev455392.app1073054.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev455392.app1073054.extra.TRACK_INDEX", -1);
                // Loading runs only when the index differs from the one shown, so a repeated
                // broadcast does not rebuild the screen, and only for this page's playlist.
                if (newIndex != trackIndex && isServicePlayingPlaylist()) {
                    // loadTrack ignores an index with no playlist item, so -1 from a missing extra
                    // changes nothing.
                    loadTrack(newIndex);
                }
            } else if ("com.mivorio.dev455392.app1073054.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown episode. Broadcasts for other
     * URLs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update download progress
                String fileUrl = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                boolean currentItem = (fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(getCurrentUrl()));

                if (currentItem == true) {
                    long progress = intent.getLongExtra("com.mivorio.dev455392.app1073054.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.mivorio.dev455392.app1073054.extra.TOTAL_BYTES", 0);
                    // With a known total, a "downloaded of total" line appears, and both byte
                    // counts pass through TimeFormat.toProgressUnits for the bar. The bar hides
                    // once progress reaches max. With an unknown total (0), only the downloaded
                    // byte count is shown.
                    if (size > 0) {
                        String progressText = TimeFormat.formatByteProgress(context, progress, size, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(progressText);

                        int barProgress = TimeFormat.toProgressUnits(progress);
                        int max = TimeFormat.toProgressUnits(size);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(barProgress);
                            downloadProgress.setVisibility(barProgress < max ? View.VISIBLE :  View.GONE);
                        }

                    } else {
                        String byteSizeStr = TimeFormat.formatByteSize(context, progress, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(byteSizeStr);
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fileUrl = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                boolean currentItem = (fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(getCurrentUrl()));

                if (currentItem == true) {
                    CacheItem.Status status = CacheItem.Status.CANCELLED;
                    showCacheStatus(status);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1073054.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download failed
                String fileUrl = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                boolean currentItem = (fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(getCurrentUrl()));

                if (currentItem == true) {
                    // A non-empty error message from the downloader is shown in error_message
                    // form. Otherwise the generic ERROR status text appears.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheItem.Status status = CacheItem.Status.ERROR;
                        showCacheStatus(status);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Each branch acts only for the shown episode's URL, apart from the cache-file load branch,
     * which matches by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.LOADED".equals(action)) {
                // A cache file has been loaded...Update menu items.
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1596872386_8a82cd79b2_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download started
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                boolean currentItem = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUrl()));

                if (currentItem == true) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev455392.app1073054.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download completed or file already in cache
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                boolean currentItem = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUrl()));

                if (currentItem == true) {
                    // Force a UI refresh
                    hideDownloadProgress();
                    // The download bar is hidden and the menus recomputed before DOWNLOADED is
                    // shown, so download and cancel disappear and delete appears.
                    updateMenuItems();

                    CacheItem.Status status = CacheItem.Status.DOWNLOADED;
                    showCacheStatus(status);

                    if (fromUri != null) {
                        if (cacheService != null) {
                            if (playlist != null) {
                                // position stays -1 when the audio service is not bound or on
                                // another track. In that case only the status changes and any
                                // stored progress is kept.
                                int position = -1;
                                if (audioService != null && isThisTrackPlaying()) {
                                    position = audioService.getPosition();
                                }

                                // Flag as downloaded now that file has been downloaded
                                if (position != -1) {
                                    // When this track is playing, the current playback position is
                                    // saved together with the DOWNLOADED status.
                                    cacheService.setProgressAndStatus(fromUri, position, CacheItem.Status.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.DELETED".equals(action)) {
                // Downloaded file deleted
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                boolean currentItem = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUrl()));

                if (currentItem == true) {
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // After 4500 ms the "deleted" text is replaced. PLAYING or PAUSED is shown
                        // when the service reports that state, otherwise the cache's status, and
                        // then the menus are refreshed.
                        handler.postDelayed(new Runnable () {
                            // Clear the status message after 4.5 seconds.
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.Status.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            CacheItem.Status status = cacheService.getStatus(getCurrentUrl());
                                            showCacheStatus(status);
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        CacheItem.Status status = cacheService.getStatus(getCurrentUrl());
                                        showCacheStatus(status);
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    // The toast uses the activity, not the broadcast context, as its context.
                    Toast.makeText(Podcast_1596872386_8a82cd79b2_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                boolean currentItem = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUrl()));

                if (currentItem == true) {
                    CacheItem.Status status = CacheItem.Status.CANCELLED;
                    showCacheStatus(status);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.ERROR".equals(action)) {
                // Download failed
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FROM_URI");
                boolean currentItem = (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUrl()));

                if (currentItem == true) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheItem.Status status = CacheItem.Status.ERROR;
                        showCacheStatus(status);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1073054.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status has changed
                String fromFile = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.FILE");
                // This action names the file in the FILE extra rather than FROM_URI. The status
                // string is turned back into the enum by name before display.
                boolean currentItem = (fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(getCurrentUrl()));

                if (currentItem == true) {
                    String status = intent.getStringExtra("com.mivorio.dev455392.app1073054.extra.STATUS");
                    if (status != null) {
                        CacheItem.Status newStatus = CacheItem.Status.valueOf(status);
                        showCacheStatus(newStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
