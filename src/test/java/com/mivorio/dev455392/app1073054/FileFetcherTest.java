/*
 * Exercises FileFetcher.fetch against a LocalHttp server started before and stopped after each
 * test, writing into a fresh temporary folder: one fetch must refuse a response whose type is on
 * the refused list and leave no file, the other must follow a redirect to the full body.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileFetcherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private LocalHttp server;

    @Before public void startServer() throws IOException { server = new LocalHttp(); }
    @After public void stopServer() { server.stop(); }

    @Test
    public void refusesAListedMimeTypeAndLeavesNoFile() throws IOException {
        File dest = new File(tmp.getRoot(), "page.mp3");
        try {
            // The server labels the page "text/html; charset=utf-8", so the listed "text/html"
            // must still be matched with the charset parameter present.
            FileFetcher.fetch(server.url("/page.html"), dest, "audio/*", Collections.singletonList("text/html"), null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("text/html"));
        }
        assertFalse(dest.exists());
    }

    @Test
    public void followsARedirect() throws IOException {
        File dest = new File(tmp.getRoot(), "moved.mp3");
        // Both type filters are null here; the 302 from /moved.mp3 leads to /track.mp3, so the
        // returned count and the file length are both 100000 bytes.
        assertEquals(LocalHttp.TRACK_SIZE, FileFetcher.fetch(server.url("/moved.mp3"), dest, null, null, null));
        assertEquals(LocalHttp.TRACK_SIZE, dest.length());
    }
}
