/*
 * Fetches a stream server's status page in the background and turns it into ListenerStats for the
 * Listener. doInBackground resolves "/7.html" against the stream uri, fetch downloads the body
 * with 10-second timeouts, and parse splits the text into seven values. Any I/O or parsing failure
 * becomes null, which onPostExecute turns into onStatsFailed.
 */
package com.mivorio.dev455392.app1073054;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener figures of a live stream: the status page /7.html on the stream's server,
 * whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE.
 */
public class AudioLoader extends MetadataLoaderTask<String, ListenerStats> {
    /**
     * Used for both the connect and each read call, so a server that sends data slowly can take
     * longer than this in total.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface Listener {
        void onStatsLoaded(ListenerStats stats);

        /** The server could not be reached or its status page gave no figures. */
        void onStatsFailed();
    }

    private final Listener listener;

    public AudioLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... streamUris) {
        try {
            // A path starting with "/" replaces the uri's whole path and drops its query while
            // keeping scheme, host and port: a uri on port 8000 with path /live resolves to the
            // same host and port with path /7.html.
            return parse(fetch(new URL(new URL(streamUris[0]), "/7.html")));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            listener.onStatsLoaded(stats);
        } else {
            listener.onStatsFailed();
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast servers give the status page only to browsers; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status other than 200, redirects included, counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads to the end of the stream, holding the whole body in memory.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The seven comma-separated values inside the page's markup; the title may hold commas. */
    private static ListenerStats parse(String html) {
        // Html.fromHtml removes the tags and decodes entities; the limit of 7 keeps commas in the
        // song title inside the last value. Example: "5,1,10,100,4,128,A, B" gives 5 current,
        // status 1, peak 10, max 100, unique 4, bitrate 128 and the title "A, B".
        String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
        // Fewer than six commas means the body is not a status page.
        if (values.length < 7) {
            throw new IllegalArgumentException("Not a status page: " + html);
        }
        // The values go to the constructor in the page's order; a value that is not a number makes
        // parseInt throw NumberFormatException, which doInBackground turns into null.
        return new ListenerStats(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
    }
}
