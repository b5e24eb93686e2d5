/*
 * Holds one track's cache entry as plain public fields that the cache code and the screens read
 * and write directly. Nothing here keeps the fields consistent with each other or with the file on
 * disk.
 */
package com.pelveren.claudia;

/**
 * What the download cache knows of one track, keyed by its url in an AudioCacheMap: whether a
 * downloaded copy is available, the copy's file name in the cache directory, the download or
 * playback state, the download progress and the saved playback position.
 */
public class CacheItem {

    /**
     * Download states (NONE to ERROR) and the playback states the screens mirror from the player.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;

    /**
     * Name of the downloaded file within the cache directory, "" when there is none.
     */
    public String fileName = "";

    public Status state = Status.NONE;

    /**
     * Download progress as the cache sets it; a fresh item starts at 0.
     */
    public int progress;

    /**
     * Saved playback position in milliseconds.
     */
    public int position;

    /**
     * A fresh item that is not cached, has no file and is in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
