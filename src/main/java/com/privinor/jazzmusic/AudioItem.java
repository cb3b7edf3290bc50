/*
 * One playable track with its text fields, uri and source type; it moves between components as a
 * Parcelable. There are two comparisons: equals matches every field, while isSameTrack matches
 * only the uri after trimming, dropping one trailing slash and ignoring case.
 */
package com.privinor.jazzmusic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type names match the track-types resource array.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    /**
     * Album, artist and year are not set by the public constructor and start as empty strings.
     */
    public String album = "";
    public String artist = "";
    public String year = "";
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // A null type name, written for a null type, reads back as null instead of failing in
        // valueOf.
        final String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /**
     * An item with empty strings, used where no track plays.
     */
    public static AudioItem empty() {
        // Each call builds a new item, so changing one never affects another.
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for an http:// or https:// uri (any case).
     */
    public boolean isWebLink() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Web links can be downloaded to the cache; live streams cannot.
     */
    public boolean isCacheable() {
        // An https uri of type LIVE_STREAM gives false, and so does any uri that is not a web
        // link.
        return isWebLink() && type != Type.LIVE_STREAM;
    }

    /**
     * Trims the uri and drops a trailing '/'.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both items are given and their normalized uris are equal ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        final String uriA = normalizeUri(a.uri);
        return uriA != null && uriA.equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Stricter than isSameTrack: the uris must match exactly, and all the text fields and the
        // type must agree.
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items have equal hashes.
        return java.util.Objects.hash(title, description, uri, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order of the Parcel constructor.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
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
