/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description
 * and every other field blank; it removes dialog 3, resets state, cancels the pending load, fills
 * the fields and shows dialog 2.
 */
package com.pelveren.claudia;

final class Audio586954$18 implements Runnable {

    final Audio586954 activity;
    final AudioItem item;

    public final void run() {

        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // Here cancelTrackInfoLoad runs before the fields are assigned.
        activity.cancelTrackInfoLoad();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);

    }

    Audio586954$18(Audio586954 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
}
