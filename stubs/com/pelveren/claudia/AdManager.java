/*
 * A class that cannot be instantiated, holding two static no-op methods that screens can call with
 * no effect.
 */
package com.pelveren.claudia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the bridge to the ad network, which is outside code that can't be had here. It
 * shows no ad: the screens' ad layout stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into adLayout; shows none. */
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would fetch fresh ads when a screen comes back; there are none. */
    static void refresh() {
    }
}
