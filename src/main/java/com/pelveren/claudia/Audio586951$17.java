/*
 * Fills the owner's track-info fields from a metadata result and the captured item, then swaps
 * dialog 3 for dialog 2. The title and description always come from the item, and the remaining
 * fields come from the result when there is one. The fields are written after resetTrackInfoState
 * and before updateTrackInfoFields, and showDialog(2) is the last call.
 */
package com.pelveren.claudia;

final class Audio586951$17
implements MetadataCallback {
    final Audio586951 owner;
    final AudioItem item;

    Audio586951$17(final Audio586951 audio586951, final AudioItem audioItem) {
        this.owner = audio586951;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.cancelTrackInfoLoad();
        this.owner.showDialog(2);
    }
}
