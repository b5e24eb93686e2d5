package com.pelveren.claudia;

import android.widget.Toast;

final class Audio586951$19
implements Runnable {
    final Audio586951 owner;

    Audio586951$19(final Audio586951 audio586951) {
        this.owner = audio586951;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows the failure as a long toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
