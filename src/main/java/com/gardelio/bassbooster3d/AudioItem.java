/*
 * Models one playlist track as a kind plus an address and display texts, compares tracks by kind
 * and address only, and flattens itself into a Parcel so it can ride in intents. writeToParcel and
 * the CREATOR handle the fields in the same fixed order, so the two must always change together.
 */
package com.gardelio.bassbooster3d;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It travels in Bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a playlist entry, read from the strings of R.array.*_track_types: "asset" is a
     * file packed in the app, "file" a remote audio file, "stream" a live stream and "playlist" a
     * playlist file that expands into entries.
     */
    public enum TrackType {
        ASSET,
        FILE,
        STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown name throws IllegalArgumentException.
         */
        static TrackType fromString(String name) {
            // Trimming and upper-casing with Locale.US lets " stream " or "Stream" match STREAM
            // whatever the device locale is.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Built with null texts, a null address and the ASSET kind, so isSameAs also matches it
     * against any other asset whose uri is null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    String title;
    String description;
    String uri;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The one shared placeholder for "no track".
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * The same track means the same kind and address.
     */
    boolean isSameAs(AudioItem other) {
        // Title, description and tags are ignored, so two entries with different titles but the
        // same kind and uri count as one track.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache; streams never end and assets are local.
     */
    boolean isCacheable() {
        return type == TrackType.FILE;
    }

    boolean hasShareableUrl() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The kind is written as its constant name, so type must be non-null here or name()
        // throws.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor arguments follow the write order of title, description and uri; type
            // is filled in last, once its string is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf is used rather than fromString because the name was written by name() and
            // needs no trimming or case change.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
