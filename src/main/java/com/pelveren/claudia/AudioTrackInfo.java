/*
 * Carries the result of a track-info lookup to its listener. A file's result holds four tags
 * passed up to TrackInfo. A stream's result holds metadata, with all four tags passed as null.
 */
package com.pelveren.claudia;

/**
 * What a TrackInfoTask found: a file's tags, or for a live stream its server's status in
 * metadata (null for a file, whose tags are all "").
 */
public class AudioTrackInfo extends TrackInfo {

    /**
     * Receives a TrackInfoTask's outcome on the UI thread.
     */
    public interface AudioTrackInfoListener {

        void onTaskCompleted(AudioTrackInfo trackInfo);

        void onTaskError(String message);
    }

    public final StreamMetadata metadata;

    AudioTrackInfo(String title, String artist, String album, String year) {
        super(title, artist, album, year);
        // Metadata is left null in the tag constructor, so a null metadata tells a file's result
        // from a stream's.
        this.metadata = null;
    }

    AudioTrackInfo(StreamMetadata metadata) {
        super(null, null, null, null);
        this.metadata = metadata;
    }
}
