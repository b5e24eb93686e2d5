/*
 * Holds only the activity; the failure message is the unable_to_get_track_info string resource,
 * shown as a long Toast.
 */
package com.pelveren.claudia;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports failure.
 */
final class Audio586954$19 implements Runnable {

    final Audio586954 activity;

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio586954$19(Audio586954 audio) {
        activity = audio;
    }
}
