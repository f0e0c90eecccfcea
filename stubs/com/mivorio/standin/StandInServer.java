package com.mivorio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the servers the app talks to: the podcast feeds and audio files (plain HTTP
 * downloads from the data folder), and a SHOUTcast-style live stream: /stream plays a sample Ogg
 * file over and over without end, /7.html reports its state (listeners counted from the open
 * stream connections, the streamed file as the song title).
 *
 * Start: java -cp target/classes com.mivorio.standin.StandInServer [port [dataDir]]
 * (defaults 28641 and stubs/data; it listens on loopback only).
 */
public class StandInServer {
    public static final int PORT = 28641;
    public static final String STREAM_FILE = "audio/radio.ogg";
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir;
    private final File streamFile;
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    private StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        this.streamFile = new File(this.dataDir, STREAM_FILE);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving; a BindException when the port is taken. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        start(port, data);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving " + data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("/stream".equals(path)) {
                stream(exchange);
            } else if ("/7.html".equals(path)) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    /** SHOUTcast v1: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private String status() throws IOException {
        int current, unique, peak;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<>(listeners).size();
            peak = peakListeners;
        }
        int streaming = streamFile.isFile() ? 1 : 0;
        int kbps = streaming == 1 ? OggInfo.read(streamFile).bitrate / 1000 : 0;
        return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current + "," + streaming + "," + peak + ","
                + MAX_LISTENERS + "," + unique + "," + kbps + "," + streamFile.getName() + "</body></html>";
    }

    /** Sends the stream file again and again at its own bit rate until the listener hangs up. */
    private void stream(HttpExchange exchange) throws IOException {
        if (!streamFile.isFile()) {
            send(exchange, 404, "text/plain", "No stream source\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            byte[] audio = Files.readAllBytes(streamFile.toPath());
            int bytesPerSecond = Math.max(1024, OggInfo.read(streamFile).bitrate / 8);
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-name", "Mivorio Radio (stand-in)");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(512, bytesPerSecond / 4);
            while (true) {
                for (int pos = 0; pos < audio.length; pos += chunk) {
                    out.write(audio, pos, Math.min(chunk, audio.length - pos));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException hungUp) {
            // the listener went away (or the server stops)
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(dataDir, path).getCanonicalFile();
        if (!file.getPath().startsWith(dataDir.getPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : length - from);
        if (head) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The bit rate of an Ogg Vorbis file: its size over its length (last granule / sample rate). */
    static final class OggInfo {
        final int bitrate;

        private OggInfo(int bitrate) {
            this.bitrate = bitrate;
        }

        static OggInfo read(File file) throws IOException {
            byte[] b = Files.readAllBytes(file.toPath());
            int id = indexOf(b, "\u0001vorbis".getBytes(StandardCharsets.ISO_8859_1), 0);
            int last = -1;
            for (int i = b.length - 4; i >= 0 && last < 0; i--) {
                if (b[i] == 'O' && b[i + 1] == 'g' && b[i + 2] == 'g' && b[i + 3] == 'S') {
                    last = i;
                }
            }
            if (id < 0 || last < 0) {
                return new OggInfo(0);
            }
            long sampleRate = le(b, id + 12, 4);
            long samples = le(b, last + 6, 8);
            return new OggInfo(samples > 0 ? (int) (b.length * 8L * sampleRate / samples) : 0);
        }

        private static long le(byte[] b, int at, int n) {
            long v = 0;
            for (int i = n - 1; i >= 0; i--) {
                v = (v << 8) | (b[at + i] & 0xff);
            }
            return v;
        }

        private static int indexOf(byte[] b, byte[] what, int from) {
            outer:
            for (int i = from; i <= b.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (b[i + j] != what[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
