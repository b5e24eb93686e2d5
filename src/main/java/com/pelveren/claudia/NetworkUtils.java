/*
 * Holds the static checks the download cache makes before starting work. isDownloadAllowed
 * combines three inputs into one answer: the connectivity state, the system's background-data
 * restriction and the Wi-Fi only setting from CacheSettings.
 */
package com.pelveren.claudia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

/**
 * The device's network and storage state, as the download cache needs it. The context is the
 * application's, set by AudioCacheService when it is created.
 */
public final class NetworkUtils {

    /**
     * Every check gets its system services through this context, so it must be set before the
     * first call.
     */
    static Context context;

    private NetworkUtils() {
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Whether a network is connected.
     */
    public static boolean isOnline() {
        NetworkInfo networkInfo = connectivity().getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether external storage, where the cache directory is, is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether a download may start in the background now: the device is online, background data
     * is not restricted for the app, and with the Wi-Fi only setting the network is not metered.
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager connectivityManager = connectivity();
        // From API 24 the app counts as restricted only when the status is ENABLED, so an app on
        // the Data Saver allow list is unrestricted. Older versions fall back to the global
        // background-data setting.
        boolean restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                : !connectivityManager.getBackgroundDataSetting();
        // Example: with Wi-Fi only on and a metered mobile connection the answer is false. With
        // Wi-Fi only off, the same connection allows the download.
        return isOnline() && !restricted && !(CacheSettings.isWifiOnly() && connectivityManager.isActiveNetworkMetered());
    }
}
