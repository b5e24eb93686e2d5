package com.pelveren.claudia;

/**
 * Receives what a tag reading task (AssetInfoTask, HttpInfoTask) found, on the UI thread.
 */
public interface MetadataCallback {

    /**
     * @param trackInfo the track's tags, or null when they could not be read
     */
    void onResult(TrackInfo trackInfo);
}
