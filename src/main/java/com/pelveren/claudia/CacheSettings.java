/*
 * Reads each setting fresh from the default shared preferences on every call. A change made in the
 * settings screen therefore takes effect at the next check, with no restart.
 */
package com.pelveren.claudia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's download cache settings, kept in its default shared preferences. The context is the
 * application's, set by AudioCacheService and SetRingtoneService when they are created.
 */
public final class CacheSettings {

    /**
     * Every getter reads through this context, so it must be set before the first call.
     */
    static Context context;

    private CacheSettings() {
    }

    /**
     * Whether downloaded copies are kept and queued downloads run in the background; on unless
     * turned off.
     */
    public static boolean isAutoBackgroundDownload() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_background_download", true);
    }

    /**
     * Whether downloads run only on an unmetered network such as Wi-Fi; off unless turned on.
     */
    public static boolean isWifiOnly() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_only", false);
    }
}
