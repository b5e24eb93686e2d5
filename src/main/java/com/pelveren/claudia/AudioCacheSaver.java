/*
 * Persists a registered cache map. onHandleIntent fetches the map that AudioCacheService holds
 * under FILENAME, writes it to the private file of the same name, and sends a local broadcast
 * whose action ends in SAVED or ERROR. The service is in the foreground from onCreate onward, and
 * notification is shared with AudioCacheUpdater.
 */
package com.pelveren.claudia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * files, then answers SAVED, or ERROR when there is no such map or the write fails. It is
 * started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's short foreground jobs, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        // The "audio_cache" channel is not created here; this builder only refers to it by id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called from onCreate, so the service is in the foreground before any queued intent is
        // handled, and later intents in the same run share the one notification.
        this.startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
        // Null when nothing is registered under this name; that case is reported as ERROR.
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (audioCacheMap != null) {
            try {
                // A failed write leaves the result as ERROR, and the exception itself is dropped.
                audioCacheMap.write(this.getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        Intent reply = new Intent("com.pelveren.claudia.AudioCacheSaver.broadcast." + result);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.pelveren.claudia.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
