/*
 * fetch opens the connection through open, which handles redirects and status codes by hand. It
 * then checks the content type, reads Content-Length for the callback and streams the body to dest
 * through copy. The callback is optional; when present it learns the total size once, then gets
 * progress every chunkSize bytes and may cancel. The connection is disconnected in every outcome,
 * and copy deletes dest unless the whole body was written and the file closed.
 */
package com.mivorio.dev455392.app1073054;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP or HTTPS with GET. Redirects are followed, refused content types and
 * non-2xx answers end in an IOException with a readable message, and a cancelled or failed fetch
 * leaves no partial file.
 */
public class FileFetcher {
    public interface ProgressCallback {
        /** The number of bytes between two onProgress calls. */
        int chunkSize();

        /** Called with the bytes received so far; returning true cancels the fetch. */
        boolean onProgress(long bytesSoFar);

        /** The size of the body, 0 when unknown. */
        void setTotalBytes(long total);
    }

    private static final int MAX_REDIRECTS = 5;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Downloads url into dest. acceptHeader and unacceptableMimeTypes may be null. Returns the
     * number of bytes written, or -1 when the callback cancelled the fetch.
     */
    static long fetch(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        HttpURLConnection connection = open(url, acceptHeader);
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and case is ignored, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg" before the comparison.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptableMimeTypes) {
                    if (mimeType.equals(refused.toLowerCase(Locale.US)))
                        throw new IOException("Refused content type " + mimeType + " from " + url);
                }
            }
            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    // A negative or unparsable length becomes 0, the callback's value for unknown.
                    total = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                    total = 0;
                }
            }
            if (cb != null)
                cb.setTotalBytes(total);
            return copy(connection.getInputStream(), dest, cb);
        } finally {
            connection.disconnect();
        }
    }

    /** Connects, following up to MAX_REDIRECTS redirects, and checks for a 2xx answer. */
    private static HttpURLConnection open(String url, String acceptHeader) throws IOException {
        URL current = new URL(url);
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Redirects are followed here by hand, so the hops can be counted and a relative
            // Location resolved against the current URL.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300)
                return connection;
            // The Location header and the message are read before disconnect releases the
            // connection.
            String location = connection.getHeaderField("Location");
            String message = connection.getResponseMessage();
            connection.disconnect();
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            // With MAX_REDIRECTS at 5, hops 0 to 4 may follow a redirect, so five redirects are
            // followed and a sixth redirect answer throws.
            if (redirect && location != null && hop < MAX_REDIRECTS) {
                current = new URL(current, location);
                continue;
            }
            if (redirect)
                throw new IOException("Too many redirects from " + url);
            // Failures other than redirects name the last URL tried, which differs from url once a
            // redirect has been followed.
            throw new IOException("HTTP " + code + (message != null ? " " + message : "") + " from " + current);
        }
    }

    private static long copy(InputStream in, File dest, ProgressCallback cb) throws IOException {
        boolean complete = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                bytes += read;
                // Progress fires at the first read that crosses chunkSize bytes since the last
                // report. With full 8192-byte reads and chunkSize 65536, it fires at 65536, 131072
                // and so on.
                if (cb != null && bytes - reported >= cb.chunkSize()) {
                    reported = bytes;
                    if (cb.onProgress(bytes))
                        return -1;
                }
            }
            // Closing here lets a failed flush throw before complete is set, so dest gets deleted;
            // out is set to null so the finally block does not close it again.
            out.close();
            out = null;
            // A final report covers the tail after the last chunk: a 100000-byte body reported at
            // 65536 gets one more call with 100000. The call is skipped when that count was
            // already reported.
            if (cb != null && bytes != reported && cb.onProgress(bytes))
                return -1;
            complete = true;
            return bytes;
        } finally {
            in.close();
            if (out != null)
                out.close();
            if (!complete)
                dest.delete();
        }
    }
}
