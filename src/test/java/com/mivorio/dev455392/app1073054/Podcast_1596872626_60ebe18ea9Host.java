package com.mivorio.dev455392.app1073054;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The framework's part for the tests of the Podcast_1596872626_60ebe18ea9 pages: the stand-in
 * server on its port, the two bound services (AudioService, AudioCacheService) as one running
 * instance each, and the services the pages start delivered as the framework would deliver them
 * (IntentServices run their intent to the end). MediaPlayer is Robolectric's shadow: every source
 * prepares at once and lasts a minute.
 */
final class Podcast_1596872626_60ebe18ea9Host {
    static final String X = "com.mivorio.dev455392.app1073054.";
    static final String FEED_EPISODE = "http://127.0.0.1:" + StandInServer.PORT + "/audio/sky-1.ogg";
    private static StandInServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /** Every service intent delivered, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private final List<ActivityController<?>> pages = new ArrayList<>();
    private int startId;

    static void startServer() throws Exception {
        ensureServer();
    }

    /** Starts the stand-in server unless one answers on its port already (another test run's). */
    private static void ensureServer() {
        for (int attempt = 0; attempt < 50; attempt++) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.PORT), 500);
                return;
            } catch (IOException nobodyServes) {
                try {
                    server = StandInServer.start(StandInServer.PORT, new File("stubs/data"));
                    return;
                } catch (IOException portTakenMeanwhile) {
                    sleep(100);
                }
            }
        }
        throw new AssertionError("no stand-in server on port " + StandInServer.PORT);
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    Podcast_1596872626_60ebe18ea9Host() {
        ensureServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // What the app keeps in static fields outlives a test: each starts with none.
        Podcast_1596872626_60ebe18ea9_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast_1596872626_60ebe18ea9_cache.dat", null);
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The pages bind with their START intents, and the list page also with a PLAY intent.
        for (String action : new String[]{"audio.action.START", "audio.action.PLAY"})
            bindWith(new Intent(X + action, null, app, AudioService.class), audio.get());
        bindWith(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class), cache.get());
    }

    private void bindWith(Intent intent, Service service) {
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
            page.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        audio.destroy();
        cache.destroy();
    }

    /** Delivers what the app starts and lets the main looper and background tasks run until all is quiet. */
    void pump() {
        int quiet = 0;
        for (int round = 0; round < 600 && quiet < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                sleep(20);
                continue;
            }
            quiet = 0;
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        delivered.add(intent);
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else {
            try {
                Class<?> cls = Class.forName(name);
                if (IntentService.class.isAssignableFrom(cls)) {
                    @SuppressWarnings("unchecked")
                    Service service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last delivered service intent with this action, or null. */
    Intent deliveredAction(String action) {
        Intent found = null;
        for (Intent i : delivered) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    /** A view's context menu as the framework builds it on a long press. */
    static ContextMenu contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    /** The menu item with this title, or null. */
    static MenuItem item(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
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
            Thread.currentThread().interrupt();
        }
    }
}
