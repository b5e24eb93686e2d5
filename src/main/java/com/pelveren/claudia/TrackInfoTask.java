/*
 * A subclass supplies load. doInBackground runs it on the first parameter and records any
 * failure's text, and onPostExecute hands the result or that text to whichever of the listener and
 * callback were given. readTags is a shared helper for subclasses that read tags through a
 * MediaMetadataRetriever.
 */
package com.pelveren.claudia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background jobs behind the track info dialog: each loads an AudioTrackInfo from
 * one source and reports it on the UI thread, to an AudioTrackInfoListener or a
 * MetadataCallback. The screens keep the running task so they can cancel it; a cancelled task
 * reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioTrackInfo> {

    private final AudioTrackInfo.AudioTrackInfoListener listener;
    private final MetadataCallback callback;
    /**
     * Set on the background thread only when load fails, and read later in onPostExecute, which
     * AsyncTask runs after doInBackground.
     */
    private String errorMessage;

    TrackInfoTask(AudioTrackInfo.AudioTrackInfoListener listener, MetadataCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Loads the info from the source, off the UI thread; throws when there is none to be had.
     */
    abstract AudioTrackInfo load(Params source) throws IOException;

    @SafeVarargs
    @Override
    protected final AudioTrackInfo doInBackground(Params... sources) {
        try {
            // Only the first parameter is used; executing with none throws an
            // ArrayIndexOutOfBoundsException, which the catch below turns into an error result.
            return load(sources[0]);
        } catch (IOException | RuntimeException e) {
            errorMessage = e.toString();
            return null;
        }
    }

    /**
     * A null info means load failed: the listener hears onTaskError, the callback a null result.
     */
    @Override
    protected void onPostExecute(AudioTrackInfo info) {
        // Either receiver may be null; when both are given, both hear the same outcome.
        if (listener != null) {
            if (info != null) {
                listener.onTaskCompleted(info);
            } else {
                listener.onTaskError(errorMessage);
            }
        }
        if (callback != null) {
            callback.onResult(info);
        }
    }

    /**
     * Reads the tags of the retriever's data source.
     */
    static AudioTrackInfo readTags(MediaMetadataRetriever retriever) {
        return new AudioTrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
