/*
 * Declares only the Listener type, which the cache calls with a url and that item's new state
 * after each change.
 */
package com.pelveren.claudia;

/**
 * The download cache as the playlist screens see it once it is bound (AudioCacheService), and the
 * listener of its items' states.
 */
public interface CacheSession {

    /**
     * Told of every change to a cached item, with the item's state after the change.
     */
    interface Listener {
        void onStateChanged(String url, CacheItem.Status status);
    }
}
