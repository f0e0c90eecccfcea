package com.mivorio.dev455392.app1073054;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the podcast page tests, as a phone does it: the stand-in server on its port,
 * AudioService and AudioCacheService bound to the pages that bind them, and every service the app
 * starts given its intent (IntentServices run it at once on the test thread). Media files play
 * through Robolectric's MediaPlayer, 6 s long; AsyncTasks run inline.
 */
class PodcastPagesHost {
    static final String X = "com.mivorio.dev455392.app1073054.";
    static final int DURATION = 6000;

    private static StandInServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final List<ServiceController<?>> controllers = new ArrayList<>();

    /**
     * Serves on the port the track arrays name, unless a server already answers there (another
     * test run on this machine may have started one, and may stop it again).
     */
    private static void ensureServer() {
        try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), StandInServer.PORT)) {
            return;
        } catch (IOException notServing) {
            // start one below
        }
        try {
            server = StandInServer.start(StandInServer.PORT, new File("stubs/data"));
        } catch (BindException startedMeanwhile) {
            // another run's server answers
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    PodcastPagesHost() {
        ensureServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // What a new process starts without: the in-memory cache maps and the manager's playlist
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast_1596872386_8a82cd79b2_cache.dat", null);
        Podcast_1596872386_8a82cd79b2_PlaylistManager.setCurrentPlaylist(null);
        audio = create(AudioService.class);
        cache = create(AudioCacheService.class);
        bind(X + "audio.action.START", audio);
        bind(X + "AudioCache.action.START", cache);
    }

    private <T extends Service> T create(Class<T> cls) {
        ServiceController<T> c = Robolectric.buildService(cls).create();
        controllers.add(c);
        return c.get();
    }

    private void bind(String action, Service service) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    void destroy() {
        for (ServiceController<?> c : controllers) {
            c.destroy();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    void pump() {
        idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            ensureServer();
            deliver(next);
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            try {
                Class<? extends IntentService> cls = Class.forName(name).asSubclass(IntentService.class);
                IntentService service = Robolectric.buildService(cls, intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
