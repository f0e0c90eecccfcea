/*
 * Tests AudioCacheMap on its own, with no service. One test fills a map of capacity 2 that has an
 * eviction callback; the other merges two maps built in memory.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void evictionDeletesTheFileOfTheEldestEntryAndReportsIt() throws IOException {
        final List<String> removed = new ArrayList<>();
        // Capacity 2, with a callback that records the key, the full path and the delete result of
        // each eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> removed.add(key + " " + path + " " + ok));
        File dir = new File(map.getCachePath());
        dir.mkdirs();
        File first = new File(dir, "first.mp3");
        assertTrue(first.createNewFile());
        // Only the first entry has a local file; the next two are added by status alone, and the
        // third pushes out the eldest.
        map.setLocalFilename("http://host/first.mp3", "first.mp3");
        map.setStatus("http://host/second.mp3", CacheItem.Status.READY);
        map.setStatus("http://host/third.mp3", CacheItem.Status.READY);

        assertFalse(map.isInCache("http://host/first.mp3"));
        assertFalse(first.exists());
        // The path is reported absolute under getCachePath, and true says the file was deleted.
        assertEquals("[http://host/first.mp3 " + first.getAbsolutePath() + " true]", removed.toString());
    }

    @Test
    public void mergeKeepsTheFileOfOneEntryAndThePositionOfTheOther() {
        String key = "http://host/a.mp3";
        AudioCacheMap onDisk = new AudioCacheMap();
        onDisk.setLocalFilename(key, "a.mp3");
        onDisk.setKeepInCache(key, true);
        onDisk.setStatus(key, CacheItem.Status.DOWNLOADED);
        AudioCacheMap inMemory = new AudioCacheMap();
        inMemory.setProgressAndStatus(key, 42000, CacheItem.Status.PAUSED);
        inMemory.setStatus("http://host/b.mp3", CacheItem.Status.QUEUED);

        // The on-disk entry keeps its local file while progress and status come from memory, and
        // keys that exist only in memory are added.
        onDisk.merge(inMemory);

        assertTrue(onDisk.hasLocalFile(key));
        assertEquals(42000, onDisk.getProgress(key));
        assertEquals(CacheItem.Status.PAUSED, onDisk.getStatus(key));
        assertEquals(CacheItem.Status.QUEUED, onDisk.getStatus("http://host/b.mp3"));
    }
}
