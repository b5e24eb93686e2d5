/*
 * Holds four tag strings that are never null, since the constructor replaces each null with "".
 */
package com.pelveren.claudia;

/**
 * The tags read from a track's file. A tag the file lacks is "".
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Package-private, so only code in this package builds one.
     */
    TrackInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
