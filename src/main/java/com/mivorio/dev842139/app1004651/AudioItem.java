/*
 * Holds one playlist track and travels between components as a Parcelable. Its Type decides how
 * AudioService plays it: ASSET entries open from the app's assets, the rest by address, and STREAM
 * entries get no seeking. Identity for playback is type plus uri, not title. The tag fields start
 * null and are filled later.
 */
package com.mivorio.dev842139.app1004651;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote audio file (url) or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, one word each in the *_track_types arrays. */
    public enum Type {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String shoutcast;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isUrl() {
        return type == Type.URL;
    }

    /**
     * The same test as isUrl: only URL tracks can be downloaded, never assets or streams.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isSameTrack(AudioItem other) {
        // A null uri never matches anything, not even another item with a null uri.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // The a == b test makes two nulls, or one object compared with itself, the same track even
        // when uri is null.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel exactly; type goes
        // last, by enum name.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(shoutcast);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Type comes last in the parcel, so the constructor gets null and the field is set
            // once it has been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.shoutcast = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
