/*
 * Holds one playlist entry's data (source type, uri, display texts and duration) and carries it
 * between components as a Parcelable. writeToParcel and the Parcel constructor must write and read
 * the fields in the same order. isSameAs defines identity by type, uri and title only, so an entry
 * whose description or tags changed still matches.
 */
package com.mivorio.dev455392.app1073054;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: a bundled asset, a local file, a remote audio file or a live stream.
 * Parcelable, so that it travels in intent extras and saved instance state.
 */
public class AudioItem implements Parcelable {
    /** Where an entry's audio comes from; a FEED entry stands for the episodes of a podcast feed. */
    public enum TrackType {
        /**
         * Parcels carry the constant's name, and valueOf rejects a name it does not know, so
         * renaming a constant breaks restoring entries parcelled before the rename.
         */
        ASSET, LOCAL_FILE, REMOTE, LIVE_STREAM, FEED;

        /** An endless stream: it can't be downloaded or set as a ringtone. */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Asset name (relative to the playlist folder), file path or URL; also the cache key. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Publication date or year, as the source wrote it. */
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    /**
     * artist, album and pubDate stay null and duration stays 0 until they are set.
     */
    AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * Reads in writeToParcel's order; type comes last, as a name that valueOf must recognise.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        type = TrackType.valueOf(in.readString());
    }

    /** The item that stands for "no track": it is the same as no row of any playlist. */
    public static AudioItem empty() {
        // Empty uri and title with type ASSET; it matches a real row only if that row is also an
        // ASSET with empty uri and title.
        return new AudioItem(TrackType.ASSET, "", "", "");
    }

    /** A remote file, which can be downloaded and cached. */
    public boolean isRemote() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    /** The uri is a web address worth adding to a shared text. */
    public boolean isShareableUrl() {
        return (type == TrackType.REMOTE || type == TrackType.LIVE_STREAM) && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same source and same entry: type, uri and title agree. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so entries with null uris and equal titles
        // match.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null against an item is not, since isSameAs(null) is false.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        // The type is written as its name, so it must not be null when the entry is parcelled.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
