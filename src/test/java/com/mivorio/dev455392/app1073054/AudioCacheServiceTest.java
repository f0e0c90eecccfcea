/*
 * Robolectric tests of AudioCacheService and the worker services it starts, run against a
 * LocalHttp server created for each test. setUp starts one cache service. The framework does not
 * run the workers it starts: started takes them from the shadow application's queue and the test
 * runs them itself, inline or on a worker thread. Every relevant local broadcast is recorded in
 * order, and assertions read the first one of each action. LocalHttp's slow resource stops after
 * its first part until resume is called, which lets a test act while a download is still running.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.mivorio.dev455392.app1073054.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread as the local manager delivers, so every check idles or awaits
     * first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
    };
    /**
     * Every service built here, destroyed in tearDown so that none outlives its test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private LocalHttp server;
    private AudioCacheService svc;
    /**
     * Set by startSlowDownload, so a test can send a cancel to the running instance.
     */
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        // Set before the service is created, so its storage checks pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalHttp();
        IntentFilter filter = new IntentFilter();
        // Actions of the cache service, the downloader and the updater; broadcasts with any other
        // action are not recorded.
        for (String a : new String[]{"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "AudioCacheUpdater.broadcast.ERROR", "AudioCacheUpdater.broadcast.CANCELLED"})
            filter.addAction(X + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // A null intent with create only: the service gets no start command.
        svc = start(AudioCacheService.class, null);
    }

    @After
    public void tearDown() {
        // Unregistered first, so broadcasts sent while the services are destroyed stay out of a
        // finished test's list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> c : services)
            c.destroy();
        server.stop();
    }

    private <T extends android.app.Service> T start(Class<T> cls, Intent intent) {
        // Only create() runs here; the tests call onHandleIntent or onStartCommand themselves.
        ServiceController<T> c = Robolectric.buildService(cls, intent).create();
        services.add(c);
        return c.get();
    }

    /** The next service the app started of this class; the others started before it are skipped. */
    private Intent started(String className) {
        // Consumes the queue: intents of other classes ahead of the match are dropped, and the
        // match itself is removed.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(className))
                return i;
        throw new AssertionError("not started: " + className);
    }

    private Intent started(Class<?> cls) {
        return started(cls.getName());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper between checks so posted
     * broadcasts arrive.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent broadcast(String action) {
        // Returns the first recorded broadcast with that action, so a later repeat of it is never
        // seen.
        for (Intent i : broadcasts)
            if ((X + action).equals(i.getAction()))
                return i;
        return null;
    }

    private void runDownloader() {
        // Runs the downloader's one request synchronously on the test thread, then idles so its
        // broadcasts and the service's reactions are handled.
        Intent request = started(FileDownloader.class);
        start(FileDownloader.class, request).onHandleIntent(request);
        idle();
    }

    private void runLoader() {
        Intent request = started(AudioCacheLoader.class);
        start(AudioCacheLoader.class, request).onHandleIntent(request);
        idle();
    }

    /** Starts downloading /slow.mp3 on a worker thread and waits for its first progress. */
    private Thread startSlowDownload(String url) throws InterruptedException {
        // The request is accepted and the URL is QUEUED before any downloader runs.
        assertTrue(svc.startDownload(url, false));
        assertEquals(CacheItem.Status.QUEUED, svc.getStatus(url));
        Intent request = started(FileDownloader.class);
        downloader = start(FileDownloader.class, request);
        // onHandleIntent blocks on the stalled response, so it runs on its own thread while the
        // test keeps the main looper.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Returns once the first PROGRESS broadcast is in, that is, after the first chunk was
        // read.
        await(() -> broadcast("FileDownloader.broadcast.PROGRESS") != null);
        return worker;
    }

    @Test
    public void downloadsATrackWithProgressNotificationAndBroadcasts() throws InterruptedException {
        String url = server.url("/slow.mp3");
        Thread worker = startSlowDownload(url);
        assertEquals(CacheItem.Status.DOWNLOADING, svc.getStatus(url));
        assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADING"));
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The first report comes with the read that passes the 2 MiB chunk, before the pause
        long reported = broadcast("FileDownloader.broadcast.PROGRESS").getLongExtra(X + "extra.PROGRESS_BYTES", 0);
        // At least one full 2 MiB chunk, 2,097,152 bytes, and no more than the server sends before
        // it stalls.
        assertTrue(reported >= 2 * 1024 * 1024 && reported <= LocalHttp.SLOW_FIRST_PART);
        // The notification's progress equals the reported byte count, and its max is the full
        // size.
        assertEquals(reported, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(LocalHttp.SLOW_SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // resume lets the rest of the body through; join waits up to 5 s for the worker to finish.
        server.resume();
        worker.join(5000);
        idle();

        assertEquals(CacheItem.Status.DOWNLOADED, svc.getStatus(url));
        assertTrue(svc.hasLocalFile(url));
        assertEquals(LocalHttp.SLOW_SIZE, new File(svc.getLocalPath(url)).length());
        assertEquals(svc.getLocalPath(url), broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        // Foreground ends once no download is left.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void downloadThenPlaySendsThePlayIntent() {
        String url = server.url("/track.mp3");
        Intent play = new Intent(X + "action.PLAY").setClassName(app, X + "AudioService");
        // Passes a PendingIntent for AudioService's PLAY; once the download ends, that PLAY shows
        // up among the started services.
        assertTrue(svc.startDownload(url, false, true, PendingIntent.getService(app, 7, play, 0)));

        runDownloader();

        // started passes over the downloader and any other intent started before PLAY.
        assertEquals(X + "action.PLAY", started(X + "AudioService").getAction());
    }

    @Test
    public void aFailedDownloadIsReportedWithItsMessage() {
        // LocalHttp answers this path with 404, and that code must appear in the error message.
        String url = server.url("/gone.mp3");
        svc.startDownload(url, false);

        runDownloader();

        assertEquals(CacheItem.Status.ERROR, svc.getStatus(url));
        Intent error = broadcast("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(X + "extra.FROM_URI"));
        assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("404"));
        // No partial file is left in the cache folder.
        assertFalse(new File(svc.getCachePath(), "gone.mp3").exists());
    }

    @Test
    public void cancelsADownload() throws Exception {
        String url = server.url("/slow.mp3");
        Thread worker = startSlowDownload(url);

        // cancelDownload starts a cancel request for FileDownloader; it is handed to the running
        // instance through onStartCommand, as the framework would, while the first intent is still
        // being handled.
        svc.cancelDownload(url);
        Intent cancel = started(FileDownloader.class);
        downloader.onStartCommand(cancel, 0, 2);
        server.resume();
        worker.join(5000);
        // The queued cancel reaches onHandleIntent too, after the download it stopped
        downloader.onHandleIntent(cancel);
        idle();

        assertEquals(CacheItem.Status.CANCELLED, svc.getStatus(url));
        // The partly written file is gone.
        assertFalse(new File(svc.getLocalPath(url)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void downloaderNamesAFileInAFolderAfterItsUrlAndReportsARequestWithoutExtras() {
        String url = server.url("/track.mp3");
        // TO_PATH names a folder here, so the file takes its name from the URL's last segment.
        Intent request = new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", url)
                .putExtra(X + "extra.TO_PATH", app.getCacheDir().getAbsolutePath());
        FileDownloader d = start(FileDownloader.class, request);
        d.onHandleIntent(request);
        // The same instance then handles an intent with no extras and answers it with an ERROR
        // that carries error_invalid_parameters.
        d.onHandleIntent(new Intent(app, FileDownloader.class));
        idle();

        assertEquals(new File(app.getCacheDir(), "track.mp3").getAbsolutePath(),
                broadcast("FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcast("FileDownloader.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancellingOneOfTwoDownloadsKeepsTheOtherInTheForeground() throws Exception {
        String url = server.url("/slow.mp3"), other = server.url("/track.mp3");
        Thread worker = startSlowDownload(url);
        svc.startDownload(other, false);
        // The second request waits behind the first; its started intent is only taken off the
        // queue, never run.
        started(FileDownloader.class);

        svc.cancelDownload(url);
        // CANCELLED comes on the request and again when the worker stops
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        server.resume();
        worker.join(5000);
        idle();

        assertEquals(CacheItem.Status.CANCELLED, svc.getStatus(url));
        assertEquals(CacheItem.Status.QUEUED, svc.getStatus(other));
        // The download still queued keeps the service in the foreground.
        assertFalse(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void refusesADownloadWhileTheCacheIsOff() {
        // commit writes the preference before the next call reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cache_enabled", false).commit();

        assertFalse(svc.startDownload(server.url("/track.mp3"), false));

        // A refused request starts nothing and posts no foreground notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        String url = server.url("/track.mp3");
        svc.startDownload(url, false);
        runDownloader();
        File file = new File(svc.getLocalPath(url));

        // The call returns true at once, and DELETED comes later, so the test waits for it.
        assertTrue(svc.deleteCachedFile(url));
        await(() -> broadcast("AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        assertFalse(svc.hasLocalFile(url));
        // The entry stays, but goes back to READY without a local file.
        assertEquals(CacheItem.Status.READY, svc.getStatus(url));
    }

    @Test
    public void keepsPlayPositionsForItsCacheFile() {
        String url = server.url("/track.mp3");
        // Positions are kept per cache file name, so the same name is set on the new instance to
        // read them back.
        svc.setActiveFile("positions_cache.dat");
        svc.setProgress(url, 61000);
        assertEquals(61000, svc.getProgress(url));
        // An unknown URL reports -1.
        assertEquals(-1, svc.getProgress(server.url("/other.mp3")));

        // The first instance is destroyed and a new one created; the position has to survive that.
        services.get(0).destroy();
        AudioCacheService again = start(AudioCacheService.class, null);
        again.setActiveFile("positions_cache.dat");

        assertEquals(61000, again.getProgress(url));
    }

    @Test
    public void savesItsCacheFileAndMergesAPageCacheFile() throws Exception {
        String first = server.url("/first.mp3"), second = server.url("/second.mp3");
        svc.setActiveFile("shared_cache.dat");
        // The active file is loaded through AudioCacheLoader, which has to be run by hand before
        // the map is used.
        runLoader();
        svc.setProgressAndStatus(first, 5000, CacheItem.Status.STOPPED);
        // requestSave starts AudioCacheSaver; running it writes the file and sends SAVED with the
        // file's name.
        AudioCacheService.requestSave(app, svc);
        Intent save = started(AudioCacheSaver.class);
        start(AudioCacheSaver.class, save).onHandleIntent(save);
        idle();
        assertEquals("shared_cache.dat", broadcast("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
        AudioCacheMap saved = new AudioCacheMap();
        // A separate map reads the saved file back, to check what was written.
        saved.load(app, "shared_cache.dat", new CacheJob());
        assertEquals(5000, saved.getProgress(first));

        AudioCacheMap page = new AudioCacheMap();
        page.setProgressAndStatus(second, 7000, CacheItem.Status.PAUSED);
        // A second file is written directly and then merged into the active map by another loader
        // run.
        page.save(app, "page_cache.dat", new CacheJob());
        svc.loadAndMerge("page_cache.dat");
        runLoader();

        assertEquals("page_cache.dat", broadcast("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals(5000, svc.getProgress(first));
        assertEquals(7000, svc.getProgress(second));
        // The merged page file is deleted afterwards, asynchronously, so the test waits for that.
        await(() -> !app.getFileStreamPath("page_cache.dat").exists());
    }

    @Test
    public void updaterMarksADownloadInAnotherCacheFile() throws IOException {
        String url = server.url("/track.mp3");
        svc.setActiveFile("list_one_cache.dat");
        svc.startDownload(url, false);
        Intent request = started(FileDownloader.class);
        // The active file is switched after the request was made, so the finished download belongs
        // to list_one_cache.dat and not to the active file.
        svc.setActiveFile("list_two_cache.dat");
        start(FileDownloader.class, request).onHandleIntent(request);
        idle();

        // The downloader starts AudioCacheUpdater, which marks the download in the file that asked
        // for it.
        Intent update = started(AudioCacheUpdater.class);
        start(AudioCacheUpdater.class, update).onHandleIntent(update);
        idle();

        AudioCacheMap other = new AudioCacheMap();
        other.load(app, "list_one_cache.dat", new CacheJob());
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(url));
        assertTrue(other.hasLocalFile(url));
        assertTrue(new File(other.getLocalPath(url)).exists());
        assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADED"));
        // The active file, list_two_cache.dat, gets no entry for the URL.
        assertFalse(svc.isInCache(url));
    }

    /** An updater that gets a cancel, and is then destroyed, when it opens its cache file for the cancelAt-th time. */
    public static class CancelledUpdater extends AudioCacheUpdater {
        /**
         * opened counts the calls to getFileStreamPath; cancelAt picks the call that sends the
         * cancel.
         */
        int opened, cancelAt;

        @Override
        public File getFileStreamPath(String name) {
            // A cancel plus destroy from inside the file lookup acts like a cancel that arrives
            // partway through a load or a save.
            if (++opened == cancelAt) {
                onStartCommand(new Intent(X + "AudioCacheUpdater.action.CANCEL"), 0, 2);
                onDestroy();
            }
            return super.getFileStreamPath(name);
        }
    }

    @Test
    public void updaterCancelledWhileLoadingOrSavingLeavesTheCacheFile() throws IOException {
        String url = server.url("/track.mp3");
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressAndStatus(url, 5000, CacheItem.Status.STOPPED);
        map.save(app, "list_cache.dat", new CacheJob());
        Intent update = new Intent(X + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(X + "extra.AUDIO_CACHE_FILENAME", "list_cache.dat")
                .putExtra(X + "extra.KEY", url).putExtra(X + "extra.PATH", new File(svc.getCachePath(), "track.mp3").getAbsolutePath());
        // cancelAt 1 cancels at the first open of the cache file and 2 at the second, so each of
        // the two opens in one update is covered.
        for (int cancelAt = 1; cancelAt <= 2; cancelAt++) {
            broadcasts.clear();
            CancelledUpdater updater = start(CancelledUpdater.class, update);
            updater.cancelAt = cancelAt;
            updater.onHandleIntent(update);
            idle();

            assertNotNull(broadcast("AudioCacheUpdater.broadcast.CANCELLED"));
            AudioCacheMap kept = new AudioCacheMap();
            kept.load(app, "list_cache.dat", new CacheJob());
            // The file on disk must still hold STOPPED, so a cancelled update writes nothing.
            assertEquals(CacheItem.Status.STOPPED, kept.getStatus(url));
        }
    }

    @Test
    public void updaterGoesOnAfterACancelAndReportsARequestWithoutExtras() {
        AudioCacheUpdater updater = start(AudioCacheUpdater.class, null);
        // Its worker is held, so the cancel waits in the queue as behind earlier requests
        Looper worker = ReflectionHelpers.getField(updater, "mServiceLooper");
        shadowOf(worker).pause();
        updater.onStartCommand(new Intent(X + "AudioCacheUpdater.action.CANCEL"), 0, 1);
        // The cancel alone does not stop the updater.
        assertFalse(shadowOf(updater).isStoppedBySelf());
        shadowOf(worker).unPause();

        // After the cancel, a SET_DOWNLOADED with no extras is still handled and answered with
        // ERROR.
        updater.onHandleIntent(new Intent(X + "AudioCacheUpdater.action.SET_DOWNLOADED"));
        idle();
        assertNotNull(broadcast("AudioCacheUpdater.broadcast.ERROR"));
    }
}
