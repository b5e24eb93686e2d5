/*
 * Describes a playlist entry and the checks on its uri that decide how it is played and cached.
 * isWebLink, isAsset and isDownloadable sort the uri by its form, TrackType says how the entry is
 * treated, and two items count as the same track when both uri and title match. Its fields are
 * public and mutable; the constructor turns null arguments into "" so the string checks never see
 * null.
 */
package com.pelveren.claudia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an http(s) URL, an absolute file path, or a file name inside
 * the playlist's assets folder. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of entry a track list holds, by the names used in the track type arrays.
     */
    public enum TrackType {
        /** A plain audio file: bundled asset, local file or downloadable URL. */
        AUDIO,
        /** A live stream: never downloaded, its info comes from the server's status page. */
        LIVE_STREAM,
        /** A playlist file (.m3u) whose entries are expanded into tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /**
         * Reads a name of the track type arrays ("audio", "live_stream", "playlist"); anything
         * else is a plain audio file.
         */
        public static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Matching ignores case and surrounding spaces, so " Live_Stream " gives
                    // LIVE_STREAM, while null and unknown names give AUDIO.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return AUDIO;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        // A null argument becomes "", and a null type becomes AUDIO, so the uri checks and
        // isSameTrack can call methods on these fields.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        // The tags start empty and are filled in afterwards, as createFromParcel does.
        this.album = "";
        this.artist = "";
        this.year = "";
        this.trackType = trackType != null ? trackType : TrackType.AUDIO;
    }

    /**
     * An item with no uri and no title, for "nothing is playing".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /**
     * True for an http(s) URL: a public link that can be shared.
     */
    public boolean isWebLink() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * True for a remote file that the cache can fetch; callers exclude live streams themselves.
     */
    public boolean isDownloadable() {
        return isWebLink();
    }

    /**
     * True for a file bundled in the app's assets (a relative name, no scheme).
     */
    public boolean isAsset() {
        return uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    public boolean isSameTrack(AudioItem other) {
        // album, artist, year and type are not compared, so the same uri and title match even when
        // their tags differ.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null against an item does not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's reads exactly: uri, title, description,
        // the type's name, then album, artist and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels by its name, so renaming a TrackType constant makes valueOf throw for
        // items parcelled before the rename.
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
