/*
 * Shows the track-info dialog using only the item's title and description, and clears artist,
 * album, year and Shoutcast. Unlike the metadata callback, it cancels the pending info load before
 * it writes any field, then replaces dialog 3 with dialog 2.
 */
package com.pelveren.claudia;

final class Audio586951$18
implements Runnable {
    final Audio586951 owner;
    final AudioItem item;

    Audio586951$18(final Audio586951 audio586951, final AudioItem audioItem) {
        this.owner = audio586951;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoState();
        this.owner.cancelTrackInfoLoad();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
