/*
 * Loads a cache index file on the IntentService's worker thread. The map read from FILENAME is
 * handed to AudioCacheService.registerCacheMap, and the outcome goes back as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.pelveren.claudia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from the app's files and registers its map with
 * AudioCacheService under that name, then answers LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files directory. A missing
        // file is an ordinary outcome, not an error.
        File file = this.getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.pelveren.claudia.AudioCacheLoader.broadcast." + result);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.pelveren.claudia.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only passed through, false by default, so the receiver of the reply
        // decides what to do with the loaded map.
        reply.putExtra("com.pelveren.claudia.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.pelveren.claudia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
