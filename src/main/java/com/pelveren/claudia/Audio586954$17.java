/*
 * Receives a TrackInfo lookup result for one AudioItem and shows it: dialog 3 is removed, the
 * track-info fields are reset and refilled from the item and the result, the pending load is
 * cancelled, and dialog 2 is shown.
 */
package com.pelveren.claudia;

final class Audio586954$17 implements MetadataCallback {

    final Audio586954 activity;
    final AudioItem item;

    Audio586954$17(Audio586954 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;

        // A null result still opens dialog 2, with artist, album and year set to empty strings, so
        // only the item's title and description are filled.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.cancelTrackInfoLoad();
        activity.showDialog(2);
    }

}
