/*
 * Keeps the current audio cache map, which records each url's download state, path and
 * availability. It coordinates separate worker services for loading, saving, downloading and
 * updating cache files by starting them with intents and handling their replies in four local
 * broadcast receivers. Every state change on the map becomes a STATUS_CHANGE broadcast and stamps
 * lastChangeTime, and a save is started when that time is later than the last confirmed save, for
 * instance when the last active download ends or the service is destroyed. The fields currentFile,
 * loadingFile and savingFile name the file in use and the load and save in flight, so a repeated
 * request for the same file is dropped until a reply clears it. onCreate must run before
 * downloads, loads or saves are requested, since it creates the broadcast manager, the
 * notification channel and the receivers they rely on.
 */
package com.pelveren.claudia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements CacheSession {
    /**
     * Receiver for the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR replies. It is created
     * and registered once in onCreate, then unregistered and set to null in onDestroy, so null
     * means not listening; the other three receiver fields follow the same pattern.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is current, "" until setCurrentFile picks one. Downloads
     * carry it as AUDIO_CACHE_FILENAME so the downloader's replies can be matched back to it. When
     * both a SAVE_CACHE or LOAD_CACHE request and this field are empty, nothing is saved or
     * loaded.
     */
    private String currentFile = "";

    /**
     * Name of the save in flight, set by startSave and cleared to "" by any saver reply for it.
     * While it is set, another save of the same name is skipped, though a save of a different name
     * may start and take its place.
     */
    private String savingFile;

    /**
     * Name of the load started by loadFile and not yet answered. A second loadFile for the same
     * name is skipped until a loader reply clears it; loads started by preload do not set it.
     */
    private String loadingFile;

    /**
     * Name of a file to load once the save in flight gets its reply, "" when there is none. Each
     * saver reply for the in-flight save starts that load and clears the field, and loadFile
     * clears it when it loads the same name directly.
     */
    private String pendingFile = "";

    /**
     * The map in use, visible to the package. It becomes null only in onDestroy, which is why the
     * public accessors check for null and return empty results instead.
     */
    AudioCacheMap cacheMap;

    LocalBroadcastManager broadcastManager;

    /**
     * Urls whose downloads are outstanding. addQueued creates the set on demand, and every handler
     * that removes the last url sets it back to null, so readers test for null first.
     */
    private Set<String> queuedFiles;

    /**
     * Downloads started by download and not yet released by a reply; the foreground notification
     * stays up while this is above zero. Each start adds one, each releasing reply subtracts one,
     * and reaching zero clamps the count, tries a save and ends the foreground state.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds of the last item state change or completed load; hasChangedSinceSave
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;

    private long lastSaveTime;

    /**
     * Time the save in flight was started; it is copied into lastSaveTime only by a SAVED reply
     * for that save.
     */
    private long saveStartTime;

    /**
     * Built lazily by notificationBuilder and reused, so progress updates change only its text and
     * bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * If set, also gets each state change, after the STATUS_CHANGE broadcast has been sent.
     */
    private Listener externalListener;

    /**
     * Registry of maps by cache file name. It is static, so it outlives any one service instance;
     * registerCacheMap creates it lazily as a ConcurrentHashMap, and it is null until the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Reports the result of deletes done by the map itself: success as a DELETED broadcast,
     * failure as an ERROR broadcast whose message is the unable_to_delete_file string with the
     * path filled in.
     */
    private AudioCacheMap.Listener deleteListener = new AudioCacheMap.Listener() {
        @Override
        public final void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            }else {
				AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
        }
    };
    /**
     * Stamping lastChangeTime here is what makes every map change count as unsaved. The status is
     * sent as its enum name string. The listener uses broadcastManager, which is null until
     * onCreate, so it must not be attached to a map before then.
     */
    private Listener stateListener = new Listener() {
        @Override
        public final void onStateChanged(String url, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.pelveren.claudia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.pelveren.claudia.extra.STATUS", status.name());
            intent.putExtra("com.pelveren.claudia.extra.FILE", url);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStateChanged(url, status);
            }
        }
    };

    public AudioCacheService() {
        // Only the delete listener is attached here; the state listener is attached in onCreate,
        // after broadcastManager exists.
        this.cacheMap = new AudioCacheMap(this.deleteListener);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for its name and any other map
     * replaces it, so a name holds at most one map.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            // ConcurrentHashMap rejects null values, which is why a null map is turned into a
            // removal instead of a put.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Every state change stamps lastChangeTime, and lastSaveTime is stamped only when a save
     * reports SAVED, with the time that save started. For example, a change at 1000 and a save
     * started at 1500 and confirmed later give false; another change at 1600 gives true again. A
     * cancelled or failed save leaves this true, so the next saveIfChanged retries.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate; NotificationCompat ignores the channel
     * id before Android 8. setOnlyAlertOnce keeps the repeated progress updates from alerting
     * again, and setOngoing stops the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder notificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

    /**
     * The broadcast helpers below share one shape: a local broadcast with the DEFAULT category,
     * carrying the url and path or the file name as extras, sent through broadcastManager so it
     * stays inside the app.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelveren.claudia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelveren.claudia.extra.FROM_URI", url);
        intent.putExtra("com.pelveren.claudia.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelveren.claudia.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelveren.claudia.extra.FROM_URI", url);
        intent.putExtra("com.pelveren.claudia.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelveren.claudia.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelveren.claudia.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelveren.claudia.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelveren.claudia.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, sent for load and save failures and
     * for download errors that came without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelveren.claudia.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelveren.claudia.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by the delete paths, with the url as FILE and a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelveren.claudia.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelveren.claudia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelveren.claudia.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under currentFile only when a change came after the last confirmed
     * save. startSave still does nothing if currentFile is empty or a save of that name is already
     * in flight.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            this.startSave(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Without a registered map for the name, a fresh map is made current and registered, and the
     * file is loaded. The LOADED reply calls this again with merge set and finds the registered
     * map. An existing map gets this service's listeners so its events keep reaching us. With
     * merge, the new or found map absorbs the entries of the map being replaced.
     */
    private void switchCurrentFile(String fileName, boolean merge) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
        if (audioCacheMap == null) {
            AudioCacheMap replaced = this.cacheMap;
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            if (merge && replaced != null) {
                // mergeFrom is called on the map that becomes current, with the replaced map as
                // its argument, so entries flow into the new map.
                this.cacheMap.mergeFrom(replaced);
            }
            this.cacheMap.stateListener = this.stateListener;
            AudioCacheService.registerCacheMap(fileName, this.cacheMap);
            // The fresh map is registered before its load starts; loadFile skips the call if the
            // same name is already loading.
            this.loadFile(fileName);
        } else {
			// A registered map may carry no listeners, because onDestroy of an earlier instance
			// cleared them. Reattaching makes its events reach this service.
			audioCacheMap.deleteListener = this.deleteListener;
			audioCacheMap.stateListener = this.stateListener;
			if (merge && this.cacheMap != null && audioCacheMap != this.cacheMap) {
				audioCacheMap.mergeFrom(this.cacheMap);
			}
			this.cacheMap = audioCacheMap;
		}
		// Set in both branches, even before the load replies, so the LOADED reply for this name is
		// recognised as the current file.
		this.currentFile = fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These static contexts are set from the application context before anything calls
        // NetworkUtils.isOnline, which both download and delete depend on.
        NetworkUtils.context = this.getApplicationContext();
        CacheSettings.context = this.getApplicationContext();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        // Notification channels exist from Android 8 (API 26) on, and creating one with an
        // existing id does not add a second. Low importance means no sound, and secret visibility
        // keeps the notification off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The constructor's map is kept unless it is null or the shared EMPTY_MAP. In either case
        // a fresh map is made, so the listener is never attached to EMPTY_MAP.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.stateListener = this.stateListener;
        // Each receiver is created and registered only when its field is null, so each one is
        // registered at most once per instance.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelveren.claudia.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelveren.claudia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelveren.claudia.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelveren.claudia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelveren.claudia.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelveren.claudia.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelveren.claudia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelveren.claudia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starting at "" marks that no save is in flight; loadingFile below is initialised
                // the same way for loads.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelveren.claudia.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelveren.claudia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelveren.claudia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelveren.claudia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelveren.claudia.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pelveren.claudia.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelveren.claudia.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance does not handle the
        // saver's reply to that save and lastSaveTime stays unchanged.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The last unsaved changes are written out on the way down. startSave registers the map
        // under currentFile first, so the map stays reachable in the static registry after this
        // instance is gone.
        this.saveIfChanged();
        // Listeners are detached because the map can outlive the service in the registry. Without
        // this, later changes to it would call back into a destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.stateListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.pelveren.claudia.AudioCache.action.START")) {
            // SAVE_CACHE and LOAD_CACHE fall back to currentFile when FILENAME is missing or
            // empty. When both are empty, startSave and loadFile skip the empty name.
            if (action.equals("com.pelveren.claudia.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    fileName = this.currentFile;
                }
                // ONLY_IF_CHANGED makes the save depend on hasChangedSinceSave. For example, with
                // lastChangeTime 1000 and lastSaveTime 1500 the request is dropped, while without
                // the extra the save always starts, subject to startSave's own checks.
                if (!intent.getBooleanExtra("com.pelveren.claudia.extra.ONLY_IF_CHANGED", false) || this.hasChangedSinceSave()) {
                    this.saveFile(fileName);
                }
            } else if (action.equals("com.pelveren.claudia.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    fileName = this.currentFile;
                }
                this.loadFile(fileName);
            } else if (!action.equals("com.pelveren.claudia.AudioCache.action.SET_ITEM")) {
                // DOWNLOAD passes the OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras straight to
                // download; a missing boolean reads as false and a missing PendingIntent as null.
                if (action.equals("com.pelveren.claudia.AudioCache.action.DOWNLOAD")) {
                    this.download(intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI"), intent.getBooleanExtra("com.pelveren.claudia.extra.OVERWRITE", false), intent.getBooleanExtra("com.pelveren.claudia.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.pelveren.claudia.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.pelveren.claudia.AudioCache.action.DELETE")) {
                    this.delete(intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver pending work.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Saves the current map under the given name, which need not be currentFile; setCurrentFile
     * uses this to write the old file before switching.
     */
    private void saveFile(String fileName) {
        this.startSave(fileName, this.cacheMap);
    }

    final void loadFile(String fileName) {
        // A request for the name already loading is dropped. loadingFile is set before the loader
        // starts, so a second call made in the meantime sees it. Loading the name held in
        // pendingFile makes that pending load redundant, so it is cleared.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelveren.claudia.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * The setters below forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setState(String url, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(url, status);
        }
    }

    public final void setProgress(String url, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(url, progress);
        }
    }

    public final void setAvailable(String url, boolean available) {
        if (this.cacheMap != null) {
            this.cacheMap.setAvailable(url, available);
        }
    }

    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                // Choosing the name that is already current does nothing.
                if (fileName.equals(this.currentFile)) {
                    return;
                }
                // The first pick, made while no file is current yet, switches with merge set, so
                // items gathered before any file was chosen carry over into the new file.
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    this.switchCurrentFile(fileName, true);
                    return;
                }
                // Otherwise the old map is registered and saved under the old name, and the switch
                // below runs without merge, so the two files keep separate contents. With no map
                // at all, the method goes straight to the switch.
                AudioCacheService.registerCacheMap(this.currentFile, this.cacheMap);
                this.saveFile(this.currentFile);
            }
            this.switchCurrentFile(fileName, false);
        }
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes, so a file once found missing or already
     * merged is not requested again here, and neither is the current file. The loader is started
     * with MERGE_AND_DELETE, so its LOADED reply goes to mergeAndDelete instead of switching
     * files. loadingFile is not set, so this load neither blocks nor is blocked by loadFile.
     */
    public final void preload(String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelveren.claudia.extra.FILENAME", fileName);
                intent.putExtra("com.pelveren.claudia.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Needs a non-empty name, a map and no save of the same name in flight. The map is registered
     * under the name before the saver starts, while the intent carries only the name.
     * saveStartTime is taken before the start, so any change made during the save has a later
     * time. ContextCompat.startForegroundService calls startForegroundService on Android 8 and
     * later and startService before that.
     */
    private void startSave(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(fileName, audioCacheMap);
            intent.putExtra("com.pelveren.claudia.extra.FILENAME", fileName);
            this.savingFile = fileName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Static so it can be called with any context; apply writes the preference asynchronously.
     * Null or empty names are ignored, so no flag without a file name is written.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * ArraySet keeps each url once, so adding an url that is already queued changes nothing.
     */
    private void addQueued(String url) {
        if (this.queuedFiles == null) {
            this.queuedFiles = new ArraySet<String>();
        }
        this.queuedFiles.add(url);
    }

    /**
     * With no set or a null url, the answer is false.
     */
    final boolean isQueued(String url) {
        if (this.queuedFiles != null && url != null) {
            return this.queuedFiles.contains(url);
        }
        return false;
    }

    public final boolean contains(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(url);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, just as getPath below
     * returns "" in that case.
     */
    public final CacheItem getItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final String getPath(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(url);
        }
        return "";
    }

    /**
     * Full path of a file of the cache directory, as CacheItem.fileName names it.
     */
    public final String getCacheFilePath(String fileName) {
        if (this.cacheMap != null) {
            return new File(this.cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * Keeps the playback position (milliseconds) to resume the item at.
     */
    public final void setSavedPosition(String url, int position) {
        if (this.cacheMap != null) {
            this.cacheMap.setPosition(url, position);
        }
    }

    /**
     * Forgets the item and deletes its file; the delete listener reports the result.
     */
    public final void remove(String url) {
        if (this.cacheMap != null) {
            this.cacheMap.remove(url);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String url) {
        return this.download(url, false, false, null);
    }

    /**
     * A url already queued returns true and does not add to activeDownloads. Every call that
     * starts the downloader increments activeDownloads and shows the foreground notification. The
     * downloader, updater and cancel replies decrement it and leave the foreground at zero.
     * Returns false when there is no map, the url is empty or the device is offline.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // The queued check comes first, so a repeated request neither starts a second download nor
        // counts twice in activeDownloads.
        if (this.isQueued(url)) {
            return true;
        }
        if (this.cacheMap != null && url != null && url.length() > 0) {
            // A cached url whose file still exists is answered at once with READY and an
            // ALREADY_IN_CACHE broadcast, with no notification and no new download. If the file is
            // gone, the method falls through and downloads it again; overwrite skips this check
            // entirely.
            if (!overwrite && this.cacheMap.isCached(url)) {
                String path = this.cacheMap.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    this.cacheMap.setState(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.pelveren.claudia.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.pelveren.claudia.extra.FROM_URI", url);
                    intent.putExtra("com.pelveren.claudia.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When offline, nothing changes and false is returned. When online, the count rises
            // and the foreground notification starts before the item is marked QUEUED and before
            // the downloader is started.
            if (NetworkUtils.isOnline()) {
                Notification notification = this.notificationBuilder().setContentText("").build();
                ++this.activeDownloads;
                this.startForeground(R.id.audio_download_notification, notification);
                this.cacheMap.setState(url, CacheItem.Status.QUEUED);
                // The cache directory is created first. createPath gives a new path, which is
                // stored in the map and then read back into TO_PATH, so the map and the downloader
                // use the same path.
                new File(this.cacheMap.getDirectory()).mkdirs();
                String newPath = this.cacheMap.createPath(url);
                this.cacheMap.setPath(url, newPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelveren.claudia.extra.FROM_URI", url);
                intent.putExtra("com.pelveren.claudia.extra.TO_PATH", this.cacheMap.getPath(url));
                intent.putExtra("com.pelveren.claudia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelveren.claudia.extra.AUTOPLAY", autoplay);
                // currentFile is stamped on the request so FileDownloaderReceiver can tell replies
                // apart: a reply for another file is also recorded in that file through
                // updateFile.
                intent.putExtra("com.pelveren.claudia.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.pelveren.claudia.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.pelveren.claudia.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.pelveren.claudia.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.pelveren.claudia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                this.startService(intent);
                // The url is queued only after the downloader has been started; a later
                // DOWNLOADING reply adds it again, which the set ignores.
                this.addQueued(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends CANCEL to the downloader only while the item is QUEUED or DOWNLOADING; other states
     * send nothing. The queue and activeDownloads are adjusted later by the CANCELLED reply, not
     * here.
     */
    public final void cancelDownload(String url) {
        if (this.cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = this.cacheMap.getState(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.pelveren.claudia.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pelveren.claudia.extra.FROM_URI", url);
                intent.putExtra("com.pelveren.claudia.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pelveren.claudia.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false unless there is a map, a non-empty url, a network connection and a cached
     * entry. A cached entry with an empty path returns true with no change. An existing file is
     * deleted in the background by FileDeleter, while a missing file is marked unavailable and
     * READY at once.
     */
    public final boolean delete(String url) {
        if (this.cacheMap != null && url != null && url.length() > 0 && NetworkUtils.isOnline() && this.cacheMap.isCached(url)) {
            final String path = this.cacheMap.getPath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback holds the map that is current at call time, so a file switch
                    // before the delete finishes still updates the map that owned the item.
                    final AudioCacheMap map = this.cacheMap;
                    FileDeleter.Callback callback = new FileDeleter.Callback() {

                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                map.setAvailable(url, false);
                                map.setState(url, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(url, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    FileDeleter fileDeleter = new FileDeleter(callback);
                    fileDeleter.execute(path);
                    return true;
                }
                this.cacheMap.setAvailable(url, false);
                this.cacheMap.setState(url, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    // Merges a cache file loaded for merging into the current map, then deletes the file and marks it as gone.
    private boolean mergeAndDelete(String fileName) {
        // A name equal to currentFile, or one with no registered map, returns false, and the
        // LOADED handler then broadcasts nothing.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFile)) {
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
            if (audioCacheMap != null) {
                if (audioCacheMap != null) {
                    audioCacheMap.deleteListener = this.deleteListener;
                    audioCacheMap.stateListener = this.stateListener;
                    // Entries of the current map are merged into the loaded map, which then
                    // becomes current and is registered under currentFile. The loaded file's
                    // contents therefore reach the current file on its next save.
                    if (audioCacheMap != this.cacheMap && this.cacheMap != null) {
                        audioCacheMap.mergeFrom(this.cacheMap);
                    }
                    this.cacheMap = audioCacheMap;
                    AudioCacheService.registerCacheMap(this.currentFile, this.cacheMap);
                }
                // The loaded file is looked up in the app's private files directory and deleted in
                // the background, and the delete result is not used. markNotFound keeps preload
                // from asking for it again, and its registry entry is removed.
                File file = this.getFileStreamPath(fileName);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public final void onResult(boolean deleted) {
                        }
                    }).execute(absolutePath);
                }
                AudioCacheService.markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    // Records a download made for another cache file in that file.
    private void updateFile(String cacheFileName, String key, String path, Intent source) {
        // A null or empty cache file name, key or path drops the update.
        if (cacheFileName == null || cacheFileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.pelveren.claudia.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (source != null) {
            // The source's extras are copied first and the three named extras are set after them,
            // so they win over any copied extras with the same keys. AUTOPLAY and AUTOPLAY_INTENT
            // travel along this way, under the same keys the updater receiver's SAVED handler
            // reads.
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.pelveren.claudia.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        intent.putExtra("com.pelveren.claudia.extra.KEY", key);
        intent.putExtra("com.pelveren.claudia.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles the downloader's replies. Replies for the current file are always handled; replies
     * for other files are handled only when their url is in the current map.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.pelveren.claudia.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while currentFile was "a" and answered after a
            // switch to "b" has isCurrent false.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile);
            if ("com.pelveren.claudia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI");
                // Marks the item DOWNLOADING and queues its url, then forwards a DOWNLOADING
                // broadcast with the url and path.
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(url))) {
                    String path = intent.getStringExtra("com.pelveren.claudia.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(url, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addQueued(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.pelveren.claudia.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.pelveren.claudia.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.pelveren.claudia.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.pelveren.claudia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(url)) {
                        String path = intent.getStringExtra("com.pelveren.claudia.extra.TO_PATH");
                        // Marks the file available and the item DOWNLOADED. If AUTOPLAY was set,
                        // it fires the PendingIntent that came back with the reply; a cancelled
                        // PendingIntent is ignored.
                        AudioCacheService.this.cacheMap.setAvailable(url, true);
                        AudioCacheService.this.cacheMap.setState(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.pelveren.claudia.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.pelveren.claudia.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }
                        // finished is read before the url leaves the queue, because isQueued would
                        // be false afterwards. It decides whether this reply releases one of the
                        // downloads counted in activeDownloads.
                        boolean finished = isCurrent || AudioCacheService.this.isQueued(url);
                        if (AudioCacheService.this.queuedFiles != null) {
                            AudioCacheService.this.queuedFiles.remove(url);
                            if (AudioCacheService.this.queuedFiles.isEmpty()) {
                                AudioCacheService.this.queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        if (finished) {
                            AudioCacheService.this.activeDownloads--;
                            // At zero the count is clamped, so a reply without a matching start
                            // cannot leave it negative. Changes are then saved, and
                            // stopForeground(true) removes the notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download made for another file is also sent to the updater through
                    // updateFile, whether or not the current map held the url. For example, a
                    // download started under "a" and finished after a switch to "b" updates "b"'s
                    // map only if it has the url, while "a" gets the path through the updater.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.pelveren.claudia.extra.TO_PATH");
                        AudioCacheService.this.updateFile(cacheFileName, url, path, intent);
                    }
                }
            } else if ("com.pelveren.claudia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(url))) {
                    String name;
                    long progressBytes = intent.getLongExtra("com.pelveren.claudia.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.pelveren.claudia.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.pelveren.claudia.extra.TO_PATH");
                    if (path != null) {
                        // file name without its directory
                        int index = path.lastIndexOf('/');
                        // A path without '/' is tried with '\\'. For example, "/x/y/t.mp3" gives
                        // "t.mp3", and a path with neither separator is used whole, since an index
                        // of -1 makes the substring start at 0.
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        name = path.substring(index >= 0 ? index + 1 : 0);
                    } else {
                        name = "";
                    }
                    // Reuses the shared builder, so the title and icon stay the same; notifying
                    // with the foreground notification's id replaces it in place. For example, a
                    // total of 4,000,000 and a progress of 1,000,000 bytes show the bar a quarter
                    // full.
                    Notification notification = AudioCacheService.this.notificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.pelveren.claudia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(url))) {
                    AudioCacheService.this.cacheMap.setState(url, CacheItem.Status.CANCELLED);
                    // Cancel and error replies release a counted download the same way DOWNLOADED
                    // does: only for current-file replies or queued urls, with the same zero
                    // clamp, save and end of the foreground state.
                    if (isCurrent || AudioCacheService.this.isQueued(url)) {
                        if (AudioCacheService.this.queuedFiles != null) {
                            AudioCacheService.this.queuedFiles.remove(url);
                            if (AudioCacheService.this.queuedFiles.isEmpty()) {
                                AudioCacheService.this.queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelveren.claudia.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(url))) {
                    AudioCacheService.this.cacheMap.setState(url, CacheItem.Status.ERROR);
                    // A message from the downloader is passed on in its own ERROR broadcast,
                    // without a FILE extra; without a message, the generic broadcastError is sent.
                    String message = intent.getStringExtra("com.pelveren.claudia.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.pelveren.claudia.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.pelveren.claudia.extra.ERROR_MESSAGE", message);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || AudioCacheService.this.isQueued(url)) {
                        if (AudioCacheService.this.queuedFiles != null) {
                            AudioCacheService.this.queuedFiles.remove(url);
                            if (AudioCacheService.this.queuedFiles.isEmpty()) {
                                AudioCacheService.this.queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded in another cache file; KEY holds the
     * url.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelveren.claudia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelveren.claudia.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pelveren.claudia.extra.PATH");
                    if (intent.getBooleanExtra("com.pelveren.claudia.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.pelveren.claudia.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {}
                        }
                    }
                    // A url still queued here was counted in activeDownloads, so this reply
                    // releases it; otherwise only the DOWNLOADED broadcast is sent. The handler
                    // that removes a url from the queue first does the decrement, so a download
                    // counted once is released once. isQueued being true also guarantees that
                    // queuedFiles is not null.
                    if (AudioCacheService.this.isQueued(key)) {
                        AudioCacheService.this.queuedFiles.remove(key);
                        if (AudioCacheService.this.queuedFiles.isEmpty()) {
                            AudioCacheService.this.queuedFiles = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.pelveren.claudia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelveren.claudia.extra.KEY");
                // Cancel and error replies only release a queued download; nothing is broadcast to
                // the app for them.
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedFiles != null) {
                        AudioCacheService.this.queuedFiles.remove(key);
                        if (AudioCacheService.this.queuedFiles.isEmpty()) {
                            AudioCacheService.this.queuedFiles = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.pelveren.claudia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelveren.claudia.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedFiles != null) {
                        AudioCacheService.this.queuedFiles.remove(key);
                        if (AudioCacheService.this.queuedFiles.isEmpty()) {
                            AudioCacheService.this.queuedFiles = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. Apart from merge loads, only replies for the current file or
     * for the load in flight change any state.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelveren.claudia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge loads started by preload go to mergeAndDelete. On success the change
                    // time is stamped, so the merged map counts as unsaved, and LOADED is
                    // broadcast.
                    if (intent.getBooleanExtra("com.pelveren.claudia.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.switchCurrentFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFile)) {
                            AudioCacheService.this.pendingFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.pelveren.claudia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.pelveren.claudia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
                // A missing merge file is flagged, so preload skips it from now on; a missing file
                // for the load in flight produces a generic error.
                if (intent.getBooleanExtra("com.pelveren.claudia.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.pelveren.claudia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
                // Errors for merge loads are ignored; only an error for the load in flight is
                // reported, and it clears the marker.
                if (!intent.getBooleanExtra("com.pelveren.claudia.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Each reply for the save in flight releases that save and then
     * starts any pending load.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelveren.claudia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
                // Replies for any save other than the one in flight are ignored. Only success
                // stamps lastSaveTime, with the time the save started, so a change made while it
                // was in flight still counts as unsaved.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pelveren.claudia.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.pelveren.claudia.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    // Clearing savingFile lets a later save of the same name start. The pending
                    // load starts only after this, so it never overlaps the save that was in
                    // flight.
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.pelveren.claudia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    // Same release as a successful save, but the app gets CANCELLED instead of
                    // SAVED, and lastSaveTime is left unchanged.
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.pelveren.claudia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelveren.claudia.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // Same release, with a generic error broadcast instead.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }
}
