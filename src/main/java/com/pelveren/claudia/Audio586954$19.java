package com.pelveren.claudia;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports failure; 1 is Toast.LENGTH_LONG.
 */
final class Audio586954$19 implements Runnable {

    final Audio586954 activity;

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio586954$19(Audio586954 audio) {
        activity = audio;
    }
}
