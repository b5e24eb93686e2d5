/*
 * Feeds an http(s) URL to MediaMetadataRetriever and turns what it reads into an AudioTrackInfo
 * through readTags. The retriever is released in finally, whether reading succeeds or throws.
 */
package com.pelveren.claudia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of an audio file at an http(s) URL.
 */
public class HttpInfoTask extends TrackInfoTask<String> {

    /**
     * Each constructor fills one of the two result channels and passes null for the other.
     */
    public HttpInfoTask(AudioTrackInfo.AudioTrackInfoListener listener) {
        super(listener, null);
    }

    public HttpInfoTask(MetadataCallback callback) {
        super(null, callback);
    }

    @Override
    AudioTrackInfo load(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that takes a remote URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }
}
