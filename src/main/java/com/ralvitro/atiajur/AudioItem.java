/*
 * Describes a track by its type, location and display strings, and decides from the type alone
 * whether it is opened as an asset, downloaded or shared. Two items match only when every field
 * matches, so the same uri with a different title counts as a different track. The parcel holds
 * the type name followed by the six strings, and writeToParcel and CREATOR must keep that order.
 */
package com.ralvitro.atiajur;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. The uri is an asset name (ASSET), the URL of a remote file
 * (FILE) or of a live stream (STREAM); it is also the key of the track's cached copy. Items do not
 * change once made, and travel in intents and saved instance state as Parcelables.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named in the resource arrays by the tokens "asset", "file", "stream" and
     * "playlist". A PLAYLIST entry is a remote M3U list that PlaylistExpander replaces by the
     * tracks it lists, so no built playlist holds one.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * @return true for a live stream, which has no length and cannot be downloaded
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * @param token a track type token from a resource array, for example "stream"
         * @return the type the token names; an unknown token throws IllegalArgumentException
         */
        public static TrackType parse(String token) {
            // Example: " Stream " becomes "STREAM". Locale.US keeps the upper-casing fixed, so in
            // a Turkish locale "file" still becomes "FILE" and not a dotted-I form that valueOf
            // would reject.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * The one item that empty() returns; it has no uri, so no real track is the same track.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, null, null, null, null, null, null);

    public final TrackType type;
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order. valueOf throws if the parcelled type name
            // no longer matches a constant.
            return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    AudioItem(TrackType type, String uri, String title, String description, String artist, String album,
              String year) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * @return the shared item that stands for "no track" in comparisons
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe form of {@link #isSameTrack}: false when either item is null.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Example: sameTrack(null, x) is false, and sameTrack(x, null) is false through
        // isSameTrack's own null test.
        return (a != null) && a.isSameTrack(b);
    }

    /**
     * @return true when other is not null and has the same type, uri, title, description, artist,
     * album and year. Playlist.indexOfUri is the looser match by uri alone.
     */
    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items that both lack a year can still
        // match.
        return (other != null) && (type == other.type) && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year);
    }

    /**
     * Assets are opened from the APK through the playlist's assetFolder.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; live streams never end.
     */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /**
     * A web URL (remote file or live stream) is worth sharing; an asset name is not.
     */
    public boolean shouldShareUri() {
        return (type == TrackType.FILE) || (type == TrackType.STREAM);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the type name, then the strings in constructor order, as CREATOR reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }
}
