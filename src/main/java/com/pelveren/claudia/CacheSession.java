package com.pelveren.claudia;

import android.app.PendingIntent;

/**
 * What the playlist screens ask of the download cache once it is bound (AudioCacheService).
 */
public interface CacheSession {

    /**
     * Told of every change to a cached item, with the item's state after the change.
     */
    interface Listener {
        void onStateChanged(String url, CacheItem.Status status);
    }

    boolean contains(String url);

    CacheItem getItem(String url);

    String getCacheFilePath(String fileName);

    void setState(String url, CacheItem.Status status);

    void setAvailable(String url, boolean available);

    void setSavedPosition(String url, int position);

    boolean download(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String url);

    void remove(String url);

    void setCurrentFile(String fileName);

    void preload(String fileName);
}
