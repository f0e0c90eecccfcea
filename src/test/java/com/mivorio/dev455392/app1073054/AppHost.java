/*
 * A test creates one host, registers the pages it builds with open, drives started services and
 * background work with pump, and calls close at the end. The constructor resets the app's static
 * state, fixes the storage and MediaPlayer shadows, creates both bound services and registers
 * their binders with the shadow application, so a page's bindService receives the live instance.
 * pump takes started intents from the shadow application's queue and deliver routes them: the
 * bound services get startCommand with rising start ids, and any other service is run as an
 * IntentService through reflection. The server is static and shared by every host in the JVM.
 */
package com.mivorio.dev455392.app1073054;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The framework's part for the page tests, as a phone does it: the stand-in server on its port,
 * the two bound services (AudioService, AudioCacheService) as one running instance each, bound
 * with the intents the pages bind them with, and the services the pages start delivered as the
 * framework would deliver them (IntentServices run their intent to the end). MediaPlayer is
 * Robolectric's shadow: every source prepares at once. {@link #inline()} runs AsyncTasks on the
 * test thread, {@link #threaded()} on their own, waited for by {@link #pump()}.
 */
final class AppHost {
    /**
     * The common package prefix; actions here are built as X plus an action name.
     */
    static final String X = "com.mivorio.dev455392.app1073054.";
    /** How long every source of {@link #inline()} plays. */
    static final int DURATION = 6000;
    /**
     * The episode URL on the server's fixed loopback port.
     */
    static final String FEED_EPISODE = "http://127.0.0.1:" + StandInServer.PORT + "/audio/sky-1.ogg";
    /**
     * Static, so one server serves every host in this JVM; it stays null when another run's server
     * answers instead.
     */
    private static StandInServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** Every service intent delivered, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;
    private final List<ActivityController<?>> pages = new ArrayList<>();
    /**
     * Set once at construction; it decides both the AsyncTask executor and how many quiet rounds
     * pump waits for.
     */
    private final boolean inline;
    /**
     * One counter for both bound services, so each startCommand gets a distinct, increasing start
     * id.
     */
    private int startId;

    /** Sources 6 s long; AsyncTasks run at once on the test thread, so a pump ends when nothing is left to deliver. */
    static AppHost inline() {
        return new AppHost(DURATION, true);
    }

    /** Sources a minute long; AsyncTasks run on their own threads, and a pump waits until all is quiet. */
    static AppHost threaded() {
        return new AppHost(60000, false);
    }

    private AppHost(int duration, boolean inline) {
        this.inline = inline;
        // Runs first, so the sample feed can be reached before any service or page fetches from
        // it.
        ensureServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source gets the given duration and a preparation delay of 0, whatever its path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        if (inline) {
            // AsyncTasks submitted after this run their background work synchronously on the
            // submitting thread.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
        // What the app keeps in static fields outlives a test: each starts with none.
        Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(null);
        Podcast_1596872626_60ebe18ea9_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast_1596872386_8a82cd79b2_cache.dat", null);
        AudioCacheService.putCache("Podcast_1596872626_60ebe18ea9_cache.dat", null);
        // create() runs only onCreate; the services get no start command until pump delivers an
        // intent to them.
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        // The pages bind with their START intents, and the list page also with a PLAY intent.
        for (String action : new String[]{"audio.action.START", "audio.action.PLAY"})
            bindWith(new Intent(X + action, null, app, AudioService.class), audio);
        bindWith(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class), cache);
    }

    /**
     * Starts the stand-in server unless one answers on its port with this checkout's sample feed
     * (another test run's). A run of another checkout may hold the port with older sample data:
     * then the port is waited for.
     */
    static void ensureServer() {
        // At most 300 tries of 100 ms each, about 30 seconds, before the host gives up.
        for (int tries = 0; tries < 300; tries++) {
            // Checked first in every round, so a server started by another run, or by an earlier
            // host here, is reused.
            if (servesTheFeed()) {
                return;
            }
            try {
                // A BindException means something holds the port without serving this feed; the
                // loop waits and asks again.
                server = StandInServer.start(StandInServer.PORT, new File("stubs/data"));
                return;
            } catch (BindException portTaken) {
                sleep(100);
            } catch (IOException e) {
                // Any other I/O failure has nothing to do with the port and fails the test at
                // once.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no stand-in server with the sample feed on port " + StandInServer.PORT);
    }

    private static boolean servesTheFeed() {
        Application app = RuntimeEnvironment.getApplication();
        String feed = app.getResources().getStringArray(R.array.Audioplayer_1589647709_27e124aefb_track_files)[4];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(feed).openConnection();
            try {
                // Only an HTTP 200 for the feed URL counts; any I/O failure, a refused connection
                // included, counts as no server.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException gone) {
            return false;
        }
    }

    /** Stops the server this run started, if any. */
    static void stopServer() {
        // Stops only a server this JVM started; one that was found already running is left alone.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private void bindWith(Intent intent, Service service) {
        // Passes the service's own onBind result to the shadow, so binding returns the same binder
        // the service hands out.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Keeps a page to end with the test: its receivers stay in the app-wide LocalBroadcastManager until it stops. */
    <A extends Activity> ActivityController<A> open(ActivityController<A> page) {
        pages.add(page);
        return page;
    }

    /** Ends the pages and the two services, as the system does when the app's process ends. */
    void close() {
        for (ActivityController<?> page : pages) {
            // Pages end before the services do, in the order they were opened.
            page.pause().stop().destroy();
        }
        // Runs what the page stops posted to the main looper before the services are destroyed.
        idle();
        audioController.destroy();
        cacheController.destroy();
    }

    void idle() {
        // Runs every task due now on the paused main looper; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers what the app starts and lets the main looper and background tasks run until all is quiet. */
    void pump() {
        int quiet = 0;
        // At most 600 rounds. Inline mode stops after one quiet round; threaded mode needs 10
        // quiet rounds in a row, 20 ms apart, so about 200 ms of silence.
        for (int round = 0; round < 600 && quiet < (inline ? 1 : 10); round++) {
            idle();
            // Takes started intents one at a time, oldest first, out of the shadow application's
            // queue.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                sleep(inline ? 0 : 20);
                continue;
            }
            // Any delivery resets the quiet count, since it may start more work.
            quiet = 0;
            // Checked again before each delivery, because the delivered work may fetch from the
            // server.
            ensureServer();
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        delivered.add(intent);
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // The same controller is reused, so the one running instance receives every start.
            audioController.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheController.withIntent(intent).startCommand(0, ++startId);
        } else if (inline) {
            // In inline mode, other services run to their end at once, as an IntentService stops
            // after its work.
            runToEnd(intent);
        } else {
            // Its work goes on in background tasks: the service is left running
            handle(intent);
        }
    }

    /** Delivers a started intent to the running AudioService, or runs it through a new IntentService to its end. */
    static void deliverTo(AudioService audio, Intent intent) {
        // Only AudioService goes to the given instance, with start id 1 every time; any other
        // component is taken to be an IntentService.
        if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else {
            runToEnd(intent);
        }
    }

    /** An IntentService's handling of one intent, in a new instance that ends after it, as the framework does. */
    static void runToEnd(Intent intent) {
        // Calls the fresh instance's onDestroy after its one intent, as happens once an
        // IntentService's queue is empty.
        handle(intent).onDestroy();
    }

    private static IntentService handle(Intent intent) {
        try {
            // Throws ClassCastException, not AssertionError, when the class is not an
            // IntentService.
            Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(cls, intent).create().get();
            // onHandleIntent is protected, so it is looked up on IntentService and made
            // accessible; invoking it on the subclass instance dispatches to the override.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            return service;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The last delivered service intent with this action, or null. */
    Intent deliveredAction(String action) {
        Intent found = null;
        // Scans the whole list, so the latest match wins.
        for (Intent i : delivered) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    /** Collects the local broadcasts prefix + "broadcast." + name (category DEFAULT) in the order sent. */
    static void record(List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String b : names) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The local manager dispatches on the main looper, so intents are appended there
                // and the list keeps the order they were sent in.
                into.add(intent);
            }
        }, filter);
    }

    /** Waits for the track-info dialog, while the loader works in the background. */
    static Dialog awaitTrackInfo() throws InterruptedException {
        // Up to 200 rounds, 25 ms apart, about 5 seconds in all.
        for (int i = 0; i < 200; i++) {
            // A zero-length idleFor runs the tasks due now, including results the background
            // loader has posted since the last round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(0));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog counts only if it has the title_text view, so other dialogs shown
            // during loading are passed over.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no track info");
    }

    static String dialogText(Dialog dialog, int id) {
        // Throws ClassCastException or NullPointerException when the id is not a TextView in the
        // dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A view's context menu as the framework builds it on a long press. */
    static ContextMenu contextMenu(View view) {
        // createContextMenu calls the view's own onCreateContextMenu and its registered listener,
        // filling this builder.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    /** Lays a list out 1080 px wide and this high, as its page would. */
    static void layOut(View list, int height) {
        // Exact specs force the size whatever the layout params say, so the children are laid out
        // as on a screen 1080 px wide.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
    }

    /** The menu item with this title, or null. */
    static MenuItem item(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the title as a CharSequence, so spanned titles match by their
            // text; the first match wins.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again instead of throwing, so the caller's loop goes on and
            // later checks still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
