/*
 * Holds an ordered list of audio tracks, a current position, repeat and shuffle modes that decide
 * how next and previous move, and a player state. PlaylistBuilder assembles a list from a page's
 * parallel resource arrays, and can download and parse RSS feeds into remote tracks. Each built
 * list is recorded in a static map by id, so a later build under that id inherits its owner and
 * modes. PlaylistFile saves a list as JSON with its fetch time through a temporary file and reads
 * it back in two calls, readHeader then readPlaylist. Builder and file both expose volatile state
 * and cancel flags that another thread can set or poll.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks of one page in their order, the current track, the repeat and shuffle modes and a
 * copy of the player's state. Pages, managers and AudioService hand it on by reference.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: the list is there when the page opens (audio pages); MANUAL: fetched on request (podcasts). */
    public enum LoadMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL }

    private static final Random RANDOM = new Random();
    /** The last list built under each id: an expansion of it keeps what the page set on it. */
    private static final Map<String, Playlist> built = new ConcurrentHashMap<>();

    /** Stable per page: "<Page>/playlist_N". */
    public String id;
    public String name;
    /** Asset folder the asset items' uris are relative to. */
    public String folder;
    public String ownerClassName;
    /** A part of the owner's class name: the page name the id starts with. */
    public String ownerTag;
    public String description;
    public String artwork;
    public String author;
    public String options;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Nothing in this class changes it after the Stopped default, and PlaylistFile neither saves
     * nor restores it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current item, and next and previous both treat it as standing before the first
     * entry of the play order.
     */
    private int currentIndex = -1;
    /** The play order while shuffling: a permutation of the item indices. */
    private int[] shuffleOrder;
    /** When the tracks were read from their sources (ms): the age a saved copy is judged by. */
    private long fetchTime;

    private Playlist() {
    }

    /** The words of the *_track_types arrays. */
    private static AudioItem.TrackType typeOf(String word) {
        // Words are trimmed, so a padded "asset" still parses. Any other word throws
        // IllegalArgumentException, which escapes isExpandable and the builder's add.
        switch (word.trim()) {
            case "asset":
                return AudioItem.TrackType.ASSET;
            case "file":
                return AudioItem.TrackType.LOCAL_FILE;
            case "remote":
                return AudioItem.TrackType.REMOTE;
            case "stream":
                return AudioItem.TrackType.LIVE_STREAM;
            case "feed":
                return AudioItem.TrackType.FEED;
            default:
                throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    /** True when an entry of the arrays must be fetched first (a feed): the manager's EXPAND does that. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Only indices present in both arrays are checked, so types beyond the end of files are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The same logical playlist: the same page's list, whatever its tracks now are. */
    public boolean matches(Playlist other) {
        // Lists with a null id never match, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** Nothing to prepare: isIdentical compares identity, which needs no state. */
    static void prepareComparison() {
    }

    /** The very same object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same items at the same places (the play order aside). */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index current (-1 = none); true when it names an item. */
    public boolean setCurrentIndex(int index) {
        // An out-of-range index other than -1 leaves the current index unchanged and returns
        // false. -1 clears the current index but also returns false.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
        return isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even when nothing is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, so a null uri argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The key the download cache knows item index by: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next item of the play order and returns it. After the last one it starts over
     * when all tracks repeat; otherwise it stays and returns null. A manual step moves on even
     * when one track repeats.
     */
    public AudioItem next(AdvanceReason reason) {
        // Example: sequential order with 3 items, current 2 and repeat OFF gives position 2; since
        // 3 is not below 3, null comes back and current stays 2. With ALL_TRACKS, current becomes
        // 0 instead.
        int[] order = playOrder();
        if (order.length == 0) {
            return null;
        }
        // A current index missing from the order, such as -1, gives position -1, so the first item
        // of the order comes next.
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return null;
        }
        return getCurrentItem();
    }

    /** Moves to the previous item of the play order; from the first to the last when all tracks repeat. */
    public void previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            return;
        }
        int position = positionOf(order, currentIndex);
        // Example: order [2,0,1] with current 0 is at position 1, so current becomes 2. At
        // position 0 without ALL_TRACKS nothing changes.
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else if (position == -1) {
            currentIndex = order[0];
        }
    }

    /** A new random play order that starts with the current item. */
    public void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // The current item is swapped into slot 0 and kept there, and first marks where shuffling
        // starts.
        int first = 0;
        if (isValidIndex(currentIndex)) {
            order[currentIndex] = 0;
            order[0] = currentIndex;
            first = 1;
        }
        // Fisher–Yates over the slots from first to the end: each i swaps with a random j in
        // [first, i]. Example: 4 items with current 2 start as [2,1,0,3], and only slots 1 to 3
        // are permuted.
        for (int i = order.length - 1; i > first; i--) {
            int j = first + RANDOM.nextInt(i - first + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        shuffleOrder = order;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order built before the item count changed is rebuilt, again starting from the
            // current item.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is the identity 0..n-1, built fresh on every call.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays of a page. Pages build lists without
     * feeds on the main thread with fromResources; a manager's worker thread builds lists with
     * feeds with addTracks, which fetches and parses each feed. cancel() may come from another
     * thread while addTracks runs.
     */
    public static class PlaylistBuilder {
        /**
         * IDLE outside add, STARTED while adding, and RUNNING while a feed's HTTP connection is
         * open.
         */
        private static final int IDLE = 0, STARTED = 1, RUNNING = 2;

        public String id;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String artwork;
        public String author;
        public String options;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() on another thread is seen by the loops in add and parseFeed.
         */
        private volatile boolean cancelled;
        private volatile int state = IDLE;
        /**
         * The connection of the feed being read, kept so that cancel() can disconnect it from
         * another thread.
         */
        private volatile HttpURLConnection connection;
        /**
         * The first feed failure. It stops add's loop and makes build return null.
         */
        private IOException error;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            // Copies the owner and modes of the last list built under this id, so a rebuild keeps
            // what the page had set.
            Playlist seed = id != null ? built.get(id) : null;
            if (seed != null) {
                ownerClassName = seed.ownerClassName;
                loadMode = seed.loadMode;
                shuffleMode = seed.shuffleMode;
                repeatMode = seed.repeatMode;
            }
        }

        /** Adds the entries of the arrays that need no fetching (feeds are left to addTracks). */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types), false);
            return this;
        }

        /** Adds the entries, a feed as its episodes: it is downloaded and parsed here, so not on the main thread. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch) {
            state = STARTED;
            try {
                // The loop ends at the shorter of files and types, on cancel, or after the first
                // feed error. Titles and descriptions may be shorter and give null.
                for (int i = 0; i < files.length && i < types.length && !cancelled && error == null; i++) {
                    AudioItem.TrackType type = typeOf(types[i]);
                    if (type != AudioItem.TrackType.FEED) {
                        items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i)));
                    } else if (fetch) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException e) {
                            error = e;
                        } catch (XmlPullParserException e) {
                            error = new IOException("Malformed feed " + files[i], e);
                        }
                    }
                }
            } finally {
                // The finally returns state to IDLE even when typeOf throws.
                state = IDLE;
            }
        }

        private static String at(String[] array, int i) {
            return i < array.length ? array[i] : null;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before the request so that cancel() can break a blocking connect or read.
            connection = c;
            state = RUNNING;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // A cancel that came before the connection was stored could not disconnect it, so
                // the flag is checked here before any request is made.
                if (cancelled) {
                    return;
                }
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer becomes an IOException, which add records as the builder's
                    // error.
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    parseFeed(parser, url);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                // Back to STARTED, because add is still looping over entries.
                state = STARTED;
                c.disconnect();
            }
        }

        /**
         * RSS 2.0: the channel's title, and each item with an enclosure as a remote track (tags by
         * local name: Xml.newPullParser reads namespaces, so itunes:duration is "duration"). A list
         * with a feed is fetched on request, so its load mode is MANUAL.
         */
        private void parseFeed(XmlPullParser parser, String url) throws IOException, XmlPullParserException {
            String channelTitle = null;
            String channelAuthor = null;
            // Set only at the channel's end tag, so a document cut short before it is rejected
            // below.
            boolean channel = false; // a whole channel was read
            List<AudioItem> episodes = new ArrayList<>();
            AudioItem episode = null;
            String text = null;
            // An element's text accumulates across TEXT events and is cleared at each start and
            // end tag, so an end tag sees only text since the last tag.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    text = null;
                    if ("item".equals(tag)) {
                        // From here until the item's end tag, title and other tags belong to this
                        // episode, not to the channel.
                        episode = new AudioItem(AudioItem.TrackType.REMOTE, null, null, null);
                    } else if ("enclosure".equals(tag) && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = text == null ? parser.getText().trim() : (text + parser.getText()).trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("channel".equals(tag)) {
                        channel = true;
                    } else if (episode == null) {
                        // Outside an item, title and author describe the channel; only the first
                        // title met there is kept.
                        if ("title".equals(tag) && channelTitle == null) {
                            channelTitle = text;
                        } else if ("author".equals(tag)) {
                            channelAuthor = text;
                        }
                    } else if ("item".equals(tag)) {
                        // Items without an enclosure url are dropped.
                        if (episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("title".equals(tag)) {
                        episode.title = text;
                    } else if ("description".equals(tag)) {
                        episode.description = text;
                    } else if ("pubDate".equals(tag)) {
                        episode.pubDate = text;
                    } else if ("duration".equals(tag)) {
                        // For example, "1:02:03" gives 3723 seconds.
                        episode.duration = parseDuration(text);
                    } else if ("author".equals(tag)) {
                        episode.artist = text;
                    }
                    text = null;
                }
            }
            if (cancelled) {
                return;
            }
            if (!channel) {
                throw new IOException("Not a whole RSS feed: " + url);
            }
            // Each episode's album is the channel title, and its artist falls back to the channel
            // author.
            for (AudioItem item : episodes) {
                item.album = channelTitle;
                if (item.artist == null) {
                    item.artist = channelAuthor;
                }
            }
            items.addAll(episodes);
            // A name given to the builder wins over the channel title; with several feeds, the
            // first channel title is taken.
            if (name == null) {
                name = channelTitle;
            }
        }

        /** "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each part multiplies the total so far by 60 before adding: "1:02:03" gives
                    // (1*60+2)*60+3 = 3723, and "90" gives 90. A non-number, or null text, throws
                    // and yields 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (RuntimeException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist, or null when a feed failed to load or parse or the build was cancelled. */
        public Playlist build() {
            // A cancelled or failed build gives no list and leaves the built map as it was.
            if (cancelled || error != null) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The folder that asset uris are relative to is the id itself.
            playlist.folder = id;
            playlist.ownerClassName = ownerClassName;
            // The owner tag is the id up to its first '/': "Page/playlist_1" gives "Page". Without
            // an id, the owner class name is used.
            playlist.ownerTag = id != null ? id.split("/")[0] : ownerClassName;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.options = options;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            playlist.fetchTime = System.currentTimeMillis();
            if (id != null) {
                // Records this list as the seed for the next builder with the same id, replacing
                // the one before.
                built.put(id, playlist);
            }
            return playlist;
        }

        /** Thread-safe: a running addTracks stops at its next step, a download at once. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, because readFeed may clear the field at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Fetching a feed right now. */
        public boolean isRunning() {
            return state == RUNNING;
        }

        /** Adding tracks. */
        public boolean isStarted() {
            return state != IDLE;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time its tracks were fetched. Reading
     * is in two steps: readHeader (the time, and whether the file is whole) and readPlaylist.
     * cancelMode may be set from another thread while a read or write runs.
     */
    public static class PlaylistFile {
        public enum CancelMode { CANCELLED }

        private static final int IDLE = 0, STARTED = 1, RUNNING = 2;

        /**
         * Set from another thread; readHeader, readPlaylist and write poll it.
         */
        public volatile CancelMode cancelMode;
        /** When the saved tracks were fetched (ms). */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject body;
        private boolean error;
        private volatile int state = IDLE;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /** The file read by readHeader is not a whole saved playlist. */
        public boolean hasError() {
            return error;
        }

        public boolean isStarted() {
            return state == STARTED;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void readHeader(Context context, String fileName) throws IOException {
            state = STARTED;
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput throws FileNotFoundException when the file is missing; state is
                // STARTED then, and the finally resets it.
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                state = RUNNING;
                try {
                    char[] buffer = new char[8192];
                    for (int n; (n = reader.read(buffer)) != -1; ) {
                        // A cancelled read returns early without parsing, so body is not set by
                        // this call.
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                try {
                    JSONObject json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                    body = json.getJSONObject("playlist");
                } catch (JSONException e) {
                    error = true;
                }
            } finally {
                state = IDLE;
            }
        }

        /** The playlist of the file readHeader read. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (body == null) {
                throw new IOException("No playlist read");
            }
            try {
                Playlist p = new Playlist();
                p.id = string(body, "id");
                p.name = string(body, "name");
                p.folder = string(body, "folder");
                p.ownerClassName = string(body, "ownerClassName");
                p.ownerTag = string(body, "ownerTag");
                p.description = string(body, "description");
                p.artwork = string(body, "artwork");
                p.author = string(body, "author");
                p.options = string(body, "options");
                // valueOf throws IllegalArgumentException on an unknown name. It is caught below
                // with the JSON errors and rethrown as IOException.
                p.loadMode = LoadMode.valueOf(body.getString("loadMode"));
                p.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
                JSONArray items = body.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("Reading cancelled");
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.getString("type")), string(o, "uri"), string(o, "title"), string(o, "description"));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.pubDate = string(o, "pubDate");
                    // optInt gives 0 when duration is missing.
                    item.duration = o.optInt("duration");
                    p.items.add(item);
                }
                JSONArray order = body.optJSONArray("shuffleOrder");
                if (order != null) {
                    // Restored as saved; playOrder rebuilds it when its length no longer matches
                    // the items.
                    p.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder[i] = order.getInt(i);
                    }
                }
                // An index out of range leaves the current index at its initial -1.
                p.setCurrentIndex(body.getInt("currentIndex"));
                // The file's timestamp, not the time of reading, so the age of the saved tracks
                // survives the round trip.
                p.fetchTime = timestamp;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Saves the playlist; the file is replaced only when the whole text is written. */
        public void write(Context context, String fileName) throws IOException {
            state = STARTED;
            try {
                String text;
                try {
                    text = toJson(playlist).toString();
                } catch (JSONException e) {
                    throw new IOException("Playlist not writable", e);
                }
                File file = new File(context.getFilesDir(), fileName);
                // Writing to a ".tmp" sibling first means a failed or cancelled save leaves the
                // old file in place.
                File temp = new File(context.getFilesDir(), fileName + ".tmp");
                state = RUNNING;
                OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Cancel is checked only after the whole text is written; the temp file is then
                // deleted and the old file kept.
                if (isCancelled()) {
                    temp.delete();
                    throw new InterruptedIOException("Saving cancelled");
                }
                // A false result from renameTo becomes an IOException, and the temp file stays
                // behind.
                if (!temp.renameTo(file)) {
                    throw new IOException("Can't replace " + file);
                }
            } finally {
                state = IDLE;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject body = new JSONObject();
            body.put("id", p.id);
            body.put("name", p.name);
            body.put("folder", p.folder);
            body.put("ownerClassName", p.ownerClassName);
            body.put("ownerTag", p.ownerTag);
            body.put("description", p.description);
            body.put("artwork", p.artwork);
            body.put("author", p.author);
            body.put("options", p.options);
            body.put("loadMode", p.loadMode.name());
            body.put("repeatMode", p.repeatMode.name());
            body.put("shuffleMode", p.shuffleMode.name());
            // Saved as is, so -1 reads back as no current item.
            body.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("type", item.type.name());
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("pubDate", item.pubDate);
                o.put("duration", item.duration);
                items.put(o);
            }
            body.put("items", items);
            if (p.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (int i : p.shuffleOrder) {
                    order.put(i);
                }
                body.put("shuffleOrder", order);
            }
            JSONObject json = new JSONObject();
            // The fetch time, not the save time, so readHeader's timestamp says when the tracks
            // were fetched.
            json.put("timestamp", p.fetchTime);
            json.put("playlist", body);
            return json;
        }

        private static String string(JSONObject o, String key) {
            // isNull is true for a missing key or a JSON null, so both read back as null rather
            // than as text.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
