/*
 * Marks one url as downloaded in a cache index that may not be loaded. It prefers the live map
 * from AudioCacheService, falls back to reading the file or to a new map, applies the path,
 * availability and state, then writes the whole map back. The reply carries all of the request's
 * extras, so KEY and PATH come back to the receiver.
 */
package com.pelveren.claudia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache index file AUDIO_CACHE_FILENAME, which is not the cache's
 * current one, that KEY is downloaded to PATH. It changes the map registered under that name, or
 * else the file's own contents, writes the file and answers SAVED, or ERROR, with the request's
 * extras. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelveren.claudia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelveren.claudia.extra.KEY");
        File file = this.getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
            if (audioCacheMap == null) {
                // A map built here is never registered, so the change exists only in the file
                // written below.
                audioCacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // The path is set first, so a registered map's listener that reads getPath during the
            // next two notifications finds the file.
            audioCacheMap.setPath(key, intent.getStringExtra("com.pelveren.claudia.extra.PATH"));
            audioCacheMap.setAvailable(key, true);
            // For a url that is already downloaded, these setters notify no one and the file is
            // just rewritten.
            audioCacheMap.setState(key, CacheItem.Status.DOWNLOADED);
            audioCacheMap.write(file);
        } catch (IOException | JSONException | RuntimeException e) {
            // A read, write or runtime failure turns the reply into ERROR, although a registered
            // map may already hold the changes.
            result = "ERROR";
        }
        Intent reply = new Intent("com.pelveren.claudia.AudioCacheUpdater.broadcast." + result);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
